/*
 * Turns incoming CAN frames into key events and numbered parameters, using the sub-command byte at
 * offset+1 to choose the path. Key frames look up the raw key code in KeyCanKeyTable, send a press
 * (state 0) for the mapped key and schedule releaseTask. A zero key code sends the release (state
 * 1) for the remembered selectedIndex and unschedules the task. Status frames split their bytes
 * into bit fields for CanbusFactory.sendParam. pressCount is shared by parseFrame, onInit and
 * releaseTask: it blocks new presses until a release frame or releaseTask resets it to 0.
 */
package app.canbus;

import module.canbus.DataCanbus;

import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;

/**
 * Handles sub-command 0x12, the same key payload one byte later under -4 (0xFC as a signed
 * byte), and status fields under -3 (0xFD).
 */
public class AirflowController extends BaseModule {
    /**
     * Row index of the key currently held; 255 means none, and the release check also ignores any
     * value outside 0 to 7.
     */
    public int selectedIndex = 255;
    public int CanKey = 0;
    /**
     * Each row is {key code from the frame, key passed to BusSender.sendKey}; for example raw code
     * 5 matches row 3 and sends key 18, while an unlisted code such as 4 leaves i equal to the
     * table length and sends no press.
     */
    public int[][] KeyCanKeyTable = {
            {1, 7}, {2, 8}, {3, 12}, {5, 18},
            {6, 26}, {8, 3}, {9, 4}, {10, 2}
    };
    /**
     * Press counter; 0 means the next key frame may send a press, and releaseTask counts it up
     * from 1 until it resets.
     */
    public byte pressCount = 0;

    @Override
    public ModuleObject get(int key, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int key, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte subCmd = data[offset+1];
        if (subCmd == 0x12) {
            // Masking reads the byte as 0 to 255, so the comparison against table codes never sees
            // a negative value.
            this.CanKey = data[offset+2] & 0xFF;
            int i = 0;

            // Find matching key code
            for (; i < KeyCanKeyTable.length; i++) {
                if (CanKey == KeyCanKeyTable[i][0]) {
                    if (CanKey != 0) {
                        selectedIndex = i;
                    }
                    break;
                }
            }

            // A new press goes out only when pressCount is 0, so repeated key frames before a
            // release or the timeout send nothing. This uses i, not selectedIndex.
            if (CanKey != 0) {
                if (i < KeyCanKeyTable.length) {
                    if (pressCount == 0) {
                        pressCount++;
                        BusSender.sendKey(KeyCanKeyTable[i][1], 0);
                        BusSender.schedule(releaseTask);
                    }
                }
            } else {
                // Sends state 1 for the last matched key and stops the timer. Index 255 then means
                // nothing is held. selectedIndex starts at 255, so an early release sends nothing.
                if (selectedIndex < KeyCanKeyTable.length && selectedIndex != 255) {
                    BusSender.sendKey(KeyCanKeyTable[selectedIndex][1], 1);
                    BusSender.unschedule(releaseTask);
                    pressCount = 0;
                }
                selectedIndex = 255;
            }
        } else if (subCmd == -4) {
            byte val = data[offset+2];
            // In -4 frames offset+2 must hold 0x12 and the key code sits at offset+3; any other
            // marker value drops the frame, and the handling below matches the 0x12 path.
            if (val == 0x12) {
                this.CanKey = data[offset+3] & 0xFF;
                int i = 0;

                for (; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            selectedIndex = i;
                        }
                        break;
                    }
                }

                if (CanKey != 0) {
                    if (i < KeyCanKeyTable.length) {
                        if (pressCount == 0) {
                            pressCount++;
                            BusSender.sendKey(KeyCanKeyTable[i][1], 0);
                            BusSender.schedule(releaseTask);
                        }
                    }
                } else {
                    if (selectedIndex < KeyCanKeyTable.length && selectedIndex != 255) {
                        BusSender.sendKey(KeyCanKeyTable[selectedIndex][1], 1);
                        BusSender.unschedule(releaseTask);
                        pressCount = 0;
                    }
                    selectedIndex = 255;
                }
            }
        } else if (subCmd == -3) {
            // Reads offset+2 through offset+5, so a -3 frame must reach at least that far.
            int val1 = data[offset+2] & 0xFF;
            int val2 = data[offset+3] & 0xFF;
            int val3 = data[offset+4] & 0xFF;
            int val4 = data[offset+5] & 0xFF;

            CanbusFactory.sendParam(27, val1);
            // Bits 7 to 2 and bit 0 of val2 each become a 0 or 1 parameter; bit 1 is not
            // forwarded.
            CanbusFactory.sendParam(12, (val2 >> 7) & 1);
            CanbusFactory.sendParam(65, (val2 >> 6) & 1);
            CanbusFactory.sendParam(16, (val2 >> 5) & 1);
            CanbusFactory.sendParam(20, (val2 >> 4) & 1);
            CanbusFactory.sendParam(19, (val2 >> 3) & 1);
            CanbusFactory.sendParam(13, (val2 >> 2) & 1);
            CanbusFactory.sendParam(11, (val2 >> 0) & 1);
            CanbusFactory.sendParam(21, val3 & 0xFF);
            // Only the low four bits are sent, giving 0 to 15.
            CanbusFactory.sendParam(56, val4 & 0xF);
        }
    }

    @Override
    public void register(IModuleCallback buffer, int key, int mask) {
        // Only keys 0 to 96 get a reply; any other key sends nothing.
        if (key >= 0 && key < 97) {
            ModuleCallbackList.update(buffer, key, DataCanbus.DATA[key]);
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onInit() {
        settings.pending = null;
        settings.mode = 0;
        settings.enabled = 1;
        settings.visible = 0;
        settings.flags = 0;
        // Clears the counter so the first key frame after init can send a press.
        pressCount = 0;
    }

    /**
     * Counts the time since a press and re-enables presses if no release frame arrives.
     */
    public Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            AirflowController controller = AirflowController.this;
            // After a press pressCount is 1, so the fifth run makes it 6, which unschedules the
            // task and resets it to 0.
            controller.pressCount++;
            if (controller.pressCount > 5) {
                BusSender.unschedule(releaseTask);
                controller.pressCount = 0;
            }
        }
    };
}
