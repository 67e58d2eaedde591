/*
 * Decodes incoming CAN frames by the byte after the frame start into three kinds: a display-name
 * frame, a key frame mapped through KeyCanKeyTable into press and release events for
 * HandlerAnalysis, and a volume frame forwarded to HandlerMain. Key and volume frames are handled
 * only while CanBusState.isEnabled() is true. selectedIndex carries the pressed row from a press
 * frame to the following release frame, with 255 meaning no key is held. The query, command and
 * lifecycle overrides do nothing.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import module.canbus.analysis.HandlerAnalysis;

import module.main.HandlerMain;


public class AirModeModule extends BaseModule {
    public int CanKey = 0;
    /**
     * Each row maps an incoming key code to the key passed to HandlerAnalysis.keyEvent.
     */
    public int[][] KeyCanKeyTable = {new int[]{1, 12}, new int[]{2, 2}, new int[]{3, 18}, new int[]{4, 4}, new int[]{5, 3}, new int[]{6, 21}, new int[]{7, 38}, new int[]{8, 0}};
    /**
     * Row of KeyCanKeyTable last pressed, or 255 when nothing waits for a release.
     */
    public int selectedIndex = 255;
    public int state = 0;

    @Override
    public ModuleObject get(int command, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int command, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {
            case (byte) 240:
                // The name is built from every byte after the type byte, using the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 112:
                if (CanBusState.isEnabled()) {
                    // Masked to 0..255 so codes above 127 compare against the table as unsigned
                    // values.
                    this.CanKey = data[offset + 2] & 255;
                    int i = 0;
                    // Linear search; on no match i ends equal to the table length, which also
                    // happens for code 0 because no row starts with 0.
                    while (true) {
                        if (i >= this.KeyCanKeyTable.length) {
                            break;
                        } else if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            if (this.CanKey != 0) {
                                this.selectedIndex = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (this.CanKey != 0) {
                        if (i < this.KeyCanKeyTable.length) {
                            // Press event: code 3 matches row 2, so selectedIndex becomes 2 and
                            // key 18 is sent with action 0; an unknown code sends nothing and
                            // leaves selectedIndex as it was.
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                            return;
                        }
                        return;
                    } else {
                        // Key code 0 releases the last selected entry
                        if (this.selectedIndex < this.KeyCanKeyTable.length && this.selectedIndex != 255) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                        }
                        // Reset so that a repeated code-0 frame sends no second release.
                        this.selectedIndex = 255;
                        return;
                    }
                } else {
                    return;
                }
            case 113:
                if (CanBusState.isEnabled()) {
                    // Only the low two bits count: 1 raises and 2 lowers the volume, while 0 and 3
                    // change nothing.
                    int command = data[offset + 2] & 3;
                    if (command == 1) {
                        HandlerMain.mcuKeyVolUp();
                    } else if (command == 2) {
                        HandlerMain.mcuKeyVolDown();
                    }
                    this.state = data[offset + 3] & 255;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
