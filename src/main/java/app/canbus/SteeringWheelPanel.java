/*
 * Handles three frame types selected by byte 1: a key-and-sensor frame with a wheel key, a
 * steering angle and eight radar values; a second key frame whose value byte is tracked as up and
 * down steps; and display-name text. Matched keys from both key frames are sent as an immediate
 * down-and-up pair. The four front radar bytes are cached in CommandPackets, so a change can
 * switch the radar display on and start a countdown task. resetRunnable, hooked to the ACC-on
 * event, sets lastValue back to 0 so that step counting restarts from zero.
 */
package app.canbus;

import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

public class SteeringWheelPanel extends BaseModule {
    public int CanKey = 0;
    /**
     * Not initialised, so it starts at 0: a nonzero code missing from the table sends the row-0
     * key 7 down and up.
     */
    public int TemCanKey;
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{4, 13}, new int[]{5, 18}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}};
    public int CanKey2 = 0;
    public int TemCanKey2;
    public int[][] KeyCanKeyTable2 = {new int[]{1, 54}, new int[]{2, 5}, new int[]{3, 18}, new int[]{4, 6}, new int[]{5, 55}, new int[]{6, 30}, new int[]{7, 31}, new int[]{8, 29}};
    /**
     * Last value byte from a 0x83 frame; the step keys are worked out from the difference to it.
     */
    public int lastValue = 0;
    public Runnable resetRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            SteeringWheelPanel.this.lastValue = 0;
        }
    };

    @Override
    public void parseFrame(byte[] b, int off, int len) {
        int key2 = b[off + 1];
        // -127 is 0x81 read as a signed byte.
        if (key2 == -127) {
            int key3 = b[off + 4] & 255;
            this.CanKey = key3;
            int n1 = 0;
            int[][] iArr;
            while (true) {
                iArr = this.KeyCanKeyTable;
                if (n1 >= iArr.length) {
                    break;
                }
                if (this.CanKey != iArr[n1][0]) {
                    n1++;
                } else {
                    // TemCanKey changes only on a match, so a code missing from the table leaves the
                    // earlier index in place.
                    if (this.CanKey != 0) {
                        this.TemCanKey = n1;
                    }
                    break;
                }
            }
            int code = this.CanKey;
            // Code 0 means no key. Any nonzero code sends down and then up at once, so code 4
            // matches row 2 and sends 13 down and up.
            if (code != 0 && this.TemCanKey < iArr.length) {
                CanbusKeys.sendKey(iArr[this.TemCanKey][1], 0);
                CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
            }
            // Steering angle from bytes 6 and 7, read unsigned.
            CanbusFactory.sendSteerAnglePair(b[off + 6] & 255, b[off + 7] & 255, 260);
            int u0 = b[off + 8] & 255;
            HandlerMain.radarRl(CommandPackets.encodeCurrent(u0));
            int u1 = b[off + 9] & 255;
            HandlerMain.radarRml(CommandPackets.encodeCurrent(u1));
            int u2 = b[off + 10] & 255;
            HandlerMain.radarRmr(CommandPackets.encodeCurrent(u2));
            int u3 = b[off + 11] & 255;
            HandlerMain.radarRr(CommandPackets.encodeCurrent(u3));
            int e0 = b[off + 12] & 255;
            int e1 = b[off + 13] & 255;
            int e2 = b[off + 14] & 255;
            int e3 = b[off + 15] & 255;
            // All four front bytes at 255 turn the radar display off. Otherwise a change from the
            // cached values turns it on, but only while DataMain.sHostBackcar is 0, then sets
            // radarnum to 4 and posts countdownTask.
            if (e0 == 255 && e1 == 255 && e2 == 255 && e3 == 255) {
                HandlerMain.radar(0);
            } else if (CommandPackets.RadarFl != e0 || CommandPackets.RadarFml != e1 || CommandPackets.RadarFmr != e2 || CommandPackets.RadarFr != e3) {
                if (DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.post(CommandPackets.countdownTask);
                }
            }
            // The cache is updated after the comparison on every frame, so the next frame is
            // compared with these values.
            CommandPackets.RadarFl = e0;
            CommandPackets.RadarFml = e1;
            CommandPackets.RadarFmr = e2;
            CommandPackets.RadarFr = e3;
            HandlerMain.radarFl(CommandPackets.encodeCurrent(e0));
            HandlerMain.radarFml(CommandPackets.encodeCurrent(e1));
            HandlerMain.radarFmr(CommandPackets.encodeCurrent(e2));
            HandlerMain.radarFr(CommandPackets.encodeCurrent(e3));
        } else if (key2 == -125) {
            this.CanKey2 = b[off + 2] & 255;
            int value = b[off + 3] & 255;
            int n2 = 0;
            while (true) {
                int[][] iArr2 = this.KeyCanKeyTable2;
                if (n2 >= iArr2.length) {
                    break;
                }
                if (this.CanKey2 != iArr2[n2][0]) {
                    n2++;
                } else {
                    if (this.CanKey2 != 0) {
                        this.TemCanKey2 = n2;
                    }
                    break;
                }
            }
            // A changed value becomes one key-down per step and then a single key-up: 3 to 5 sends
            // 7 down twice and 7 up, and 5 to 2 sends 8 down three times and 8 up. The table key
            // fires only when the value is unchanged.
            if (value != this.lastValue) {
                if (value > this.lastValue) {
                    for (int step = 0; step < value - this.lastValue; step++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                } else if (value < this.lastValue) {
                    for (int step = 0; step < this.lastValue - value; step++) {
                        CanbusKeys.sendKey(8, 0);
                    }
                    CanbusKeys.sendKey(8, 1);
                }
                this.lastValue = value;
            } else {
                int code = this.CanKey2;
                // TemCanKey2 also starts at 0, so an unknown nonzero code sends the row-0 key 54.
                if (code != 0 && this.TemCanKey2 < this.KeyCanKeyTable2.length) {
                    CanbusKeys.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 0);
                    CanbusKeys.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                }
            }
        } else if (key2 == -16) {
            CanbusFactory.setDisplayName(new String(b, off + 2, len - 2));
        }
    }

    @Override
    public void onInit() {
        this.settings.packages = null;
        this.settings.type = 1;
        this.settings.autoStart = 0;
        this.settings.keepAlive = 0;
        this.settings.resetOnExit = 0;
        // After ACC-on, lastValue is 0, so a first frame with value 4 sends key 7 down four times.
        EventMain.NE_ACC_ON.addNotify(this.resetRunnable, 1);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.resetRunnable);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }
}
