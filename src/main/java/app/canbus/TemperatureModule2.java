/*
 * Decodes CAN frames into temperature and flag parameters, steering-key presses, steering angle
 * and scaled control levels, and repeatedly sends a camera frame when the four-camera state, the
 * top app or a system property calls for it. parseFrame switches on buffer[offset + 1] and passes
 * its results to CanbusFactory, CanbusKeys and AppContext2.MainControl. The key branch keeps
 * currentValue and selectedIndex from one frame to the next, so a release frame sends a key-up
 * only for a press it has seen. onInit puts showCameraTask on CanbusFactory's H queue, and
 * onRelease removes it.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.DisplayFrames;
import app.ipc.CanbusMessages;
import app.ipc.Request;
import app.settings.AppContext2;
import app.settings.DataState;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;
import protocol.CanSender;

public class TemperatureModule2 extends BaseModule {
    public int currentValue = 0;
    public int selectedIndex;
    // Pairs of (steering wheel key code, key to send)
    public int[][] valueTable = {
        {17, 2}, {18, 4}, {19, 3}, {20, 7}, {21, 8}, {22, 12}, {48, 18}, {49, 26}
    };
    /**
     * Sends the camera frame when any of three checks holds: DataState.fourCameraState is 1, the
     * named package is on top, or the persist property is true; otherwise the run does nothing.
     */
    public Runnable showCameraTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.fourCameraState == 1 || AppLauncher.isTopPackage("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                CanSender.sendMcuData(227, 4, 144, 48);
            }
        }
    };
    /**
     * Mode and zone from the last type-50 frame handled while enabled, used to scale that frame's
     * four levels.
     */
    public int mode = 0;
    public int zone = 0;

    @Override
    public void onInit() {
        ModuleConfig config = this.settings;
        config.packages = null;
        config.priority = 0;
        config.enabled = 1;
        config.singleInstance = 0;
        config.retryLimit = 0;
        CanbusFactory.addToQueueH(this.showCameraTask);
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        switch (buffer[offset + 1]) {
            // Temperatures come from signed bytes: 0 sends -2, -1 (0xFF) sends -3, and any other
            // value is read unsigned, multiplied by 10 and added to one nibble of byte 5. Example:
            // byte 2 = 0x16 (22) and byte 5 = 0x35 give 223 with the high nibble or 225 with the
            // low one.
            case 16:
                int temperatureZone = buffer[offset + 2];
                int data2 = buffer[offset + 3] & 255;
                int data3 = buffer[offset + 4] & 255;
                int tempLowNibble = buffer[offset + 5] & 15;
                int tempHighNibble = (buffer[offset + 5] >> 4) & 15;
                int secondTemperature = buffer[offset + 7];
                // With lockState 1, parameters 27 and 28 both take the value built from byte 2 and
                // the low nibble; otherwise byte 2 and byte 7 feed separate parameters, byte 2
                // with the high nibble and byte 7 with the low one.
                if (CanBusState.lockState == 1) {
                    if (temperatureZone == 0) {
                        CanbusFactory.sendParam(27, -2);
                        CanbusFactory.sendParam(28, -2);
                    } else if (temperatureZone == -1) {
                        CanbusFactory.sendParam(27, -3);
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        int temperatureValue = ((temperatureZone & 255) * 10) + tempLowNibble;
                        CanbusFactory.sendParam(27, new int[]{temperatureValue});
                        CanbusFactory.sendParam(28, temperatureValue);
                    }
                } else if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // Left and right temperature slots are swapped
                    if (temperatureZone == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (temperatureZone == -1) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        int temperatureValue2 = ((temperatureZone & 255) * 10) + tempHighNibble;
                        CanbusFactory.sendParam(28, temperatureValue2);
                    }
                    if (secondTemperature == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (secondTemperature == -1) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        int temperatureValue3 = ((secondTemperature & 255) * 10) + tempLowNibble;
                        CanbusFactory.sendParam(27, temperatureValue3);
                    }
                } else {
                    if (temperatureZone == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temperatureZone == -1) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        int temperatureValue4 = ((temperatureZone & 255) * 10) + tempHighNibble;
                        CanbusFactory.sendParam(27, temperatureValue4);
                    }
                    if (secondTemperature == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (secondTemperature == -1) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        int temperatureValue5 = ((secondTemperature & 255) * 10) + tempLowNibble;
                        CanbusFactory.sendParam(28, temperatureValue5);
                    }
                }
                // Bits 7 down to 0 of byte 3 each become a 0/1 parameter, followed by bit 5 of
                // byte 4 and byte 4's low nibble as a 0-15 value.
                CanbusFactory.sendParam(12, (data2 >> 7) & 1);
                CanbusFactory.sendParam(65, (data2 >> 6) & 1);
                CanbusFactory.sendParam(16, (data2 >> 5) & 1);
                CanbusFactory.sendParam(20, (data2 >> 4) & 1);
                CanbusFactory.sendParam(19, (data2 >> 3) & 1);
                CanbusFactory.sendParam(13, (data2 >> 2) & 1);
                CanbusFactory.sendParam(52, (data2 >> 1) & 1);
                CanbusFactory.sendParam(11, (data2 >> 0) & 1);
                CanbusFactory.sendParam(14, (data3 >> 5) & 1);
                CanbusFactory.sendParam(21, (data3 >> 0) & 15);
                return;
            case 18:
                // Key frame, handled while enabled: a non-zero code is a press and sends the
                // key-down (second argument 0) for its table entry, and code 0 is the release,
                // sending the key-up (argument 1) for the remembered index. Example: code 48
                // matches index 6 and sends key 18 down; the next 0 sends key 18 up and resets
                // selectedIndex to 255.
                if (CanBusState.isEnabled()) {
                    this.currentValue = buffer[offset + 2] & 255;
                    // If no entry matches, i ends at valueTable.length, the press sends nothing
                    // and selectedIndex keeps its old value.
                    int i = 0;
                    while (true) {
                        int[][] iArr = this.valueTable;
                        if (i >= iArr.length) {
                            break;
                        } else if (this.currentValue != iArr[i][0]) {
                            i++;
                        } else {
                            if (this.currentValue != 0) {
                                this.selectedIndex = i;
                            }
                            break;
                        }
                    }
                    if (this.currentValue != 0) {
                        if (i < this.valueTable.length) {
                            CanbusKeys.sendKey(this.valueTable[i][1], 0);
                        }
                    } else {
                        int i2 = this.selectedIndex;
                        if (i2 < this.valueTable.length && i2 != 255) {
                            CanbusKeys.sendKey(this.valueTable[i2][1], 1);
                        }
                        this.selectedIndex = 255;
                    }
                    return;
                }
                return;
            case 19:
                int temperatureZone2 = buffer[offset + 2];
                int data4 = buffer[offset + 4] & 255;
                int tempLowNibble2 = buffer[offset + 5] & 15;
                // Parameter 27 is updated only when bit 7 of byte 4 is clear; this type also maps
                // -2 (0xFE) to -1 and carries no second temperature. Example: byte 2 = 21 with low
                // nibble 0 sends 210.
                if ((data4 & 128) == 0) {
                    if (temperatureZone2 == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temperatureZone2 == -1) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (temperatureZone2 == -2) {
                        CanbusFactory.sendParam(27, -1);
                    } else {
                        int temperatureValue6 = ((temperatureZone2 & 255) * 10) + tempLowNibble2;
                        CanbusFactory.sendParam(27, temperatureValue6);
                    }
                }
                // Byte 3 uses the same bit layout as in type 16, and the 0-15 value comes from
                // byte 4's low nibble.
                int data5 = buffer[offset + 3] & 255;
                CanbusFactory.sendParam(12, (data5 >> 7) & 1);
                CanbusFactory.sendParam(65, (data5 >> 6) & 1);
                CanbusFactory.sendParam(16, (data5 >> 5) & 1);
                CanbusFactory.sendParam(20, (data5 >> 4) & 1);
                CanbusFactory.sendParam(19, (data5 >> 3) & 1);
                CanbusFactory.sendParam(13, (data5 >> 2) & 1);
                CanbusFactory.sendParam(52, (data5 >> 1) & 1);
                CanbusFactory.sendParam(11, (data5 >> 0) & 1);
                CanbusFactory.sendParam(21, (data4 >> 0) & 15);
                return;
            case 48:
                // The angle arrives high byte first: byte 2 is the high byte and byte 3 the low
                // one, passed with false and the constant 5000.
                int steerLow = buffer[offset + 3] & 255;
                int steerHigh = buffer[offset + 2] & 255;
                CanbusFactory.sendSteerAngleMagnitude15(steerLow, steerHigh, false, 5000);
                return;
            case 50:
                // Bytes 4 to 7 go as raw signed bytes to DisplayFrames.scaleValue, along with this
                // frame's mode and zone; while the bus is disabled nothing is sent and mode and
                // zone keep their old values.
                if (CanBusState.isEnabled()) {
                    this.mode = buffer[offset + 2] & 255;
                    this.zone = buffer[offset + 3] & 255;
                    AppContext2.MainControl.setFanLevel(DisplayFrames.scaleValue(buffer[offset + 4], this.mode, this.zone));
                    AppContext2.MainControl.setAirFlow(DisplayFrames.scaleValue(buffer[offset + 5], this.mode, this.zone));
                    AppContext2.MainControl.setRearLevel(DisplayFrames.scaleValue(buffer[offset + 6], this.mode, this.zone));
                    AppContext2.MainControl.setSeatLevel(DisplayFrames.scaleValue(buffer[offset + 7], this.mode, this.zone));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int moduleId, int callbackType) {
        // Replays state only for module ids 0 to 97.
        if (moduleId >= 0 && moduleId < 98) {
            ModuleCallbackList.sendInts(request, moduleId, CanBusState.slotValues[moduleId]);
        }
    }

    @Override
    public CanbusMessages.ModuleData queryState(int moduleId, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void sendValues(int moduleId, int[] intParams, float[] floatParams, String[] stringParams) {
    }

    /**
     * Takes off the H queue the camera task that onInit added.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueH(this.showCameraTask);
    }
}
