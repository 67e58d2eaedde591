/*
 * Turns incoming CAN frames into key presses, outside temperature, radar state, per-corner level
 * and status values, and steering angle, choosing by the first byte of each frame in parseFrame.
 * Key frames (commands 1 and 116) share levelTable and the currentLevel field: a press looks up
 * the received code and remembers its row, and the next release frame sends the release for that
 * remembered row. onInit registers timeoutTask on the CAN queue and on settings and status events,
 * onRelease removes it, and a run of that task can call sendStatus, which writes a short status
 * packet to the MCU.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.dvd.TimeState;
import app.event.EventBus;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.MainControl;
import protocol.SerialDeviceSetup;

public class CanbusKeyHandler extends BaseModule {

    /**
     * Counts down by one per timeoutTask run and never goes below zero; while it is zero, every
     * run sends the status again.
     */
    public int remainingTicks = 0;
    public int lastValue = 0;
    /**
     * Row of levelTable whose key is currently held, or 255 after a release so that a second
     * release sends nothing. It changes only when a received code is found in the table.
     */
    public int currentLevel;
    // {received key code, key code sent} pairs
    public int[][] levelTable = {
            {1,7},{2,8},{3,3},{4,4},{5,2},{6,18},{7,12},{129,0},
            {134,6},{148,13},{135,24},{155,18},{208,5},{151,7},
            {152,8},{153,4},{154,3},{136,29},{130,3},{131,4},{225,54}
    };

    /**
     * With remainingTicks at 2, the first run lowers it to 1 and sends nothing, and the second
     * lowers it to 0 and sends the status.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (remainingTicks > 0) {
                remainingTicks--;
            }
            if (remainingTicks == 0) {
                sendStatus();
            }
        }
    };

    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(timeoutTask);
            EventBus.settingsEvents.addCallback(timeoutTask, 1);
            EventBus.statusEvents.addCallback(timeoutTask, 1);
        }
    }

    @Override
    public ModuleData queryState(int code, int[] ints, float[] floats, String[] strs) {
        return null;
    }

    @Override
    public void sendValues(int code, int[] ints, float[] floats, String[] strs) {
    }

    @Override
    public void registerCallbackWithMask(Request request, int type, int mask) {
    }

    @Override
    public void parseFrame(byte[] data, int offset,int length) {
        int cmd = data[offset] & 255;
        switch (cmd) {
            case 1:
                if (CanBusState.isEnabled()) {
                    // The key code is at offset 2 and its press state at offset 3; a non-zero
                    // state is a press, zero a release.
                    int keyCode = data[offset + 2];
                    int keyState = data[offset + 3];
                    // Frames arriving while CanBusState.lastSource is 169 are dropped before any
                    // field is updated.
                    if (CanBusState.lastSource == 169) {
                        return;
                    }
                    this.lastValue = keyCode & 255;
                    // Linear search for the first row whose received code matches; when nothing
                    // matches, i ends at levelTable.length and currentLevel keeps its previous
                    // row. Example: code 5 matches row 4, so currentLevel becomes 4.
                    int i = 0;
                    while (true) {
                        if (i >= this.levelTable.length) {
                            break;
                        }
                        if (this.lastValue == this.levelTable[i][0]) {
                            if (this.lastValue != 0) {
                                this.currentLevel = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    // A press sends the mapped key with state 0 only if the code was found, e.g.
                    // code 5 sends key 2. A release sends the key of the remembered row with state
                    // 1, here key 2 again, whatever code the release frame carries, then sets
                    // currentLevel to 255.
                    if (keyState != 0) {
                        if (i < this.levelTable.length) {
                            CanbusKeys.sendKey(this.levelTable[i][1], 0);
                        }
                    } else {
                        if (this.currentLevel < this.levelTable.length) {
                            if (this.currentLevel != 255) {
                                CanbusKeys.sendKey(this.levelTable[this.currentLevel][1], 1);
                            }
                        }
                        this.currentLevel = 255;
                    }
                }
                break;
            case 3:
                if (CanBusState.isEnabled()) {
                    int tempByte = data[offset + 7];
                    if (CanBusState.lastSource == 169) {
                        return;
                    }
                    // signed byte, stored as 1000 + value * 10
                    int sp = (tempByte & 128) != 0 ? 1000 - (((~tempByte) + 1) & 255) * 10 :
                            1000 + ((tempByte & 255) * 10);
                    MainControl.setOutsideTemp(sp);
                }
                break;
            case 4:
                if (CanBusState.isEnabled()) {
                    // Only bit 7 of the byte at offset 2 decides radar state 1 or 0.
                    if ((data[offset + 2] & 128) != 0) {
                        CanbusFactory.setRadarState(1);
                    } else {
                        CanbusFactory.setRadarState(0);
                    }
                }
                break;
            case 34:
                if (CanBusState.isEnabled()) {
                    byte frontLeft = data[offset + 2];
                    byte frontRight = data[offset + 3];
                    byte rearLeft = data[offset + 4];
                    byte rearRight = data[offset + 5];
                    if (CanBusState.lastSource == 169) {
                        return;
                    }
                    // Each corner byte is masked to 0..255 and translated by mapCode before being
                    // stored; e.g. a raw 4 becomes 5.
                    MainControl.setLevelFrontLeft(this.mapCode(frontLeft & 255));
                    MainControl.setLevelFrontRight(this.mapCode(frontRight & 255));
                    MainControl.setLevelRearLeft(this.mapCode(rearLeft & 255));
                    MainControl.setLevelRearRight(this.mapCode(rearRight & 255));
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    byte frontLeft = data[offset + 2];
                    byte frontRight = data[offset + 3];
                    byte rearLeft = data[offset + 4];
                    byte rearRight = data[offset + 5];
                    if (CanBusState.lastSource == 169) {
                        return;
                    }
                    MainControl.setStatusFrontLeft(this.mapCode(frontLeft & 255));
                    MainControl.setStatusFrontRight(this.mapCode(frontRight & 255));
                    MainControl.setStatusRearLeft(this.mapCode(rearLeft & 255));
                    MainControl.setStatusRearRight(this.mapCode(rearRight & 255));
                }
                break;
            case 38:
                // Handled without checking CanBusState.isEnabled() or lastSource; the bytes at
                // offsets 2 and 3 are passed straight through.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 7800);
                break;
            case 116:
                if (CanBusState.isEnabled()) {
                    int keyCode = data[offset + 2];
                    int keyState = data[offset + 3];
                    if (CanBusState.lastSource == 169) {
                        return;
                    }
                    // Setting bit 7 moves these codes into the upper rows of levelTable, so code 6
                    // looks up 134 and sends key 6, and code 1 looks up 129 and sends key 0. Here
                    // the press state is masked to 0..255 before testing.
                    this.lastValue = 128 | (keyCode & 255);
                    int i = 0;
                    while (true) {
                        if (i >= this.levelTable.length) {
                            break;
                        }
                        if (this.lastValue == this.levelTable[i][0]) {
                            if (this.lastValue != 0) {
                                this.currentLevel = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    if ((keyState & 255) != 0) {
                        if (i < this.levelTable.length) {
                            CanbusKeys.sendKey(this.levelTable[i][1], 0);
                        }
                    } else {
                        if (this.currentLevel < this.levelTable.length) {
                            if (this.currentLevel != 255) {
                                CanbusKeys.sendKey(this.levelTable[this.currentLevel][1], 1);
                            }
                        }
                        this.currentLevel = 255;

                    }
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueJ(timeoutTask);
            EventBus.settingsEvents.removeCallback(timeoutTask);
            EventBus.statusEvents.removeCallback(timeoutTask);
        }
    }

    /**
     * Translates raw codes 1 through 7 into 0, 1, 3, 5, 6, 7 and 9; every other code, including 0,
     * yields 10.
     */
    public final int mapCode(int code) {
        switch (code) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 9;
            default:
                return 10;
        }
    }

    /**
     * Prefixes 227 to the three-value payload, giving {227, 139, 1, f}, where f is 1 when
     * TimeState.mode is non-zero and 0 otherwise, then hands it to SerialDeviceSetup.sendMcuData.
     */
    public final void sendStatus() {

        int[] payload = {139, 1, TimeState.mode != 0 ? 1 : 0};
        int[] packet = new int[payload.length + 1];
        packet[0] = 227;
        for (int i = 0; i < payload.length; i++) {
            packet[i + 1] = payload[i];
        }
        SerialDeviceSetup.sendMcuData(packet);
    }


}
