/*
 * Bridges a climate and vehicle-settings bus protocol in both directions. parseFrame decodes
 * incoming frames, selected by the byte at offset + 1, into key events, sensor levels, parameters
 * and steering angles, while sendValues and the helper senders build outgoing MCU packets. Some
 * frames keep state between calls: frontLevel and rearLevel turn absolute level reports into
 * repeated key presses, and currentIndex and sliderIndex remember held keys until their release
 * frame. onInit queues the time-sync task and subscribes the preset and reset listeners, and
 * onRelease undoes all three, so the two calls must be paired.
 */
package app.canbus;

import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.canbus2.DisplayController;
import app.core.SystemController;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import state.AirControl;
import state.EventBus;
import state.SourceState;
import app.util.ModuleCallbackList;

public class ClimateControl5 extends BaseModule {
    /**
     * Last front level seen in a 0x22 frame; resetLevelsTask zeroes both levels, so the next
     * report is replayed from 0.
     */
    public int frontLevel = 0;
    public int rearLevel = 0;

    /**
     * Column 0 is the incoming code and column 1 the key sent. 0x21 frames set bit 0x80 on their
     * code, so they match rows from 129 up, while 0x11 frames look up the raw code.
     */
    public int[][] codeTable = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {8,  4}, {9, 3}, {10,  5}, {11, 2}, {12, 2}, {13, 32}, {14, 33}, {15, 29}, {16, -1}, {17, 3}, {18,  4}, {19, 1}, {20, -1}, {21, -1}, {22, 25}, {129, 40}, {130, 41}, {131, 42}, {132, 43}, {133, 44}, {134, 45}, {135, -1}, {136, 12}, {137, 2}, {138, 54}, {139, 1}, {140,  3}, {141,  4}, {142, 28}, {143, 27}, {144,  5}, {145, 21}, {146, 5}, {147, 18}, {148, 29}, {149, 11}, {150,  5}, {151,  0}};

    public int lastCode;

    /**
     * Held row for 0x11 frames, set to 0xFF after each release.
     */
    public int sliderIndex;

    public int pendingCode;
    /**
     * Held row for 0x21 frames, 255 while no key is held.
     */
    public int currentIndex = 255;

    public Runnable resetLevelsTask = new Runnable() {
        @Override
        public void run() {
            frontLevel = 0;
            rearLevel = 0;
        }
    };

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Builds a packet from the local time: year minus 2000, month plus 1 because Time
            // counts months from 0, then day, hour, minute and the 24-hour flag from the system
            // setting.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            boolean is24h = android.text.format.DateFormat.is24HourFormat(App.getInstance());
            int[] timeData = new int[]{
                    0xE3, 0x0A, -53,
                    (byte) (now.year - 2000),
                    (byte) (now.month + 1),
                    (byte) (now.monthDay),
                    (byte) (now.hour),
                    (byte) (now.minute),
                    (is24h ? 1 : 0), 0x00, 0x00, 0x00, 0x00
            };
            SerialDeviceSetup.sendMcuData(timeData);
        }
    };

    public Runnable applyPresetTask = new Runnable() {
        @Override
        public void run() {
            setToggle(SourceState.presetState);
        }
    };

    /**
     * State 0 sends 1 in the last byte and any other state sends 2.
     */
    public final void setToggle(int state) {
        byte v0 = 1;
        if (state != 0) {
            v0 = (byte) 2;
        }

        int[] cmd = new int[]{0xE3, 0x02, -102, 1, v0};
        SerialDeviceSetup.sendMcuData(cmd);
    }

    public final void sendSetting(int id, int value) {
        // id and value are each truncated to a signed byte before packing.
        int[] cmd = new int[]{0xE3, 0x02, 0x6D, (byte) id, (byte) value};
        SerialDeviceSetup.sendMcuData(cmd);
    }

    public final void sendLightMode(int mode) {
        int[] lightData = new int[7];
        lightData[0] = 0xE3;
        lightData[1] = 0x04;
        lightData[2] = 0x1B;
        // The mode fills both bytes 3 and 4, truncated to a byte.
        lightData[4] = lightData[3] = (byte) mode;
        lightData[5] = 0x01;
        lightData[6] = -1;
        SerialDeviceSetup.sendMcuData(lightData);
    }

    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus",};
        settings.priority = 1;
        settings.visibility = 0;
        settings.enabled = 1;
        settings.mode = 0;
        // Each of these three registrations is undone in onRelease.
        CanbusFactory.addToQueueJ(timeSyncTask);
        EventBus.presetEvent.addListener(applyPresetTask, 1);
        EventBus.resetEvent.addListener(resetLevelsTask, 1);
    }

    @Override
    public void sendValues(int cmd, int[] intValues, float[] floatValues, String[] stringValues) {
        // Commands 0 to 4, 9 and 10 turn any non-zero value into 1 and send it as settings 1 to 5,
        // 12 and 13, writing the normalized value back into the caller's array; cmd 2 with 7 sends
        // setting 3 with 1. Null or empty arrays and unlisted commands send nothing.
        switch (cmd) {
            case 0:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendSetting(1, intValues[0]);
                }
                break;
            case 1:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendSetting(2, intValues[0]);
                }
                break;
            case 2:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendSetting(3, intValues[0]);
                }
                break;
            case 3:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendSetting(4, intValues[0]);
                }
                break;
            case 4:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendSetting(5, intValues[0]);
                }
                break;
            case 9:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendSetting(12, intValues[0]);
                }
                break;
            case 10:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendSetting(13, intValues[0]);
                }
                break;
            case 5:
                // Clamped to 0..3 before being sent as setting 6, so 9 becomes 3 and -4 becomes 0.
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] < 0) {
                        intValues[0] = 0;
                    } else if (intValues[0] > 3) {
                        intValues[0] = 3;
                    }
                    sendSetting(6, intValues[0]);
                }
                break;
            case 24:
                if (intValues != null && intValues.length > 0) {
                    sendLightMode(intValues[0]);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The command byte sits at offset + 1, and payloads start at offset + 2.
        byte cmd = data[offset + 1];
        switch (cmd) {
            case (byte) 0xF0:
                // The name is the rest of the frame, decoded with the default charset.
                String name = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(name);
                break;
            case 0x31:
                if (CanBusState.isEnabled()) {
                    int temp = data[offset + 13] & 0xFF;
                    DisplayController.setTemperature(temp);
                }
                break;
            case 0x41:
                if (CanBusState.isEnabled()) {
                    // The first four bytes are each scaled and stored directly.
                    AirControl.setSensor1(DisplayController.scaleLevel(data[offset + 2] & 0xFF));
                    AirControl.setSensor2(DisplayController.scaleLevel(data[offset + 3] & 0xFF));
                    AirControl.setSensor3(DisplayController.scaleLevel(data[offset + 4] & 0xFF));
                    AirControl.setSensor4(DisplayController.scaleLevel(data[offset + 5] & 0xFF));

                    int l1 = data[offset + 6] & 0xFF;
                    int r1 = data[offset + 7] & 0xFF;
                    int l2 = data[offset + 8] & 0xFF;
                    int r2 = data[offset + 9] & 0xFF;

                    // Bytes 6 to 9 are compared with the values kept from the previous frame. All
                    // four at 7 or more set the display to 0, even if something changed. Otherwise
                    // any change while busyState is 0 sets it to 1 and restarts a four-step
                    // countdown. The kept values are updated on every enabled frame.
                    if (l1 >= 7 && r1 >= 7 && l2 >= 7 && r2 >= 7) {
                        AirControl.setSensorDisplay(0);
                    } else if ((CommandPackets.defaultLevelG != l1 || CommandPackets.defaultLevelH != r1 || CommandPackets.defaultLevelI != l2 || CommandPackets.defaultLevelJ != r2) && SourceState.busyState == 0) {
                        AirControl.setSensorDisplay(1);
                        CommandPackets.countdownK = 4;
                        CanbusKeys.schedule(CommandPackets.countdownTask);
                    }
                    CommandPackets.defaultLevelG = l1;
                    CommandPackets.defaultLevelH = r1;
                    CommandPackets.defaultLevelI = l2;
                    CommandPackets.defaultLevelJ = r2;
                    AirControl.setSensor5(DisplayController.scaleLevel(data[offset + 6] & 0xFF));
                    AirControl.setSensor6(DisplayController.scaleLevel(data[offset + 7] & 0xFF));
                    AirControl.setSensor7(DisplayController.scaleLevel(data[offset + 8] & 0xFF));
                    AirControl.setSensor8(DisplayController.scaleLevel(data[offset + 9] & 0xFF));
                    break;
                }
                break;
            case 0x22:
                if (CanBusState.isEnabled()) {
                    switch (data[offset + 2]) {
                        case 0x01:
                            // An absolute level becomes relative key events: presses (state 0) of
                            // key 7 going up or key 8 going down, one per step, then one release
                            // (state 1). Going from 2 to 5 sends three presses of 7 and one
                            // release. The new level is then stored, and comparisons use the
                            // signed byte.
                            if (data[offset + 3] != this.frontLevel) {
                                if (data[offset + 3] > this.frontLevel) {
                                    for (int i = 0; i < data[offset + 3] - this.frontLevel; i++) {
                                        CanbusKeys.sendKey(7, 0);
                                    }
                                    CanbusKeys.sendKey(7, 1);
                                } else if (data[offset + 3] < this.frontLevel) {
                                    for (int i = 0; i < this.frontLevel - data[offset + 3]; i++) {
                                        CanbusKeys.sendKey(8, 0);
                                    }
                                    CanbusKeys.sendKey(8, 1);
                                }
                                this.frontLevel = data[offset + 3];
                            }
                            break;
                        case 0x02:
                            // Same scheme for the rear level, with key 31 going up and key 30
                            // going down.
                            if (data[offset + 3] != this.rearLevel) {
                                if (data[offset + 3] > this.rearLevel) {
                                    for (int i = 0; i < data[offset + 3] - this.rearLevel; i++) {
                                        CanbusKeys.sendKey(31, 0);
                                    }
                                    CanbusKeys.sendKey(31, 1);
                                } else if (data[offset + 3] < this.rearLevel) {
                                    for (int i = 0; i < this.rearLevel - data[offset + 3]; i++) {
                                        CanbusKeys.sendKey(30, 0);
                                    }
                                    CanbusKeys.sendKey(30, 1);
                                }
                                this.rearLevel = data[offset + 3];
                            }
                            break;
                    }
                }
                break;
            case 0x68:
                int soundSet = data[offset + 3] & 0xFF;
                // Bits 7 to 2 go out as single flags to params 0x6B to 0x70, and bits 1 and 0
                // together go to 0x71 as a value from 0 to 3.
                CanbusFactory.sendParam(0x6B, (soundSet >> 7) & 0x01);
                CanbusFactory.sendParam(0x6C, (soundSet >> 6) & 0x01);
                CanbusFactory.sendParam(0x6D, (soundSet >> 5) & 0x01);
                CanbusFactory.sendParam(0x6E, (soundSet >> 4) & 0x01);
                CanbusFactory.sendParam(0x6F, (soundSet >> 3) & 0x01);
                CanbusFactory.sendParam(0x70, (soundSet >> 2) & 0x01);
                CanbusFactory.sendParam(0x71, (soundSet >> 0) & 0x03);
                break;
            case 0x13:
                // Three big-endian 16-bit values, so bytes 0x01 and 0x2C give 300, and the third
                // is sent as a one-element array. whv stays in scope for the later cases, because
                // a switch body is one block, and each case assigns it before use.
                int whv = ((data[offset + 2] << 8) & 0xFF00) | (data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(0x66, whv);
                whv = ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(0x67, whv);
                whv = ((data[offset + 6] << 8) & 0xFF00) | (data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(0x62, new int[]{whv});
                break;
            case 0x14:
                whv = ((data[offset + 2] << 8) & 0xFF00) | (data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(0x68, whv);
                whv = ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(0x63, whv);
                whv = ((data[offset + 6] << 8) & 0xFF00) | (data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(0x64, new int[]{whv});
                break;
            case 0x15:
                whv = ((data[offset + 2] << 8) & 0xFF00) | (data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(0x65, whv);
                whv = ((data[offset + 4] << 8) & 0xFF00) | (data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(0x69, whv);
                whv = ((data[offset + 6] << 8) & 0xFF00) | (data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(0x6A, new int[]{whv});
                break;
            case 0x42:
                // One big-endian 16-bit value from bytes 2 and 3.
                whv = data[offset + 2] << 8 & 0xFF00;
                whv |= data[offset + 3] & 0xFF;
                CanbusFactory.sendParam(0x72, whv);
                break;
            case 0x21:
                if (CanBusState.isEnabled()) {
                    // OR-ing in 0x80 keeps the code non-zero and limits matches to rows from 129
                    // up: raw 0x05 becomes 133 and sends key 44. A release frame whose code has no
                    // row leaves currentIndex alone, so it still releases the held key.
                    this.pendingCode = data[offset + 2] & 0xFF | 0x80;

                    int i = 0;

                    for (i = 0; i < this.codeTable.length && this.pendingCode != codeTable[i][0]; i++) {
                    }
                    if (this.pendingCode != 0 && i < this.codeTable.length) {
                        this.currentIndex = i;
                    }
                    // A non-zero byte 3 presses the matched row, and zero releases the held row.
                    if ((data[offset + 3] & 0xFF) != 0x00) {
                        if (i < this.codeTable.length) {
                            CanbusKeys.sendKey(codeTable[i][1], 0);
                        }
                    } else {
                        if (this.currentIndex < this.codeTable.length && this.currentIndex != 0xFF) {
                            CanbusKeys.sendKey(codeTable[currentIndex][1], 1);
                        }
                        this.currentIndex = 0xFF;
                    }
                }
                break;
            case 0x12:
                byte tmp = data[offset + 4];
                // Flags come from bits 7 down to 3 of offset + 4, and bits 7 and 6 trade places
                // between params 1 and 2 when reverseFlag is non-zero.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (tmp >> 7) & 0x01);
                    CanbusFactory.sendParam(2, (tmp >> 6) & 0x01);
                } else {
                    CanbusFactory.sendParam(1, (tmp >> 6) & 0x01);
                    CanbusFactory.sendParam(2, (tmp >> 7) & 0x01);
                }
                CanbusFactory.sendParam(3, (tmp >> 5) & 0x01);
                CanbusFactory.sendParam(4, (tmp >> 4) & 0x01);
                CanbusFactory.sendParam(5, (tmp >> 3) & 0x01);
                break;
            case 0x11:
                // These three code/state pairs run before the enabled check, so they act even when
                // isEnabled is false: 0x14 and 0x15 dispatch 1 to slots 115 and 116, and 0x10
                // pauses navigation.
                if ((data[offset + 4] & 0xFF) == 0x14 && (data[offset + 5] & 0xFF) == 0x01) {
                    CanBusState.widgetSlots[115].dispatch(115, new int[]{1}, null, null);
                } else if ((data[offset + 4] & 0xFF) == 0x15 && (data[offset + 5] & 0xFF) == 0x01) {
                    CanBusState.widgetSlots[116].dispatch(116, new int[]{1}, null, null);
                } else if ((data[offset + 4] & 0xFF) == 0x10 && (data[offset + 5] & 0xFF) == 0x01) {
                    SystemController.pauseNavigation();
                }
                if (CanBusState.isEnabled()) {
                    int i = 0;

                    // Unlike 0x21, the raw code is looked up without 0x80.
                    this.lastCode = data[offset + 4] & 0xFF;

                    for (i = 0; i < this.codeTable.length && this.lastCode != codeTable[i][0]; i++) {
                    }
                    if (this.lastCode != 0 && i < this.codeTable.length) {
                        this.sliderIndex = i;
                    }

                    if ((data[offset + 5] & 0xFF) != 0x00) {
                        if (i < this.codeTable.length) {
                            CanbusKeys.sendKey(codeTable[i][1], 0);
                        }
                    } else {
                        if (this.sliderIndex < this.codeTable.length && this.sliderIndex != 0xFF) {
                            CanbusKeys.sendKey(codeTable[sliderIndex][1], 1);
                        }
                        this.sliderIndex = 0xFF;
                    }
                    // Every enabled 0x11 frame also reports a signed steering angle, from byte 9
                    // then byte 8, after the key handling.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventBus.presetEvent.removeListener(applyPresetTask);
        EventBus.resetEvent.removeListener(resetLevelsTask);
    }

    @Override
    public void registerCallbackWithMask(Request response, int range, int mask) {
        // Only ranges 0 to 116 are answered from slotValues, and mask is never read.
        if (range >= 0 && range < 117) {
            ModuleCallbackList.sendInts(response, range, CanBusState.slotValues[range]);
        }
    }

    @Override
    public ModuleData queryState(int range, int[] intOutput, float[] floatOutput, String[] stringOutput) {
        // Every query returns null.
        return null;
    }
}
