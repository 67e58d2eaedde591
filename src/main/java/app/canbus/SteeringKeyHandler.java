/*
 * Turns key frames into key events and one frame type into a signed reading, and mirrors a lamp
 * state to the MCU. sendRunnable runs on NE_LAMPLET_ON notifications and writes 0 or 2 depending
 * on DataMain.sLamplet. onInit also hooks repeatStartTask to NE_ACC_ON, and onRelease removes both
 * hooks and cancels repeatTask. Key frames look up their code in keyMap, and index remembers the
 * last matched position so that a frame with a zero second byte sends the key at that position
 * with 1.
 */
package app.canbus;
import com.valdetra.ipc.IModuleCallback;

import com.valdetra.ipc.ModuleObject;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;

public class SteeringKeyHandler extends BaseModule {
    public int code = 0;
    /**
     * Pairs of code and key; the lookup takes the first match, and codes 87 and 89 both send key
     * 58.
     */
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 67}, new int[]{4, 68}, new int[]{7, 2}, new int[]{14, 34}, new int[]{15, 35}, new int[]{16, 32}, new int[]{17, 33}, new int[]{18, 16}, new int[]{32, 49}, new int[]{33, 40}, new int[]{34, 41}, new int[]{35, 42}, new int[]{36, 43}, new int[]{37, 44}, new int[]{38, 45}, new int[]{39, 46}, new int[]{40, 47}, new int[]{41, 48}, new int[]{42, 50}, new int[]{43, 51}, new int[]{51, 1}, new int[]{52, 24}, new int[]{53, 22}, new int[]{54, 53}, new int[]{55, 5}, new int[]{56, 38}, new int[]{57, 18}, new int[]{61, 56}, new int[]{63, 25}, new int[]{72, 29}, new int[]{73, 32}, new int[]{74, 33}, new int[]{75, 34}, new int[]{76, 35}, new int[]{82, 18}, new int[]{83, 26}, new int[]{84, 11}, new int[]{86, 39}, new int[]{87, 58}, new int[]{89, 58}, new int[]{90, 12}, new int[]{91, 25}};
    public int index;
    public Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // 0 writes 0, 1 writes 2, and any other value writes nothing.
            int i = DataMain.sLamplet;
            if (i != 0) {
                if (i == 1) {
                    ToolkitDev.writeMcu(227, 198, 2, 162, 2);
                    return;
                }
                return;
            }
            ToolkitDev.writeMcu(227, 198, 2, 162, 0);
        }
    };

    @Override
    public void onInit() {
        EventMain.NE_LAMPLET_ON.addNotify(this.sendRunnable, 1);
        EventMain.NE_ACC_ON.addNotify(CanCommands.CanbusState.repeatStartTask, 1);
    }

    @Override
    public void register(IModuleCallback callback, int code, int option) {
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] recv, int offset, int length) {
        switch (recv[offset] & 255) {
            case 32:
                if (CanBusState.isEnabled()) {
                    int val = recv[offset + 2] & 255;
                    byte val2 = recv[offset + 3];
                    // Codes 240 and 241 send key 7 or 8 with 0 as many times as the second byte
                    // says, then once with 1. For example, a second byte of 3 sends three 0 events
                    // and one 1 event, and a second byte of 0 sends only the 1 event.
                    if (val == 240) {
                        int index = val2 & 255;
                        for (int j = 0; j < index; j++) {
                            CanCommands.BusSender.sendKey(7, 0);
                        }
                        CanCommands.BusSender.sendKey(7, 1);
                        return;
                    } else if (val == 241) {
                        int index2 = val2 & 255;
                        for (int j = 0; j < index2; j++) {
                            CanCommands.BusSender.sendKey(8, 0);
                        }
                        CanCommands.BusSender.sendKey(8, 1);
                        return;
                    } else {
                        // code and index are fields, so they persist between frames.
                        this.code = val;
                        int i = 0;
                        while (true) {
                            int[][] map = this.keyMap;
                            if (i >= map.length) {
                                break;
                            } else if (this.code == map[i][0]) {
                                if (this.code != 0) {
                                    this.index = i;
                                }
                                break;
                            } else {
                                i++;
                            }
                        }
                        int valD = val2 & 255;
                        // A non-zero second byte sends the matched key with 0; an unknown code
                        // sends nothing and leaves index unchanged.
                        if (valD != 0) {
                            if (i < this.keyMap.length) {
                                CanCommands.BusSender.sendKey(this.keyMap[i][1], 0);
                                return;
                            }
                            return;
                        } else if (i <= this.keyMap.length) {
                            CanCommands.BusSender.sendKey(this.keyMap[this.index][1], 1);
                            return;
                        } else {
                            return;
                        }
                    }
                }
                return;
            case 33:
                if (CanBusState.isEnabled()) {
                    // Byte 7 read unsigned; each unit adds ten to the base of 1000.
                    int raw = recv[offset + 7] & 255;
                    int delta = raw * 10;
                    // A set top bit means a negative value, except for 128
                    if (raw != 128 && (recv[offset + 7] & 128) != 0) {
                        // Two's complement: raw 250 gives (~250 + 1) & 255 = 6, so delta is -60
                        // and tempOut gets 940. Raw 128 is left positive and gives 2280.
                        delta = -(((~raw) + 1) & 255) * 10;
                    }
                    HandlerMain.tempOut(1000 + delta);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_LAMPLET_ON.removeNotify(this.sendRunnable);
        EventMain.NE_ACC_ON.removeNotify(CanCommands.CanbusState.repeatStartTask);
        CanCommands.BusSender.cancel(CanCommands.CanbusState.repeatTask);
    }
}
