/*
 * Decodes CAN frames by their signed first byte: -16 (0xF0) sets the display name, 1 turns codes
 * into key states through KeyCanKeyTable, and 2 unpacks climate bits, two temperature-style bytes
 * and an outside value. Decoded values go to CanbusFactory.sendParam and HandlerMain.tempOut.
 * refreshTask pushes display info through CanbusState. onInit queues it once and re-runs it on
 * every radio frequency or band notification, and onRelease removes it from the same three places.
 * Outgoing commands are ignored, and get always returns null.
 */
package app.canbus;

import android.os.SystemProperties;

import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import util.ModuleCallbackList;
import module.radio.EventRadio;

public class ClimateHandler11 extends BaseModule {
    /**
     * Column 0 is a code read from byte offset+2 of a type-1 frame, and column 1 is the key value
     * passed to BusSender.setKeyState; the search takes the first matching row.
     */
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {19, 12}, {20, 18}, {21, 26}};
    /**
     * Row index held from a matched code until an action-0 frame reports it; 255 means no row is
     * held.
     */
    public int activeIndex = 255;
    /**
     * Unsigned code from the most recent type-1 frame.
     */
    public int CanKey;
    public int lastValue = 255;
    /**
     * A single shared instance, because onRelease removes it from the queue and both notifiers by
     * reference, which requires the same object that onInit added.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.sendDisplayInfo();
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.mode = 0;
        settings.pauseMode = 1;
        settings.resumeMode = 1;
        settings.quietMode = 0;
        CanbusFactory.addToQueueJ(refreshTask);
        EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(refreshTask, 1);
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(refreshTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Restricts updateCode to 0..97 so it can index slotValues directly.
        if (updateCode >= 0 && updateCode < 98) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
        // Returns null for every request.
        return null;
    }

    /**
     * Every command is ignored, whatever its flags or arguments.
     */
    @Override
    public void cmd(int flags, int[] ints, float[] floats, String[] strings) {

    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // cmdType is the signed first byte, so -16 corresponds to the unsigned byte 0xF0. Any type
        // other than -16, 1 or 2 falls through and does nothing.
        int cmdType = data[offset];
        int keyAction;
        int modeIdx;
        if (cmdType != -16) {
            if (cmdType != 1) {
                if (cmdType == 2) {
                    int byte1 = data[offset + 2];
                    int byte2 = data[offset + 3];
                    int tempHigh = data[offset + 4];
                    int tempLow = data[offset + 5];
                    // Bits 7 down to 0 of byte offset+2 map to params 10, 11, 52, 13, 65, 16, 14
                    // and 12.
                    CanbusFactory.sendParam(10, byte1 >> 7 & 1);
                    CanbusFactory.sendParam(11, byte1 >> 6 & 1);
                    CanbusFactory.sendParam(52, byte1 >> 5 & 1);
                    CanbusFactory.sendParam(13, byte1 >> 4 & 1);
                    CanbusFactory.sendParam(65, byte1 >> 3 & 1);
                    CanbusFactory.sendParam(16, byte1 >> 2 & 1);
                    CanbusFactory.sendParam(14, byte1 >> 1 & 1);
                    CanbusFactory.sendParam(12, byte1 & 1);
                    // Bits 7 to 4 of byte offset+3 map to params 55, 18, 19 and 20, and its low
                    // nibble goes to param 21.
                    CanbusFactory.sendParam(55, byte2 >> 7 & 1);
                    CanbusFactory.sendParam(18, byte2 >> 6 & 1);
                    CanbusFactory.sendParam(19, byte2 >> 5 & 1);
                    CanbusFactory.sendParam(20, byte2 >> 4 & 1);
                    CanbusFactory.sendParam(21, byte2 & 0xF);
                    // The persist.fyt.reversetemp property swaps which byte feeds param 27 and
                    // which feeds param 28.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        tempHigh = data[offset + 5];
                        tempLow = data[offset + 4];
                    }
                    int tempHighValue = tempHigh & 255;
                    // The bytes are still signed here, so -1 is 0xFF. A value of 0 is sent as -2,
                    // 0xFF as -3 and anything else as its unsigned value.
                    if (tempHigh == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (tempHigh == -1) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, tempHighValue);
                    }
                    int tempLowValue = tempLow & 255;
                    if (tempLow == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (tempLow == -1) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, tempLowValue);
                    }
                    // Both variables are reused here: byte offset+6 holds a 7-bit magnitude and a
                    // direction bit. For example, 0x85 gives 1000 - 50 = 950 and 0x05 gives 1050,
                    // so the range is 730 to 1270.
                    tempLow = data[offset + 6];
                    tempHigh = tempLow & 127;
                    // bit 7 selects whether the offset is subtracted from or added to 1000
                    if ((tempLow & 128) != 0) {
                        tempHigh = 1000 - (tempHigh * 10);
                    } else {
                        tempHigh = 1000 + (tempHigh * 10);
                    }
                    HandlerMain.tempOut(tempHigh);
                }
            } else {
                // Key frame: byte offset+2 is the code and byte offset+3 the action. When nothing
                // matches, modeIdx2 ends at the table length (8), and the bound check then skips
                // the send.
                int byte1 = data[offset + 2];
                int byte2 = data[offset + 3];
                this.CanKey = byte1 & 255;
                int modeIdx2 = 0;
                // find the table entry for the reported key code
                for (int i = 0; i < this.KeyCanKeyTable.length; i++) {
                    int entry = this.KeyCanKeyTable[i][0];
                    int code = this.CanKey;
                    if (code != entry) {
                        modeIdx2 = i + 1;
                    } else {
                        if (code != 0) {
                            this.activeIndex = i;
                        }
                        modeIdx2 = i;
                        break;
                    }
                }
                keyAction = byte2 & 255;

                if (keyAction == 1) {
                    modeIdx = modeIdx2;
                    if (modeIdx < this.KeyCanKeyTable.length) {
                        BusSender.setKeyState(this.KeyCanKeyTable[modeIdx][1], 0);
                    }
                } else {
                    modeIdx = modeIdx2;
                    // Action 0 reports the held row with state 1 and clears it to 255. Any action
                    // other than 0 or 1 leaves the state unchanged.
                    if (keyAction == 0) {
                        keyAction = this.activeIndex;
                        if (keyAction < this.KeyCanKeyTable.length && keyAction != 255) {
                            BusSender.setKeyState(this.KeyCanKeyTable[keyAction][1], 1);
                        }
                        this.activeIndex = 255;
                    }
                }
            }
        } else {
            // Uses the bytes from offset+2 to the end of the frame, decoded with the default
            // charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
        }
    }
}
