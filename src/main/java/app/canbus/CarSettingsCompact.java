/*
 * Turns incoming frames into steering-wheel key events, cabin air levels, a steering angle and a
 * display name; the only outgoing traffic is one command sent at start-up. parseFrame switches on
 * the type byte just after the given offset; key and air frames are acted on only while
 * CanBusState reports enabled, while name frames always are. Key handling keeps the index of the
 * last pressed key between calls, so a later release frame releases the same local key. The other
 * overridden callbacks do nothing, and queryState returns null.
 */
package app.canbus;

import bus.BusSender;
import bus.DataHelper;
import canlib.BusBuffer;
import canlib.CanResult;
import core.AirControl;
import sender.CommandSender;

public class CarSettingsCompact extends BaseModule {

    // Maps CAN key codes to local key codes
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{8, 3}, new int[]{9, 4}, new int[]{12, 2}};

    public int pressedKeyCode;

    /**
     * keyMap index of the held key, written on press and set to 255 after release; a release frame
     * acts on this index, not on the code it carries.
     */
    public int pressedKeyIndex;

    public int lastKeyIndex = 255;

    @Override
    public void onInit() {
        // Sent once when the module starts; sendValues sends nothing.
        CommandSender.send(227, 2, 36, 21, 3);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer bus, int watchdog, int count) {
    }

    @Override
    public void sendValues(int watchdog, int[] frame, float[] length, String[] extra) {
    }

    @Override
    public CanResult queryState(int watchdog, int[] command, float[] v_, String[] count) {
        return null;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void parseFrame(byte[] hex_string, int hex_string_id, int hex_string_len) {
        switch (hex_string[hex_string_id + 1]) {
            case 17:
                if (CanBusState.isEnabled()) {
                    byte rawCode = hex_string[hex_string_id + 4];
                    byte rawState = hex_string[hex_string_id + 5];
                    this.pressedKeyCode = rawCode & 255;
                    int index = 0;
                    // Linear search; an unknown code leaves index equal to keyMap.length, which
                    // the press branch then skips. Code 9, for instance, stops at index 3 and
                    // presses local key 4.
                    while (index < this.keyMap.length) {
                        if (this.pressedKeyCode == this.keyMap[index][0]) {
                            if (this.pressedKeyCode != 0) {
                                this.pressedKeyIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // Any nonzero state is a press, sent with 0; zero is a release, sent with 1
                    // for the stored index, which is then cleared to 255 so a second release sends
                    // nothing.
                    if ((rawState & 255) != 0) {
                        int[][] keys = this.keyMap;
                        if (index < keys.length) {
                            BusSender.sendKey(keys[index][1], 0);
                        }
                    } else {
                        int lastIndex = this.pressedKeyIndex;
                        int[][] keys = this.keyMap;
                        if (lastIndex < keys.length && lastIndex != 255) {
                            BusSender.sendKey(keys[lastIndex][1], 1);
                        }
                        this.pressedKeyIndex = 255;
                    }
                    CanbusFactory.sendSteerAngleSigned16(hex_string[hex_string_id + 9], hex_string[hex_string_id + 8], true, 540);
                }
                break;
            case 65:
                if (CanBusState.isEnabled()) {
                    // Rear levels come from offsets 2 to 5; the two left front outputs both take
                    // offset 6, and the two right front outputs take offset 9.
                    AirControl.setRearLeft(DataHelper.convertLevel(hex_string[hex_string_id + 2] & 255));
                    AirControl.setRearMidLeft(DataHelper.convertLevel(hex_string[hex_string_id + 3] & 255));
                    AirControl.setRearMidRight(DataHelper.convertLevel(hex_string[hex_string_id + 4] & 255));
                    AirControl.setRearRight(DataHelper.convertLevel(hex_string[hex_string_id + 5] & 255));
                    AirControl.setFrontLeft(DataHelper.convertLevel(hex_string[hex_string_id + 6] & 255));
                    AirControl.setFrontMidLeft(DataHelper.convertLevel(hex_string[hex_string_id + 6] & 255));
                    AirControl.setFrontMidRight(DataHelper.convertLevel(hex_string[hex_string_id + 9] & 255));
                    AirControl.setFrontRight(DataHelper.convertLevel(hex_string[hex_string_id + 9] & 255));
                }
                break;
            case -16:
                // The name is the rest of the frame after offset 2, with hex_string_len counted
                // from hex_string_id, decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(hex_string, hex_string_id + 2, hex_string_len - 2));
                break;
        }
    }
}
