/*
 * Translates incoming CAN frames into key events, numbered parameters and air-control zone
 * settings, chosen by the command byte at offset+1. Command 1 hands a byte to the temperature
 * decoder. Command 2 maps a code through levelTable to key presses and releases. Command 3 turns
 * two temperature bytes, a raw byte and eight flag bits into sendParam calls. Command 4 splits two
 * bytes into two-bit fields for eight zones. When CanBusState is enabled, onInit queues
 * startAction and hooks both runnables onto speed and sensor listeners, and onRelease undoes those
 * registrations under the same check.
 */
package app.canbus;

import android.os.SystemProperties;
import bus.BusSender;
import app.canbus2.DisplayFrames;
import app.canbus2.TemperatureDecoder;
import context.AirControl;
import remote.BusBuffer;
import remote.CanResult;
import sensor.SensorEvents;
import speed.SpeedListeners;
import util.CanProtocol;

public class ClimateFrameHandler extends BaseModule {

    /**
     * Code from the latest command 2 frame; 0 means a release rather than a press.
     */
    public int currentValue = 0;
    /**
     * Table index of the key currently held, used to send its release when a 0 code arrives; it
     * starts at 0 and is set to 255 after each release.
     */
    public int selectedIndex;

    // [code, keyCode] pairs
    public int[][] levelTable = new int[][]{
        {16, 2}, {17, 67}, {18, 68},
        {19, 7}, {20, 8}, {21, 12}, {22, 18}, {23, 26}
    };

    /**
     * Sends the clock and radio display frames; it is queued at init and also fired on sensor
     * events.
     */
    public Runnable startAction = new Runnable() {
        public void run() {
            DisplayFrames.sendClockAndRadio();
        }
    };

    /**
     * Fired by either speed listener to push the volume level display frame.
     */
    public Runnable stopAction = new Runnable() {
        public void run() {
            DisplayFrames.sendVolumeLevel();
        }
    };

