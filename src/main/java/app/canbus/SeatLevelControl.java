/*
 * Turns CAN frames, selected by the sub-type byte at offset+1, into key events. Sub-type 33
 * carries a key code mapped through levelTable with press and release. Sub-type 34 carries front
 * or rear step levels, which become repeated up or down key pairs. frontLevel and rearLevel hold
 * the last levels seen; resetTask zeroes them shortly after onInit, and onRelease removes it.
 */
package app.canbus;

import app.EventBus;
import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;

public class SeatLevelControl extends BaseModule {
    public int level = 255;
    /**
     * Set to 1 after a press key is sent and cleared when the next release is handled, so only one
     * press is outstanding.
     */
    public int busy = 0;
    public int index;
    /**
     * Pairs of {received code, key code for CanbusKeys.sendKey}; index remembers the last nonzero
     * match, and 255 means nothing is pending.
     */
    public int[][] levelTable = {{1, 0}, {6, 6}, {9, 12}, {16, 16}, {21, 34}, {22, 35}, {32, 1}, {36, 54}, {43, 5}, {48, 18}, {51, 24}, {52, 18}, {53, 26}, {57, 25}, {59, 2}, {66, 38}, {75, 21}, {95, 13}};
    public int frontLevel = 0;
    public int rearLevel = 0;
    public Runnable resetTask = new Runnable() {
        public void run() {
            SeatLevelControl.this.frontLevel = 0;
            SeatLevelControl.this.rearLevel = 0;
        }
    };

    @Override
    public void onInit() {
        this.settings.packages = null;
        this.settings.mode = 0;
        this.settings.level = 0;
        this.settings.status = 0;
        this.settings.visible = 0;
        this.settings.priority = 0;
        EventBus.mainHandler.postDelayed(this.resetTask, 1);
    }

    @Override
    public ModuleData queryState(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int found;
        switch (data[offset + 1]) {
            case 33:
                this.level = data[offset + 2] & 255;
                byte pressed = data[offset + 3];
                // look up the key code in the table
                int position = 0;
                while (true) {
                    if (position >= this.levelTable.length) {
                        break;
                    } else if (this.level == this.levelTable[position][0]) {
                        if (this.level != 0) {
                            this.index = position;
                        }
                        break;
                    } else {
                        position++;
                    }
                }
                found = position;
                // A press is sent only while not busy and only for a known code. Any other frame,
                // including a second press while busy, takes the release path. Example: code 9
                // pressed sends sendKey(12, 0) and sets busy; the next frame releases row 2 with
                // sendKey(12, 1), clears busy and sets index to 255.
                if ((pressed & 255) != 0 && this.busy == 0) {
                    if (found < this.levelTable.length) {
                        CanbusKeys.sendKey(this.levelTable[found][1], 0);
                        this.busy = 1;
                        return;
                    }
                    return;
                } else if (this.index >= this.levelTable.length || this.index == 255) {
                    this.busy = 0;
                    this.index = 255;
                    return;
                } else {
                    CanbusKeys.sendKey(this.levelTable[this.index][1], 1);
                    this.busy = 0;
                    this.index = 255;
                    return;
                }
            case 34:
                byte target = data[offset + 2];
                byte value = data[offset + 3];
                // value is a signed byte compared with the stored level, and the difference is
                // sent as that many press and release pairs. For example, front going from 2 to 5
                // sends key 7 three times, and from 5 to 2 sends key 8 three times; rear uses keys
                // 31 and 30.
                switch (target) {
                    case 1:
                        if (value != this.frontLevel) {
                            if (value > this.frontLevel) {
                                for (int n = 0; n < value - this.frontLevel; n++) {
                                    CanbusKeys.sendKey(7, 0);
                                    CanbusKeys.sendKey(7, 1);
                                }
                            } else if (value < this.frontLevel) {
                                for (int n = 0; n < this.frontLevel - value; n++) {
                                    CanbusKeys.sendKey(8, 0);
                                    CanbusKeys.sendKey(8, 1);
                                }
                            }
                            // Storing the new level means the next frame sends only the further
                            // change.
                            this.frontLevel = value;
                            return;
                        }
                        return;
                    case 2:
                        if (value != this.rearLevel) {
                            if (value > this.rearLevel) {
                                for (int n = 0; n < value - this.rearLevel; n++) {
                                    CanbusKeys.sendKey(31, 0);
                                    CanbusKeys.sendKey(31, 1);
                                }
                            } else if (value < this.rearLevel) {
                                for (int n = 0; n < this.rearLevel - value; n++) {
                                    CanbusKeys.sendKey(30, 0);
                                    CanbusKeys.sendKey(30, 1);
                                }
                            }
                            this.rearLevel = value;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void registerCallbackWithMask(Request callback, int eventId, int mask) {
    }

    @Override
    public void onRelease() {
        EventBus.mainHandler.removeCallbacks(this.resetTask);
    }
}
