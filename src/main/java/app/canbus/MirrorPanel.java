/*
 * Handles key, parking-radar and reverse frames, each only while CanBusState.isEnabled() is true.
 * Key frames follow the keyTable press and release scheme through the app.canbus2 BusSender. The
 * two radar frames pass four sensor bytes each through mapLevel to HandlerMain, rear for type 34
 * and front for type 35. The lifecycle, register, get and cmd overrides do nothing, and get
 * returns null.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.main.HandlerMain;

public class MirrorPanel extends BaseModule {

    public int lastKey = 0;
    /**
     * Row 0 maps key 0 to -1, so a key 0 press sends -1 even though key 0 never becomes
     * selectedIndex.
     */
    public int[][] keyTable = {{0, -1}, {1, 7}, {2, 8}, {3, 34}, {4, 35}, {5, 12}, {6, 2}, {7, 18}, {8, 26}};
    public int selectedIndex = 255;

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        switch (data[offset] & 255) {
            case 32:
                if (CanBusState.isEnabled()) {
                    int key = data[offset + 2] & 255;
                    int down = data[offset + 3] & 255;
                    this.lastKey = key;
                    int i = 0;
                    while (true) {
                        if (i >= this.keyTable.length) {
                            break;
                        } else if (key == this.keyTable[i][0]) {
                            if (key != 0) {
                                this.selectedIndex = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    // Any nonzero state counts as press and only 0 as release; release sends the
                    // remembered row and then clears it to 255.
                    if (down != 0) {
                        if (i < this.keyTable.length) {
                            BusSender.sendKey(this.keyTable[i][1], 0);
                            return;
                        }
                        return;
                    } else {
                        if (this.selectedIndex < this.keyTable.length && this.selectedIndex != 255) {
                            BusSender.sendKey(this.keyTable[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                        return;
                    }
                } else {
                    return;
                }
            case 34:
                if (CanBusState.isEnabled()) {
                    // Bytes offset + 2 to offset + 5 feed Rl, Rml, Rmr and Rr in that order, so a
                    // byte of 2 is passed as 5.
                    HandlerMain.radarRl(mapLevel(data[offset + 2] & 255));
                    HandlerMain.radarRml(mapLevel(data[offset + 3] & 255));
                    HandlerMain.radarRmr(mapLevel(data[offset + 4] & 255));
                    HandlerMain.radarRr(mapLevel(data[offset + 5] & 255));
                    return;
                }
                return;
            case 35:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarFl(mapLevel(data[offset + 2] & 255));
                    HandlerMain.radarFml(mapLevel(data[offset + 3] & 255));
                    HandlerMain.radarFmr(mapLevel(data[offset + 4] & 255));
                    HandlerMain.radarFr(mapLevel(data[offset + 5] & 255));
                    return;
                }
                return;
            case 48:
                if (CanBusState.isEnabled()) {
                    // Only bit 7 of the first payload byte is read: 1 when set, 0 when clear.
                    if ((data[offset + 2] & 128) != 0) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    // Maps the bus level (0-3) to 15, 15, 5 and 0; other values give 15.
    public final int mapLevel(int level) {
        // Levels 0 and 1 break out with this initial 15, so only 2 and 3 change the result.
        int i = 15;
        switch (level) {
            case 0:
            case 1:
                break;
            case 2:
                i = 5;
                break;
            case 3:
                i = 0;
                break;
            default:
                return 15;
        }
        return i;
    }

    @Override
    public void onInit() {
    }

    @Override
    public void register(IModuleCallback callback, int type, int flags) {
    }

    @Override
    public ModuleObject get(int type, int[] args, float[] vals, String[] strs) {
        return null;
    }

    @Override
    public void cmd(int type, int[] args, float[] vals, String[] strs) {
    }

    @Override
    public void onRelease() {
    }
}
