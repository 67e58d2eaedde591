/*
 * Decodes incoming CAN frames for one vehicle protocol and sends status and caller-number frames
 * to the MCU. onInit sets the feature flags and hooks statusTask and numberTask onto event
 * notifiers, and onRelease detaches them. parseFrame dispatches on the first byte. Key frames go
 * through keyMap to CanbusKeys, climate and door frames become CanbusFactory slot values, radar
 * frames go to HandlerMain, and steering frames go to CanbusFactory. keyCode and pressedKeyIndex
 * carry key state from a press frame to its release frame.
 */
package app.canbus;
import module.radio.EventRadio;

import android.os.SystemProperties;
import module.main.EventMain;
import module.main.HandlerMain;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.canbus.analysis.Type1Xp1Data;

public class CanbusInfo extends BaseModule {
    /**
     * Resends the config frame. onInit runs it from the CanbusKeys task list and whenever the
     * radio frequency, app id, track or play time notifiers fire.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendConfigFrame();
        }
    };
    // pairs of {CAN key code, local key code}
    public int[][] keyMap = {new int[]{18, 67}, new int[]{19, 68}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 12}, new int[]{23, 13}, new int[]{80, 18}, new int[]{81, 26}, new int[]{82, 2}, new int[]{83, 5}};
    /**
     * This resends DataBt.sPhoneNumber each time numberNotifier fires.
     */
    public Runnable numberTask = new Runnable() {
        @Override
        public void run() {
            CanbusInfo.this.sendText(DataBt.sPhoneNumber);
        }
    };
    /**
     * Last CAN key code seen in a key frame, stored even when it has no keyMap entry.
     */
    public int keyCode = 0;
    /**
     * Index into keyMap of the key currently held. 255 means none is held, and every release frame
     * resets it to 255.
     */
    public int pressedKeyIndex = 255;

