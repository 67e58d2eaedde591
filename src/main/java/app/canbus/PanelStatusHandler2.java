/*
 * Decodes status frames by their second byte into climate parameters, steering angle, zone values
 * and key events. Type 18 frames turn a selected value into key presses and releases through
 * mapTable, and lastIndex carries the pressed row to the release. Several branches act only while
 * CanBusState.isEnabled() is true. The same check gates registering the two tasks in onInit and
 * unregistering them in onRelease.
 */
package app.canbus;

import bus.BusBuffer;
import bus.CanResult;
import commands.BusSender;
import app.canbus2.DisplayFrames;
import app.canbus2.TemperatureDecoder;
import control.AirControl;
import protocol.CanProtocol;
import sensors.SensorEvents;
import speed.SpeedListeners;

public class PanelStatusHandler2 extends BaseModule {


    /**
     * Row of the last matched nonzero value. It starts at 0, so a release before any press sends
     * the key of row 0.
     */
    public int lastIndex;
    public int selectedValue = 0;
    /**
     * Each row pairs a value from byte 2 of a type 18 frame with the key code sent for it.
     */
    public int[][] mapTable = {{17, 2}, {18, 4}, {19, 3}, {20, 7}, {21, 8}, {22, 12}, {48, 18}, {49, 26}};
    /**
     * Queued once in onInit and run by the sensor listeners; onCloseTask runs on speed up and
     * speed down notifications.
     */
    public Runnable onOpenTask = new Runnable() {
        public void run() {
            DisplayFrames.sendSourceStatus();
        }
    };
    public Runnable onCloseTask = new Runnable() {
        public void run() {
            DisplayFrames.sendVolumeDisplay();
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.sourceType = 0;
        this.settings.inputType = 1;
        this.settings.outputType = 0;
        this.settings.options = 0;
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(onOpenTask);
            SpeedListeners.speedUp.register(onCloseTask, 1);
            SpeedListeners.speedDown.register(onCloseTask, 1);
            SensorEvents.listeners.register(onOpenTask, 1);
        }
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {

    }

    @Override
    public void parseFrame(byte[] data, int i, int i2) {
        // Type 16 is temperature with flags, 41 is steering angle, 50 is zone values, 18 is key
        // events and 19 is climate status; other types are ignored.
        byte b = data[i + 1];
        if (b != 16) {
            if (b != 41) {
                if (b != 50) {
                    if (b != 18) {
                        if (b == 19) {
                            // Byte 2 is the temperature, with 0, 254 and 255 published as the
                            // markers -2, -1 and -3. The low nibble of byte 5 goes to parameter 55
                            // only alongside a real temperature.
                            int i3 = data[i + 2] & 255;
                            int i4 = data[i + 5] & 255 & 15;
                            if (i3 == 0) {
                                CanbusFactory.sendParam(27, -2);
                            } else if (i3 == 254) {
                                CanbusFactory.sendParam(27, -1);
                            } else if (i3 == 255) {
                                CanbusFactory.sendParam(27, -3);
                            } else {
                                CanbusFactory.sendParam(27, i3);
                                CanbusFactory.sendParam(55, i4);
                            }
                            // Each bit of byte 3 is a separate parameter, and the low nibble of
                            // byte 4 is published as parameter 21.
                            int i5 = data[i + 3] & 255;
                            CanbusFactory.sendParam(12, (i5 >> 7) & 1);
                            CanbusFactory.sendParam(65, (i5 >> 6) & 1);
                            CanbusFactory.sendParam(16, (i5 >> 5) & 1);
                            CanbusFactory.sendParam(20, (i5 >> 4) & 1);
                            CanbusFactory.sendParam(19, (i5 >> 3) & 1);
                            CanbusFactory.sendParam(13, (i5 >> 2) & 1);
                            CanbusFactory.sendParam(52, (i5 >> 1) & 1);
                            CanbusFactory.sendParam(11, (i5 >> 0) & 1);
                            CanbusFactory.sendParam(21, (data[i + 4] & 255) & 15);
                            if (CanBusState.isEnabled()) {
                                TemperatureDecoder.applyTemperatureIfValid(data[i + 7]);
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (CanBusState.isEnabled()) {
                        // Searches mapTable for byte 2; an unlisted value leaves i7 equal to the
                        // table length.
                        int i6 = data[i + 2] & 255;
                        this.selectedValue = i6;
                        int i7 = 0;
                        while (true) {
                            int i8 = i7;
                            if (i8 >= this.mapTable.length) {
                                break;
                            } else if (this.selectedValue == this.mapTable[i8][0]) {
                                if (this.selectedValue != 0) {
                                    this.lastIndex = i8;
                                }
                                break;
                            } else {
                                i7 = i8 + 1;
                            }
                        }
                        // Zero means release. Because 0 is not in mapTable, the key from lastIndex
                        // is sent with action 1. For example, 20 presses key 7 with action 0, and
                        // the following 0 sends key 7 with action 1.
                        if (i6 == 0) {
                            if (i7 <= this.mapTable.length) {
                                BusSender.sendKeyCode(this.mapTable[this.lastIndex][1], 1);
                                return;
                            }
                            return;
                        } else if (i7 < this.mapTable.length) {
                            // A nonzero listed value is a press and sends its key with action 0;
                            // an unlisted one sends nothing.
                            BusSender.sendKeyCode(this.mapTable[i7][1], 0);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (CanBusState.isEnabled()) {
                    int i9 = data[i + 2];
                    int i10 = data[i + 3];
                    byte i11 = data[i + 4];
                    // Bytes 2 and 3, read unsigned, are passed to scaleValue together with each of
                    // bytes 4 to 7, and the four results set zones 5 to 8 in order.
                    int i12 = i9 & 255;
                    int i13 = i10 & 255;
                    AirControl.setZone5(DisplayFrames.scaleValue(i11, i12, i13));
                    AirControl.setZone6(DisplayFrames.scaleValue(data[i + 5], i12, i13));
                    AirControl.setZone7(DisplayFrames.scaleValue(data[i + 6], i12, i13));
                    AirControl.setZone8(DisplayFrames.scaleValue(data[i + 7], i12, i13));
                    return;
                } else {
                    return;
                }
            }
            // For type 41, the steering angle comes from bytes 2 and 3, read unsigned and passed
            // with fixed constants.
            CanbusFactory.sendSteerAngleDelta(data[i + 2] & 255, data[i + 3] & 255, 7744, false, 5680);
        } else if (CanBusState.isEnabled()) {
            TemperatureDecoder.applyTemperatureWithFlags(data[i + 2], data[i + 4], data[i + 5]);
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueJ(onOpenTask);
            SpeedListeners.speedUp.unregister(onCloseTask);
            SpeedListeners.speedDown.unregister(onCloseTask);
            SensorEvents.listeners.unregister(onOpenTask);
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buf, int i, int maskBits) {
        // Only indices 0 to 97 are replayed from the cached slot values.
        if (i >= 0 && i < 98) {
            CanProtocol.sendInts(buf, i, CanBusState.slotValues[i]);
        }
    }

    @Override
    public CanResult queryState(int i, int[] keys, float[] values, String[] strings) {
        return null;
    }
}
