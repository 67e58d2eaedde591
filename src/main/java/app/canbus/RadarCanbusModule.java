/*
 * Translates CAN frames, keyed on the byte at offset, into parameter updates, key events and a
 * light-state dispatch. Frame 33 unpacks climate bits, a three-flag value and two temperatures
 * that a system property may swap. Frame 32 turns a button code and state into key presses through
 * modeTable, with codes 32, 33 and 39 handled separately. Frame 125 forwards light bits. onInit
 * and onRelease attach and detach the shared repeat tasks from CommandPackets, and the settings
 * show only the air screen.
 */
package app.canbus;

import android.os.SystemProperties;

import appcontext.EventBus;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;

public class RadarCanbusModule extends BaseModule {

    /**
     * Rows map a button code from byte offset+2 of frame 32 to a key code. Rows for codes 32, 33
     * and 39 still update modeIndex during the lookup, but those codes leave the frame before any
     * table key is sent.
     */
    public int[][] modeTable = {
        { 1,  7},
        { 2,  8},
        { 3,  4},
        { 4,  3},
        { 5, 29},
        { 6, 65},
        { 7,  2},
        { 8, 13},
        {18,  0},
        {19, 32},
        {20, 33},
        {21, 12},
        {22, 64},
        {23, 54},
        {24, 78},
        {25, 55},
        {32,  7},
        {33,  8},
        {34, 25},
        {35,  9},
        {36, 18},
        {37, 24},
        {38,  5},
        {39, 18},
        {40,  1}
    };

    public int mode = 0;

    /**
     * Row remembered from the last matching lookup, so that a state-0 frame can release the key
     * that was pressed; reset to 255 after a release.
     */
    public int modeIndex;

    @Override
    public void onInit() {
        EventBus.notifier.addListener(CommandPackets.repeatStartTask, 1);
        settings.packageNames = null;
        settings.showCarInfo = 0;
        settings.showAir = 1;
        settings.showDoor = 0;
        settings.showRadar = 0;
        settings.showLight = 0;
        settings.showTire = 0;
    }

    @Override
    public void onRelease() {
        EventBus.notifier.removeListener(CommandPackets.repeatStartTask);
        CanbusKeys.stopRepeating(CommandPackets.repeatTask);
    }

    /**
     * Every outgoing value type is ignored.
     */
    @Override
    public void sendValues(int type, int[] intArray, float[] floatArray, String[] stringArray) {
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        packet:
        switch (frame[offset]) {
        case 33:
            int bbm, bbl;
            bbm = frame[offset + 2];

            // Bits of byte offset+2 become parameters; bits 4 and 5 form a two-bit value from 0 to
            // 3 for parameter 12.
            CanbusFactory.sendParam(11, new int[]{bbm >> 6 & 0x01});
            CanbusFactory.sendParam(12, bbm >> 4 & 0x03);
            CanbusFactory.sendParam(13, (bbm >> 3) & 0x01);
            CanbusFactory.sendParam(65, (bbm >> 0) & 0x01);
            CanbusFactory.sendParam(16, bbm >> 1 & 0x01);

            // Byte offset+3 maps to flags e0, e1 and e2; values outside 1 to 5 send all three as
            // 0.
            int type4 = frame[offset + 3] & 0xFF;
            int e0 = 0, e1 = 0, e2 = 0;
            switch (type4) {
            case 1:
                e0 = 0;
                e1 = 1;
                e2 = 0;
                break;
            case 2:
                e0 = 0;
                e1 = 1;
                e2 = 1;
                break;
            case 3:
                e0 = 0;
                e1 = 0;
                e2 = 1;
                break;
            case 4:
                e0 = 1;
                e1 = 0;
                e2 = 1;
                break;
            case 5:
                e0 = 1;
                e1 = 0;
                e2 = 0;
                break;
            }
            CanbusFactory.sendParam(18, e0);
            CanbusFactory.sendParam(19, e1);
            CanbusFactory.sendParam(20, e2);

            CanbusFactory.sendParam(21, frame[offset + 4] >> 0 & 0xFF);

            int a1 = (frame[offset + 5] & 255);
            int b1 = (frame[offset + 6] & 255);

            // Left and right temperatures swapped by system property
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                a1 = (frame[offset + 6] & 255);
                b1 = (frame[offset + 5] & 255);
            }

            // A raw 0 becomes -2 and a raw 30 becomes -3; any other value is sent as is, e.g. 20
            // goes out as 20. Parameter 28 uses the same mapping.
            if (a1 == 0) {
                CanbusFactory.sendParam(27, -2);
            } else if (a1 == 30) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, a1);
            }

            if (b1 == 0) {
                CanbusFactory.sendParam(28, -2);
            } else if (b1 == 30) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, b1);
            }

            break;

        case 32:
            // The button code is at offset+2, and offset+3 holds either the press state or a step
            // count.
            int type0 = frame[offset + 2];
            int type1 = frame[offset + 3];
            mode = type0 & 255;
            int i = 0;
            for (i = 0; i < modeTable.length; i++) {
                if (mode == modeTable[i][0]) {
                    if (mode != 0) {
                        modeIndex = i;
                    }
                    break;
                }
            }
            switch (mode) {
            case 32:
                // For codes 32 and 33, offset+3 is a step count: each step is one press, followed
                // by one release, so a count of 3 sends three presses and a count of 0 still sends
                // the release. modeIndex is left as set by the lookup.
                for (int j = 0; j < (type1 & 255); j++) {
                    CanbusKeys.sendKey(7, 0);
                }
                CanbusKeys.sendKey(7, 1);
                break packet;

            case 33:
                for (int j = 0; j < (type1 & 255); j++) {
                    CanbusKeys.sendKey(8, 0);
                }
                CanbusKeys.sendKey(8, 1);
                break packet;

            // With state 1, a fixed package is launched only if it is not already the top package.
            case 39:
                a1 = (type1 & 255);
                if (a1 == 1) {
                    if (!AppLauncher.isTopPackage("com.valdetra.carlink")) {
                        AppLauncher.launchPackage("com.valdetra.carlink");
                    }
                }
                break packet;
            }

            // Other codes send a press of the matched row on state 1, and on state 0 a release of
            // the remembered row, which is then cleared to 255.
            a1 = (type1 & 255);
            if (a1 == 1) {
                if (i < modeTable.length) {
                    CanbusKeys.sendKey(modeTable[i][1], 0);
                }
            } else if (a1 == 0) {
                if (modeIndex < modeTable.length && modeIndex != 255) {
                    CanbusKeys.sendKey(modeTable[modeIndex][1], 1);
                }
                modeIndex = 255;
            }

            break;

        case 125:
            // Sub-type 1 passes bits 3 and 4 of offset+3 to applyLightStates and dispatches the
            // whole byte as 1049 with tag 11 to the widget slots; other sub-types are dropped.
            bbl = (frame[offset + 2] & 255);

            switch (bbl) {
                case 1:
                    CommandPackets.applyLightStates((frame[offset + 3] >> 3) & 0x01, (frame[offset + 3] >> 4) & 0x01, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, frame[offset + 3] & 0xFF}, null, null);
                    break;

                default:
                    break;
            }
            break packet;
        }
    }

    @Override
    public ModuleData queryState(int type, int[] intArray, float[] floatArray, String[] stringArray) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int mask) {
        // Only slot indexes 0 to 97 get their stored values sent back.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }

}
