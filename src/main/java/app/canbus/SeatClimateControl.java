/*
 * Decodes a third vehicle's frames into slots and runs two held-key repeat loops toward the MCU.
 * cmd sends code 65536 to setFan and 65540 to setLevel. Any other code goes to sendSetting, which
 * writes the code and then 0. setFan and setLevel start fanLoop or levelLoop on the HandlerRemove
 * handler, and these resend the held value every 20 ms until a stop request clears the running
 * flag and sends a zero value. onRelease clears both flags and the active ids. onInit registers
 * clearRunnable on the lamp event to reapply backlight brightness, and stopRunnable on the ACC
 * event to set a mixer target, and onRelease unregisters them.
 */
package app.canbus;

import module.sound.DataSound;
import dev.ToolkitDev;
import android.os.SystemProperties;

import app.sound.MixerControl;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import module.main.DataMain;
import module.main.EventMain;
import util.ToolkitBacklight;
import util.ModuleCallbackList;
import util.HandlerRemove;

public class SeatClimateControl extends BaseModule {
    public final int maxValue = 32;
    /**
     * Level and mode from the last setLevel call with seatId 1, resent by levelLoop. Both are -1
     * until that first call.
     */
    public int level = -1;
    public int mode = -1;
    // Resends the seat level every 20 ms while a level key is held
    public Runnable levelLoop = new Runnable() {
        @Override
        public void run() {
            // A run that sees running false neither sends nor reposts, which ends the chain. While
            // activeLevel is -1 the loop keeps reposting without sending.
            if (running) {
                int seatId = activeLevel;
                if (seatId != -1) {
                    sendSeatLevel(seatId, level, mode);
                }
                HandlerRemove.getInstance().postDelayed(this, 20L);
            }
        }
    };
    public Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            ToolkitBacklight.applyBrightnessLevel();
        }
    };
    public Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            // When powerState is nonzero, mixer target 32 is set to attenuationA[26] after a 5 s
            // delay. When it is zero, the target is set to 255 at once.
            if (DataMain.powerState != 0) {
                HandlerRemove.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MixerControl.setTarget(32, MixerControl.attenuationA[26]);
                    }
                }, 5000L);
            } else {
                MixerControl.setTarget(32, 255);
            }
        }
    };

    public boolean running = false;

    /**
     * Compared with each computed percentage, and brightLevelCmd is skipped when the two match.
     * The starting value is 130.
     */
    public static int lastLevel = 130;

    @Override
    public void initVolume() {
        // Uses index 26, the same index stopRunnable reads from attenuationA.
        DataSound.sVolDst = 26;
    }

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.mode = 1;
        this.settings.defaultMode = 0;
        this.settings.show = 1;
        this.settings.priority = 1;
        this.settings.extra = 1;
        this.settings.reserved = 0;
        // Both notifications registered here are removed in onRelease.
        EventMain.NE_LAMPLET_ON.addNotify(this.clearRunnable, 1);
        EventMain.NE_ACC_ON.addNotify(this.stopRunnable, 1);
        // Set true for as long as the module is live; onRelease sets it back to false.
        DataMain.enabledFlag = true;
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 65536:
                // 65536 needs two ints: a start (1) or stop (2) selector and the fan value. A
                // shorter array returns without reaching sendSetting.
                if (ints != null && ints.length > 1) {
                    setFan(ints[0], ints[1]);
                    return;
                }
                return;
            case 65540:
                // 65540 needs three ints: the seat selector, the level and the mode.
                if (ints != null && ints.length > 2) {
                    setLevel(ints[0], ints[1], ints[2]);
                    return;
                }
                return;
            default:
                sendSetting(what);
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {
            case 114:
                // The byte at offset+5 minus 30, floored at 0, is taken as a percentage of 130.
                // Raw 95 gives 50 and raw 160 gives 100. The result is not capped, so raw 255
                // gives 173.
                int speed = (data[offset + 5] & 255) - 30;
                if (speed < 0) {
                    speed = 0;
                }
                int percentage = (speed * 100) / 130;
                if (lastLevel != percentage) {
                    HandlerMain.brightLevelCmd(percentage);
                }
                CanbusFactory.sendParam(98, data[offset + 3] & 255);
                // Slot 99 is a 16-bit big-endian value from offset+16 (high byte) and offset+17
                // (low byte); for example, 0x01,0x2C gives 300.
                CanbusFactory.sendParam(99, (data[offset + 16] << 8) & 65280 | (data[offset + 17] & 255));
                byte value0 = data[offset + 18];
                // reverseFlag swaps whether bit 7 or bit 6 feeds slot 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (value0 >> 7) & 1);
                    CanbusFactory.sendParam(2, (value0 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (value0 >> 6) & 1);
                    CanbusFactory.sendParam(2, (value0 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (value0 >> 5) & 1);
                CanbusFactory.sendParam(4, (value0 >> 4) & 1);
                CanbusFactory.sendParam(0, (value0 >> 3) & 1);
                CanbusFactory.sendParam(5, (value0 >> 2) & 1);
                byte byteleft = data[offset + 12];
                byte byteright = data[offset + 13];
                byte byteback = data[offset + 14];
                int left = byteleft & 255;
                // Left is capped at 23, and right and back are capped at 59. A raw 40 gives left
                // 23 and right 40.
                if (left > 23) {
                    left = 23;
                }
                if (left < 0) {
                    left = 0;
                }
                CanbusFactory.sendParam(100, left);
                int right = byteright & 255;
                if (right > 59) {
                    right = 59;
                }
                if (right < 0) {
                    right = 0;
                }
                CanbusFactory.sendParam(101, right);
                int back = byteback & 255;
                if (back > 59) {
                    back = 59;
                }
                if (back < 0) {
                    back = 0;
                }
                CanbusFactory.sendParam(102, back);
                return;
            case 115:
                byte value1 = data[offset + 2];
                byte value2 = data[offset + 3];
                byte value5 = data[offset + 6];
                byte value6 = data[offset + 7];
                CanbusFactory.sendParam(12, (value1 & 16) != 0 ? 1 : 0);
                CanbusFactory.sendParam(13, (value1 & 8) != 0 ? 1 : 0);
                // Slot 62 is inverted: it reports 1 when bit 2 is clear.
                CanbusFactory.sendParam(62, (value1 & 4) == 0 ? 1 : 0);
                CanbusFactory.sendParam(11, (value2 & 64) != 0 ? 1 : 0);
                CanbusFactory.sendParam(16, (value2 & 32) != 0 ? 1 : 0);
                CanbusFactory.sendParam(65, (value2 & 16) != 0 ? 1 : 0);
                // Bits 2-3 of the byte at offset+3 go to slot 30, and bits 0-1 go to slot 29.
                CanbusFactory.sendParam(30, (value2 >> 2) & 3);
                CanbusFactory.sendParam(29, value2 & 3);
                int temp1 = data[offset + 4];
                int temp2 = data[offset + 5];
                // When the property is true, the bytes at offset+4 and offset+5 swap between slots
                // 27 and 28.
                boolean highTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                int tmp1 = highTemp ? temp2 : temp1;
                int tmp2 = highTemp ? temp1 : temp2;
                // The raw signed byte maps -1 (0xFF) to -3, 0 to -1 and 1 to -2. Any other value
                // is sent as its unsigned byte, so 0x2C sends 44.
                switch (tmp1) {
                    case -1:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    case 0:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    case 1:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    default:
                        CanbusFactory.sendParam(27, tmp1 & 255);
                        break;
                }
                switch (tmp2) {
                    case -1:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    case 0:
                        CanbusFactory.sendParam(28, -1);
                        break;
                    case 1:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    default:
                        CanbusFactory.sendParam(28, tmp2 & 255);
                        break;
                }
                CanbusFactory.sendParam(77, (value5 >> 4) & 7);
                CanbusFactory.sendParam(21, value5 & 15);
                CanbusFactory.sendParam(24, (value6 & 64) != 0 ? 1 : 0);
                CanbusFactory.sendParam(23, (value6 & 32) != 0 ? 1 : 0);
                CanbusFactory.sendParam(22, (value6 & 16) != 0 ? 1 : 0);
                // The low nibble is capped at 8, so a raw 12 sends 8.
                int wvalue = value6 & 15;
                if (wvalue > 8) {
                    wvalue = 8;
                }
                if (wvalue < 0) {
                    wvalue = 0;
                }
                CanbusFactory.sendParam(25, wvalue);
                return;
            case 123:
                // Selector 123 carries the display name, starting at offset+2.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only update codes 0 to 102 get a reply.
        if (updateCode >= 0 && updateCode < 103) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_LAMPLET_ON.removeNotify(this.clearRunnable);
        EventMain.NE_ACC_ON.removeNotify(this.stopRunnable);
        // Clearing the flags makes each loop's next pending run stop without sending. The active
        // ids go back to -1.
        running = false;
        fanRunning = false;
        activeLevel = -1;
        activeFan = -1;
        DataMain.enabledFlag = false;
    }

    public boolean fanRunning = false;

    /**
     * Static, so one value is shared by every instance of the class.
     */
    public static int activeLevel = -1;

    public static int activeFan = -1;

    /**
     * what 1 stores the fan value and starts fanLoop. what 2 stops it and sends 0. Any other value
     * is ignored.
     */
    public final void setFan(int what, int value) {
        if (what == 1) {
            activeFan = value;
            fanRunning = true;
            HandlerRemove.getInstance().post(fanLoop);
            return;
        }
        if (what == 2) {
            fanRunning = false;
            activeFan = -1;
            sendFan(0);
        }
    }

    // Resends the fan value every 20 ms while a fan key is held
    public Runnable fanLoop = new Runnable() {
        @Override
        public void run() {
            if (fanRunning) {
                int fan = activeFan;
                if (fan != -1) {
                    sendFan(fan);
                }
                HandlerRemove.getInstance().postDelayed(this, 20L);
            }
        }
    };


    /**
     * seatId 1 stores the level and mode and starts levelLoop, which sends seat id 1. seatId 2
     * stops the loop and sends seat id 0 with the given level and mode. Other ids are ignored.
     */
    public final void setLevel(int seatId, int levelValue, int modeValue) {
        if (seatId == 1) {
            level = levelValue;
            mode = modeValue;
            activeLevel = seatId;
            running = true;
            HandlerRemove.getInstance().post(levelLoop);
            return;
        }
        if (seatId == 2) {
            running = false;
            activeLevel = -1;
            sendSeatLevel(0, levelValue, modeValue);
        }
    }

    public final void sendSeatLevel(int seatId, int levelValue, int modeValue) {
        // Three payload bytes: seat id, level and mode, each truncated to a byte.
        ToolkitDev.writeMcu(227, -126, 3, (byte) seatId, (byte) levelValue, (byte) modeValue);
    }

    public final void sendFan(int fanLevel) {
        ToolkitDev.writeMcu(227, -127, 1, (byte) fanLevel);
    }

    public final void sendSetting(int what) {
        // Writes the code and then a 0 frame with the same header, one after the other.
        ToolkitDev.writeMcu(227, -127, 1, (byte) what);
        ToolkitDev.writeMcu(227, -127, 1, 0);
    }
}
