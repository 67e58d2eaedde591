/*
 * Turns incoming frames into key events, setting parameters, climate levels, a steering angle, a
 * timeout and a display name, with parseFrame choosing the handling by the first byte of each
 * frame. Key frames use codeTable and selectedIndex to pair each press with its release, while two
 * codes carry a repeat count instead. A reset task registered on the event bus in onInit posts
 * repeatTask, which reports the accOn value and a value that depends on lockState to the MCU until
 * its counter runs out. onRelease unregisters the reset task and cancels repeatTask. sendValues
 * forwards two integers per slot to the MCU, and onRequest answers slot reads from the shared slot
 * values.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;

public class TemperatureModule3 extends BaseModule {
    /**
     * Unsigned key code taken from the most recent key frame.
     */
    public int lastCode = 0;
    /**
     * Row of codeTable stored by the last press; a release resets it to 255, which means no press
     * is pending.
     */
    public int selectedIndex;
    /**
     * Column 0 holds an incoming key code and column 1 the key value sent for it. Codes 240 and
     * 241 are listed but are handled by their own branch.
     */
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{7, 2}, new int[]{20, 13}, new int[]{21, 18}, new int[]{52, 21}, new int[]{53, 53}, new int[]{55, 5}, new int[]{63, 25}, new int[]{72, 29}, new int[]{82, 3}, new int[]{83, 4}, new int[]{84, 11}, new int[]{90, 12}, new int[]{91, 64}, new int[]{92, 1}, new int[]{93, 6}, new int[]{95, 54}, new int[]{96, 67}, new int[]{97, 68}, new int[]{240, 7}, new int[]{241, 8}};
    /**
     * Counts down the runs of repeatTask; 5 is both its start value and its reset value.
     */
    public byte repeatCount = 5;
    /**
     * Posts repeatTask and resets the counter to 5, so every event on the bus starts a full
     * series.
     */
    public Runnable resetTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CanbusKeys.post(TemperatureModule3.this.repeatTask);
            TemperatureModule3.this.repeatCount = (byte) 5;
        }
    };
    public Runnable repeatTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            TemperatureModule3 temperatureModule3 = TemperatureModule3.this;
            // Each run decrements the counter first. Starting from 5, the runs that leave 4, 3, 2
            // and 1 send data. The run that reaches 0 cancels pending repeatTask callbacks and
            // resets the counter to 5 without sending.
            temperatureModule3.repeatCount = (byte) (temperatureModule3.repeatCount + (-1));
            if (TemperatureModule3.this.repeatCount <= 0) {
                CanbusKeys.removeCallbacks(TemperatureModule3.this.repeatTask);
                TemperatureModule3.this.repeatCount = (byte) 5;
                return;
            }
            // The accOn value is sent on every counted run. The lockState message is sent only
            // while accOn is 1.
            SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
            if (DataState.accOn == 1) {
                // lockState values 199–206 each select an MCU value. 203 and 205 both send 5, and
                // 204 and 206 both send 6. Any other state sends nothing.
                switch (CanBusState.lockState) {
                    case 199:
                        SerialDeviceSetup.sendMcuData(227, 242, 1, 1);
                        break;
                    case 200:
                        SerialDeviceSetup.sendMcuData(227, 242, 1, 3);
                        break;
                    case 201:
                        SerialDeviceSetup.sendMcuData(227, 242, 1, 2);
                        break;
                    case 202:
                        SerialDeviceSetup.sendMcuData(227, 242, 1, 4);
                        break;
                    case 203:
                        SerialDeviceSetup.sendMcuData(227, 242, 1, 5);
                        break;
                    case 204:
                        SerialDeviceSetup.sendMcuData(227, 242, 1, 6);
                        break;
                    case 205:
                        SerialDeviceSetup.sendMcuData(227, 242, 1, 5);
                        break;
                    case 206:
                        SerialDeviceSetup.sendMcuData(227, 242, 1, 6);
                        break;
                }
            }
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        ChannelTable.EventBus.subscribe(this.resetTask, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.flags = 1;
        this.settings.delay = 0;
        this.settings.resetOnExit = 0;
        this.settings.idleState = 0;
        this.settings.autoStart = 1;
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int id) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int slot, int[] intVals, float[] floatVals, String[] strVals) {
        // Slots 0 and 1 each send the first two entries of intVals under different MCU commands,
        // so intVals needs at least two elements. Other slots are ignored.
        switch (slot) {
            case 0:
                SerialDeviceSetup.sendMcuData(227, 131, 2, intVals[0], intVals[1]);
                return;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 130, 2, intVals[0], intVals[1]);
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        // The type byte is not masked here, so it is compared as a signed value; every case label
        // is below 128.
        switch (data[offset]) {
            case 1: {
                byte steeringCode = data[offset + 2];
                byte action = data[offset + 3];
                this.lastCode = steeringCode & 255;
                // Look up the received key code in the table
                int idx = 0;
                // Linear scan. If no row matches, idx ends equal to codeTable.length, which the
                // press branch treats as "not found". A code of 0 never updates selectedIndex.
                while (idx < this.codeTable.length) {
                    if (this.lastCode == this.codeTable[idx][0]) {
                        if (this.lastCode != 0) {
                            this.selectedIndex = idx;
                        }
                        break;
                    }
                    idx++;
                }
                // Codes 240 and 241 skip the press and release pairing. Their action byte counts
                // presses of key 7 or 8, and one release follows. Example: action 3 gives three
                // sendKey(7, 0) calls and then sendKey(7, 1); action 0 gives only the release. The
                // lookup above still stores their row in selectedIndex.
                switch (this.lastCode) {
                    case 240:
                        int repeat = action & 255;
                        for (int i = 0; i < repeat; i++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    case 241:
                        int repeat2 = action & 255;
                        for (int i2 = 0; i2 < repeat2; i2++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    default:
                        int action2 = action & 255;
                        // Action 1 sends the matched key with 0. Action 0 sends the key stored by
                        // the last press with 1 and then sets selectedIndex to 255, so repeated
                        // releases send nothing.
                        if (action2 == 1) {
                            if (idx < this.codeTable.length) {
                                CanbusKeys.sendKey(this.codeTable[idx][1], 0);
                            }
                        } else if (action2 == 0) {
                            if (this.selectedIndex < this.codeTable.length && this.selectedIndex != 255) {
                                CanbusKeys.sendKey(this.codeTable[this.selectedIndex][1], 1);
                            }
                            this.selectedIndex = 255;
                        }
                        break;
                }
                break;
            }
            case 2:
                // Single bits of payload bytes 2 and 3 go to parameters 10–13, 65, 16 and 18–20.
                // Parameter 77 gets three bits of byte 3 starting at bit 5, and parameter 21 gets
                // its low four bits.
                int v = (data[offset + 2] >> 7) & 1;
                CanbusFactory.sendParam(10, v << 0);
                int v2 = (data[offset + 2] >> 6) & 1;
                CanbusFactory.sendParam(11, v2 << 0);
                int v3 = (data[offset + 2] >> 5) & 1;
                CanbusFactory.sendParam(12, v3 << 0);
                int v4 = (data[offset + 2] >> 3) & 1;
                CanbusFactory.sendParam(13, v4 << 0);
                int v5 = (data[offset + 2] >> 1) & 1;
                CanbusFactory.sendParam(65, v5 << 0);
                int v6 = (data[offset + 2] >> 0) & 1;
                CanbusFactory.sendParam(16, v6 << 0);
                int v7 = (data[offset + 3] >> 7) & 1;
                CanbusFactory.sendParam(18, v7 << 0);
                int v8 = (data[offset + 3] >> 6) & 1;
                CanbusFactory.sendParam(19, v8 << 0);
                int v9 = (data[offset + 3] >> 5) & 1;
                CanbusFactory.sendParam(20, v9 << 0);
                int v10 = (data[offset + 3] >> 5) & 7;
                CanbusFactory.sendParam(77, v10 << 0);
                int v11 = (data[offset + 3] >> 0) & 15;
                CanbusFactory.sendParam(21, v11 << 0);
                // Left and right temperatures are swapped when the property is set
                int c1 = data[offset + 4] & 255;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    c1 = data[offset + 5] & 255;
                }
                // A raw value of 0 is sent as -2 and 254 is sent as -3. Any other value passes
                // through unchanged. The same rule applies to the second temperature below.
                if (c1 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (c1 == 254) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, c1);
                }
                int c2 = data[offset + 5] & 255;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    c2 = data[offset + 4] & 255;
                }
                if (c2 == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (c2 == 254) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, c2);
                }
                // These are the low two bits of the raw byte at offset 5, whether or not the
                // temperatures were swapped.
                int v12 = (data[offset + 5] >> 0) & 3;
                CanbusFactory.sendParam(53, v12 << 0);
                break;
            case 3:
                // Levels A and D pass through encodeAngle, and levels B and C pass through
                // encodeFilter. Type 4 uses the same split for fan, airflow, rear and temperature
                // levels.
                MainControl.setZoneLevelA(CommandPackets.encodeAngle(data[offset + 2] & 255));
                MainControl.setZoneLevelB(CommandPackets.encodeFilter(data[offset + 3] & 255));
                MainControl.setZoneLevelC(CommandPackets.encodeFilter(data[offset + 4] & 255));
                MainControl.setZoneLevelD(CommandPackets.encodeAngle(data[offset + 5] & 255));
                break;
            case 4:
                MainControl.setFanLevel(CommandPackets.encodeAngle(data[offset + 2] & 255));
                MainControl.setAirFlow(CommandPackets.encodeFilter(data[offset + 3] & 255));
                MainControl.setRearLevel(CommandPackets.encodeFilter(data[offset + 4] & 255));
                MainControl.setTempLevel(CommandPackets.encodeAngle(data[offset + 5] & 255));
                break;
            case 11:
                int i3 = data[offset + 2] & 255;
                // The byte is masked to 0–255 before shifting. With reverseFlag 0, bit 7 goes to
                // parameter 2 and bit 6 to parameter 1; otherwise the two are swapped. Bits 5, 4,
                // 3 and 2 go to parameters 4, 3, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    int v13 = (i3 >> 7) & 1;
                    CanbusFactory.sendParam(2, v13 << 0);
                    int v14 = (i3 >> 6) & 1;
                    CanbusFactory.sendParam(1, v14 << 0);
                } else {
                    int v15 = (i3 >> 6) & 1;
                    CanbusFactory.sendParam(2, v15 << 0);
                    int v16 = (i3 >> 7) & 1;
                    CanbusFactory.sendParam(1, v16 << 0);
                }
                int v17 = (i3 >> 5) & 1;
                CanbusFactory.sendParam(4, v17 << 0);
                int v18 = (i3 >> 4) & 1;
                CanbusFactory.sendParam(3, v18 << 0);
                int v19 = (i3 >> 3) & 1;
                CanbusFactory.sendParam(5, v19 << 0);
                int v20 = (i3 >> 2) & 1;
                CanbusFactory.sendParam(0, v20 << 0);
                break;
            case 17:
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 4600);
                break;
            case 18:
                int temp = data[offset + 2] & 255;
                // If bit 7 is set, the timeout is 0; otherwise it is 1000 ms. Example: 0x80 gives
                // 0 and 0x7F gives 1000.
                if ((temp & 128) != 0) {
                    MainControl.setTimeoutMs(0);
                    break;
                } else {
                    MainControl.setTimeoutMs(1000);
                    break;
                }
            case 20:
                // Bits 7–2 of byte 2 go to parameters 99–104, and bits 7–3 of byte 3 go to
                // 105–109. The low three bits of byte 3 go to 110, and the two halves of byte 4 go
                // to 111 and 112.
                int v21 = (data[offset + 2] >> 7) & 1;
                CanbusFactory.sendParam(99, v21 << 0);
                int v22 = (data[offset + 2] >> 6) & 1;
                CanbusFactory.sendParam(100, v22 << 0);
                int v23 = (data[offset + 2] >> 5) & 1;
                CanbusFactory.sendParam(101, v23 << 0);
                int v24 = (data[offset + 2] >> 4) & 1;
                CanbusFactory.sendParam(102, v24 << 0);
                int v25 = (data[offset + 2] >> 3) & 1;
                CanbusFactory.sendParam(103, v25 << 0);
                int v26 = (data[offset + 2] >> 2) & 1;
                CanbusFactory.sendParam(104, v26 << 0);
                int v27 = (data[offset + 3] >> 7) & 1;
                CanbusFactory.sendParam(105, v27 << 0);
                int v28 = (data[offset + 3] >> 6) & 1;
                CanbusFactory.sendParam(106, v28 << 0);
                int v29 = (data[offset + 3] >> 5) & 1;
                CanbusFactory.sendParam(107, v29 << 0);
                int v30 = (data[offset + 3] >> 4) & 1;
                CanbusFactory.sendParam(108, v30 << 0);
                int v31 = (data[offset + 3] >> 3) & 1;
                CanbusFactory.sendParam(109, v31 << 0);
                int v32 = (data[offset + 3] >> 0) & 7;
                CanbusFactory.sendParam(110, v32 << 0);
                int v33 = (data[offset + 4] >> 4) & 15;
                CanbusFactory.sendParam(111, v33 << 0);
                int v34 = (data[offset + 4] >> 0) & 15;
                CanbusFactory.sendParam(112, v34 << 0);
                break;
            case 21:
                CanbusFactory.sendParam(113, data[offset + 2] & 255);
                CanbusFactory.sendParam(114, data[offset + 3] & 255);
                // Each value is a 16-bit big-endian number. The high byte is shifted and masked
                // with 65280 so that the sign bits of a negative byte are dropped. Example: 0x01,
                // 0x2C gives 256 + 44 = 300, and 0xFF, 0xFF gives 65535 rather than -1. The frame
                // must reach offset + 10.
                CanbusFactory.sendParam(115, ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255));
                CanbusFactory.sendParam(116, ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255));
                CanbusFactory.sendParam(117, data[offset + 8] & 255);
                CanbusFactory.sendParam(118, ((data[offset + 9] << 8) & 65280) | (data[offset + 10] & 255));
                break;
            case 125:
                int i4 = data[offset + 2] & 255;
                // Only subtype 1 is acted on. Bits 3 and 4 of the next byte go to applyStatusBits.
                // The whole byte, read as unsigned, is then dispatched to the widget slots under
                // id 1049, tagged with 11.
                if (i4 == 1) {
                    int i5 = data[offset + 3];
                    CommandPackets.applyStatusBits((i5 >> 3) & 1, (i5 >> 4) & 1, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
                    break;
                }
                break;
            case 127:
                // The name is the payload after the two header bytes, decoded with the platform
                // default charset.
                String display = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(display);
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Unsubscribing stops new series from being started, and removing the callbacks cancels a
        // repeatTask that is already pending.
        ChannelTable.EventBus.unsubscribe(this.resetTask);
        CanbusKeys.removeCallbacks(this.repeatTask);
    }

    @Override // app.canbus.BaseModule
    public void onRequest(Request request, int slotIndex, int callbackId) {
        // Only slots 0–118 are answered; other indexes get no reply.
        if (slotIndex >= 0 && slotIndex < 119) {
            ModuleCallbackList.sendInts(request, slotIndex, CanBusState.slotValues[slotIndex]);
        }
    }
}