    public ClimateFrameHandler() {
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.type = 0;
        this.settings.level = 1;
        this.settings.enabled = 1;
        this.settings.flags = 0;
        // Registrations happen only when the CAN bus state is enabled at init; onRelease repeats
        // the same check before undoing them.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.startAction);
            SpeedListeners.primary.register(this.stopAction, 1);
            SpeedListeners.secondary.register(this.stopAction, 1);
            SensorEvents.listeners.register(this.startAction, 1);
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueJ(this.startAction);
            SpeedListeners.primary.unregister(this.stopAction);
            SpeedListeners.secondary.unregister(this.stopAction);
            SensorEvents.listeners.unregister(this.startAction);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        int mode1;
        int mode2;
        int sign;
        int i2;
        int i3;

        // Cases 1, 2 and 4 act only when enabled, while case 3 runs regardless of that state.
        switch (frame[offset + 1]) {
            case 1:
                if (CanBusState.isEnabled()) {
                    TemperatureDecoder.applyTemperatureMode(frame[offset + 2]);
                    break;
                }
                break;
            case 2:
                if (CanBusState.isEnabled()) {
                    // A nonzero code is a press and 0 is a release. For example, code 19 matches
                    // index 3, so key 7 is sent with 0 and selectedIndex becomes 3; a later 0
                    // sends key 7 with 1 and resets selectedIndex to 255.
                    currentValue = frame[offset + 2] & 255;

                    int i = 0;
                    while (i < this.levelTable.length) {
                        if (currentValue != this.levelTable[i][0]) {
                            i++;
                        } else {
                            if (currentValue != 0) {
                                selectedIndex = i;
                            }
                            break;
                        }
                    }

                    // A nonzero code that is not in the table leaves i equal to the table length,
                    // so no key is sent.
                    if (currentValue != 0) {
                        if (i < this.levelTable.length) {
                            BusSender.sendKey(this.levelTable[i][1], 0);
                        }
                    } else {
                        if (selectedIndex < this.levelTable.length && selectedIndex != 255) {
                            BusSender.sendKey(this.levelTable[selectedIndex][1], 1);
                        }
                        selectedIndex = 255;
                    }
                    return;
                }
                return;
            case 3:
                i2 = offset + 2;
                i3 = frame[i2] & 255;
                // When the property is true, the two temperature bytes swap: param 27 reads the
                // byte at offset+3 and param 28 reads the byte at offset+2.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    mode1 = frame[offset + 3] & 255;
                } else {
                    mode1 = i3;
                }
                // Values 1 to 29 become 170 + 5 × value, so 10 gives 220. A value of 0 sends -2,
                // 30 sends -3, and anything above 30 sends -1.
                if (mode1 <= 0 || mode1 >= 30) {
                    if (mode1 == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (mode1 == 30) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, -1);
                    }
                } else {
                    CanbusFactory.sendParam(27, (mode1 * 5) + 170);
                }
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    mode2 = frame[i2] & 255;
                } else {
                    mode2 = frame[offset + 3] & 255;
                }
                // Same ranges and markers as param 27, applied to param 28.
                if (mode2 <= 0 || mode2 >= 30) {
                    if (mode2 == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (mode2 == 30) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, -1);
                    }
                } else {
                    CanbusFactory.sendParam(28, (mode2 * 5) + 170);
                }
                // Raw unsigned byte, passed on without clamping.
                CanbusFactory.sendParam(21, frame[offset + 4] & 255);
                // Bits 7 down to 0 each go to one parameter as 0 or 1; the & 1 keeps only the
                // chosen bit even though the byte is sign-extended.
                sign = frame[offset + 5];
                CanbusFactory.sendParam(12, (sign >> 7) & 1);
                CanbusFactory.sendParam(65, (sign >> 6) & 1);
                CanbusFactory.sendParam(16, (sign >> 5) & 1);
                CanbusFactory.sendParam(20, (sign >> 4) & 1);
                CanbusFactory.sendParam(19, (sign >> 3) & 1);
                CanbusFactory.sendParam(13, (sign >> 2) & 1);
                CanbusFactory.sendParam(14, (sign >> 1) & 1);
                CanbusFactory.sendParam(11, (sign >> 0) & 1);
                return;
            case 4:
                if (CanBusState.isEnabled()) {
                    // Each byte carries three two-bit fields: bits 7–6, bits 3–2 and bits 1–0. For
                    // example, val1 = 0xC6 gives 3 for zone 1, 1 for zones 2 and 3 (mapped with
                    // type 2), and 2 for zone 4. Zones 6 and 7 likewise share the middle field of
                    // val0.
                    int val0 = frame[offset + 2];
                    int val1 = frame[offset + 3];
                    AirControl.setZone1(DisplayFrames.mapModeCode((val1 & 192) >> 6 & 255, 1));
                    int mode = (val1 & 12) >> 2 & 255;
                    AirControl.setZone2(DisplayFrames.mapModeCode(mode, 2));
                    AirControl.setZone3(DisplayFrames.mapModeCode(mode, 2));
                    AirControl.setZone4(DisplayFrames.mapModeCode((val1 & 3) & 255, 1));
                    AirControl.setZone5(DisplayFrames.mapModeCode((val0 & 192) >> 6 & 255, 1));
                    int mode2_2 = (val0 & 12) >> 2 & 255;
                    AirControl.setZone6(DisplayFrames.mapModeCode(mode2_2, 1));
                    AirControl.setZone7(DisplayFrames.mapModeCode(mode2_2, 1));
                    AirControl.setZone8(DisplayFrames.mapModeCode((val0 & 3) & 255, 1));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void sendValues(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    @Override
    public CanResult queryState(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
        // Always returns null; sendValues above ignores its input.
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer callback, int mask, int flags) {
        // Only masks 0 to 97 are answered, by sending the stored slot value for that mask to the
        // callback; any other mask is ignored.
        if (mask >= 0 && mask < 98) {
            CanProtocol.sendInts(callback, mask, CanBusState.slotValues[mask]);
        }
    }
}