    @Override
    public void onInit() {
        this.settings.packages = null;
        this.settings.keyEnabled = 1;
        this.settings.radioEnabled = 1;
        this.settings.mediaEnabled = 0;
        this.settings.infoEnabled = 0;
        this.settings.panelEnabled = 0;
        // Each addNotify here has a matching removeNotify in onRelease. A listener added in one
        // but not the other keeps firing after release.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        CanbusKeys.addTask(this.statusTask);
        EventRadio.NE_RADIO_FREQ.addNotify(this.statusTask, 1);
        EventMain.NE_APP_ID.addNotify(this.statusTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(this.statusTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(this.statusTask, 1);
        BtNotifiers.numberNotifier.addNotify(this.numberTask, 1);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
        CanbusKeys.removeTask(this.statusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.statusTask);
        EventMain.NE_APP_ID.removeNotify(this.statusTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.statusTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.statusTask);
        BtNotifiers.numberNotifier.removeNotify(this.numberTask);
    }

    @Override
    public void cmd(int command, int[] values, float[] floats, String[] strings) {
    }

    @Override
    public void register(IModuleCallback request, int index, int mask) {
        // Only slot indices 0 to 97 are answered; any other index is ignored and the request gets
        // no update.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int moduleCode, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // The command id is read unsigned. No case reads the byte at start + 1, so payload fields
        // begin at start + 2.
        int mcuCommandId = data[start] & 255;
        switch (mcuCommandId) {
            case 1: {
                byte code = data[start + 2];
                byte state = data[start + 3];
                this.keyCode = code & 255;
                // After the scan, i is the matching keyMap row, or keyMap.length when the code has
                // no entry.
                int i = 0;
                while (i < this.keyMap.length) {
                    if (this.keyCode != this.keyMap[i][0]) {
                        i++;
                        continue;
                    }
                    if (this.keyCode != 0) {
                        this.pressedKeyIndex = i;
                    }
                    break;
                }
                // A press (state 1) sends the mapped local code with 0. A release (state 0) sends
                // the remembered key with 1, even if the release frame carries another code.
                // Example: pressing code 20 gives row 2 and sendKey(7, 0); the next release sends
                // sendKey(7, 1) and clears the index. Other state values send nothing.
                if ((state & 255) == 1) {
                    if (i < this.keyMap.length) {
                        CanbusKeys.sendKey(this.keyMap[i][1], 0);
                    }
                } else if ((state & 255) == 0) {
                    if (this.pressedKeyIndex < this.keyMap.length && this.pressedKeyIndex != 255) {
                        CanbusKeys.sendKey(this.keyMap[this.pressedKeyIndex][1], 1);
                    }
                    this.pressedKeyIndex = 255;
                }
                return;
            }
            case 33: {
                byte flags = data[start + 2];
                byte fanInfo = data[start + 3];
                byte leftTemp = data[start + 4];
                byte rightTemp = data[start + 5];
                byte extraFlags = data[start + 6];
                // Each flag bit goes to its own slot as 0 or 1, from bit 7 into slot 10 down to
                // bit 0 into slot 65. Masking with 1 after the shift removes the sign extension of
                // the byte.
                CanbusFactory.updateValue(10, (flags >> 7) & 1);
                CanbusFactory.updateValue(11, (flags >> 6) & 1);
                CanbusFactory.updateValue(12, (flags >> 5) & 1);
                CanbusFactory.updateValue(13, (flags >> 4) & 1);
                CanbusFactory.updateValue(16, (flags >> 3) & 1);
                CanbusFactory.updateValue(62, (flags >> 2) & 1);
                CanbusFactory.updateValue(38, (flags >> 1) & 1);
                CanbusFactory.updateValue(65, (flags >> 0) & 1);
                CanbusFactory.updateValue(18, (fanInfo >> 7) & 1);
                CanbusFactory.updateValue(19, (fanInfo >> 6) & 1);
                CanbusFactory.updateValue(20, (fanInfo >> 5) & 1);
                CanbusFactory.updateValue(21, fanInfo & 15);
                CanbusFactory.updateValue(80, (extraFlags >> 7) & 1);
                // When this system property is true, the left and right temperature bytes swap
                // sides before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[start + 5];
                    rightTemp = data[start + 4];
                }
                // Raw 0 is stored as -2 and raw 255 as -3. Every other byte is stored unsigned, so
                // 0x48 becomes 72.
                if ((leftTemp & 255) == 0) {
                    CanbusFactory.updateValue(27, -2);
                } else if ((leftTemp & 255) == 255) {
                    CanbusFactory.updateValue(27, -3);
                } else {
                    CanbusFactory.updateValue(27, leftTemp & 255);
                }
                if ((rightTemp & 255) == 0) {
                    CanbusFactory.updateValue(28, -2);
                    return;
                } else if ((rightTemp & 255) == 255) {
                    CanbusFactory.updateValue(28, -3);
                    return;
                } else {
                    CanbusFactory.updateValue(28, rightTemp & 255);
                    return;
                }
            }
            case 34: {
                byte doors = data[start + 2];
                // reverseFlag swaps which of bits 0 and 1 feeds slots 1 and 2. Bits 2 to 5 go to
                // the same slots either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.updateValue(2, (doors >> 1) & 1);
                    CanbusFactory.updateValue(1, (doors >> 0) & 1);
                } else {
                    CanbusFactory.updateValue(2, (doors >> 0) & 1);
                    CanbusFactory.updateValue(1, (doors >> 1) & 1);
                }
                CanbusFactory.updateValue(4, (doors >> 3) & 1);
                CanbusFactory.updateValue(3, (doors >> 2) & 1);
                CanbusFactory.updateValue(0, (doors >> 5) & 1);
                CanbusFactory.updateValue(5, (doors >> 4) & 1);
                return;
            }
            case 35:
                // CarGetRadarDistance converts each of the four bytes into one front sensor
                // reading; command 37 uses the same layout for the rear.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 255));
                return;
            case 36:
                // Bit 7 of the steering byte selects the call. When it is set, the byte goes to
                // sendSteerAngleDelta with 128; otherwise it goes to sendSteerAngleRaw.
                if ((data[start + 2] & 128) != 0) {
                    CanbusFactory.sendSteerAngleDelta(data[start + 2], 0, 128, true, 50);
                    return;
                } else {
                    CanbusFactory.sendSteerAngleRaw(data[start + 2], 0, 0, 50);
                    return;
                }
            case 37:
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 255));
                return;
            default:
                return;
        }
    }

    // sends at most 13 characters, one byte each
    public final void sendText(String text) {
        if (text == null) {
            return;
        }
        int length = text.length();
        if (length > 13) {
            length = 13;
        }
        // The frame is four header bytes followed by one byte per character. For "12345", length 5
        // gives a 9-element array with result[2] = 6 and result[3] = 5 | 16 = 21. A null text
        // sends nothing, but an empty one still sends the four header bytes.
        int[] result = new int[length + 4];
        result[0] = -29;
        result[1] = -125;
        result[2] = (byte) (length + 1);
        result[3] = (byte) (length | 16);
        for (int i = 0; i < length; i++) {
            // Only the low 8 bits of each char are kept, and the byte cast makes values above 127
            // negative in the int array.
            result[i + 4] = (byte) (text.charAt(i) & 255);
        }
        ToolkitDev.writeMcu(result);
    }
}
