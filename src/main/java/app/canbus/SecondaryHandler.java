/*
 * Turns key frames of type 104 from the vehicle bus into CanbusKeys events and ignores every other
 * frame type. parseFrame looks up the key code in codeTable and remembers the matched row in
 * matchIndex, so that a later release frame can send the key of the earlier press. Three codes
 * pick their key from Bluetooth phone state, lock state or the current app instead of from the
 * table. The remaining overrides are empty or return null, and onInit only zeroes or clears the
 * settings.
 */
package app.canbus;

import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.DataState;

public class SecondaryHandler extends BaseModule {
    public int matchIndex;
    public int sourceCode = 0;
    /**
     * Each row maps an incoming key code to the key sent. The rows for 49, 51 and 65 are still
     * matched by the lookup, which updates matchIndex, although those codes are handled
     * separately.
     */
    public int[][] codeTable = {
            {17, 8},
            {34, 2},
            {51, 18},
            {33, 7},
            {49, 12},
            {65, 16},
            {136, 3},
            {153, 4},
    };

    @Override
    public void sendValues(int flag, int[] values, float[] floats, String[] strings) {
    }

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.firstSwitch = 0;
        this.settings.secondSwitch = 0;
        this.settings.thirdSwitch = 0;
        this.settings.fourthSwitch = 0;
        this.settings.firstLevel = 0;
        this.settings.secondLevel = 0;
        this.settings.thirdLevel = 0;
    }

    @Override
    public void registerCallbackWithMask(Request request, int event, int bufferId) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Frames without a type byte, or with an offset outside the array, are dropped.
        if (!hasFrameBytes(data, offset, length, 1)) {
            return;
        }
        switch (data[offset]) {
            case 104:
                if (!hasFrameBytes(data, offset, length, 4)) {
                    return;
                }
                int keyCode = data[offset + 2] & 255;
                byte keyState = data[offset + 3];
                this.sourceCode = keyCode;
                // Look up the incoming key code in codeTable
                int i = 0;
                while (i < this.codeTable.length) {
                    if (this.sourceCode == this.codeTable[i][0]) {
                        if (this.sourceCode != 0) {
                            this.matchIndex = i;
                        }
                        break;
                    }
                    i++;
                }
                // For codes 49, 51 and 65, state 1 sends the chosen key as a press and release
                // pair back to back; any other state does nothing.
                switch (this.sourceCode) {
                    case 49:
                        if ((keyState & 255) == 1) {
                            // Phone states 3 and 5 send 26, state 4 sends 18, and any other state
                            // sends 12.
                            switch (BtState.phoneState) {
                                case 3:
                                case 5:
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                    return;
                                case 4:
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                    return;
                                default:
                                    CanbusKeys.sendKey(12, 0);
                                    CanbusKeys.sendKey(12, 1);
                                    return;
                            }
                        }
                        return;
                    case 51:
                        if ((keyState & 255) == 1) {
                            // Lock state 51 takes precedence and sends 24. Otherwise phone states
                            // 3 and 5 send 26, and the rest send 18.
                            if (CanBusState.lockState == 51) {
                                CanbusKeys.sendKey(24, 0);
                                CanbusKeys.sendKey(24, 1);
                                return;
                            }
                            switch (BtState.phoneState) {
                                case 3:
                                case 5:
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                    return;
                                default:
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                    return;
                            }
                        }
                        return;
                    case 65:
                        if ((keyState & 255) == 1) {
                            // Sends 39 only when currentAppId is 1, and 16 otherwise.
                            if (DataState.currentAppId != 1) {
                                CanbusKeys.sendKey(16, 0);
                                CanbusKeys.sendKey(16, 1);
                                return;
                            }
                            CanbusKeys.sendKey(39, 0);
                            CanbusKeys.sendKey(39, 1);
                            return;
                        }
                        return;
                    default:
                        // A press (state 1) sends the found row's key with 0, or nothing for an
                        // unknown code. A release (state 0) sends the key of matchIndex with 1 and
                        // then sets matchIndex to 255, so a repeated release sends nothing until
                        // another code is matched. Other states are ignored.
                        int state = keyState & 255;
                        if (state == 1) {
                            if (i < this.codeTable.length) {
                                CanbusKeys.sendKey(this.codeTable[i][1], 0);
                            }
                            return;
                        }
                        if (state == 0) {
                            int lastIndex = this.matchIndex;
                            if (lastIndex < this.codeTable.length && lastIndex != 255) {
                                CanbusKeys.sendKey(this.codeTable[lastIndex][1], 1);
                            }
                            this.matchIndex = 255;
                        }
                        return;
                }
            default:
                return;
        }
    }

    /**
     * True when count bytes from offset fit within both the frame length and the array.
     */
    private static boolean hasFrameBytes(byte[] data, int offset, int length, int count) {
        return count <= length && offset >= 0 && offset + count <= data.length;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public ModuleData queryState(int module, int[] tempInt, float[] tempFloat, String[] tempString) {
        return null;
    }
}
