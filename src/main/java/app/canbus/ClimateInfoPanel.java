/*
 * Decodes a second set of adapter frames. parseFrame switches on the signed first byte and turns
 * each frame into key events, flag bits, rear radar levels, numeric and text parameters or a
 * display name, while cmd writes one value to the MCU. onInit registers
 * CommandPackets.repeatStartTask for ACC-on, and onRelease removes it along with the one-second
 * tick of repeatTask. Key frames share code and lastIndex, so a release reports the key stored by
 * the last matching press.
 */
package app.canbus;

import dev.ToolkitDev;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import module.main.HandlerMain;
import module.canbus.analysis.HandlerAnalysis;
import module.main.EventMain;

public class ClimateInfoPanel extends BaseModule {
    /**
     * Index into codeMap of the last matched key; it starts at 0 and is not reset after a release.
     */
    public int lastIndex;

    public int code = 0;
    public int defaultValue = 255;
    /**
     * Pairs of incoming key code and the key sent through CanbusKeys.sendKey; codes 50 and 51 are
     * also handled directly in parseFrame.
     */
    public int[][] codeMap = {
            {10, 29},
            {50, 31},
            {51, 30}
    };

    @Override
    public void onInit() {
        // Only lock state 2 changes the settings; startMode is set to 0 for every lock state.
        switch (CanBusState.lockState) {
            case 2:
                settings.packageNames = new String[]{"com.valdetra.canbus"};
                settings.enabled = 1;
                settings.autoStart = 0;
                settings.hideOnStart = 0;
                break;
        }
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        settings.startMode = 0;
    }

    @Override
    public void cmd(int id, int[] ints, float[] floats, String[] strings) {
        // Only id 1 does anything: it writes ints[0] as a single value.
        if (id == 1 && hasLength(ints, 1)) {
            ToolkitDev.writeMcu(227, 129, 1, ints[0]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (!inFrame(data, offset, 1)) {
            return;
        }
        // The switch uses the signed byte, so every case label here is below 128.
        switch (data[offset]) {
            case 2: {
                if (!inFrame(data, offset, 4)) break;
                int keyState = data[offset + 3] & 0xFF;
                code = data[offset + 2] & 0xFF;
                int index;
                // When the code is not found, index ends at codeMap.length; lastIndex is updated
                // only on a match.
                for (index = 0; index < codeMap.length; ++index) {

                    if (code != codeMap[index][0]) continue;
                    if (code != 0) lastIndex = index;
                    break;
                }
                // For codes 50 and 51, byte 3 is a repeat count rather than a key state: the key
                // is pressed count times and then released once, e.g. count 3 sends three presses
                // of key 31 and one release, and count 0 sends only the release.
                if (code == 50) {
                    for (int j = 0; j < (keyState & 0xFF); j++) {
                        CanbusKeys.sendKey(31, 0);
                    }
                    CanbusKeys.sendKey(31, 1);
                } else if (code == 51) {
                    for (int k = 0; k < (keyState & 0xFF); k++) {
                        CanbusKeys.sendKey(30, 0);
                    }
                    CanbusKeys.sendKey(30, 1);
                } else if (keyState == 1) {
                    if (index < codeMap.length) {
                        CanbusKeys.sendKey(codeMap[index][1], 0);
                    }
                } else if ((keyState == 0) && (index <= codeMap.length)) {
                    CanbusKeys.sendKey(codeMap[lastIndex][1], 1);
                }
                break;
            }
            case 4: {
                if (!inFrame(data, offset, 3)) break;
                int flags = data[offset + 2];
                // reverseFlag swaps which of bits 7 and 6 goes to parameter 1 and which to
                // parameter 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, flags >> 7 & 0x1);
                    CanbusFactory.sendParam(2, flags >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(1, flags >> 6 & 0x1);
                    CanbusFactory.sendParam(2, flags >> 7 & 0x1);
                }
                CanbusFactory.sendParam(3, flags >> 5 & 0x1);
                CanbusFactory.sendParam(4, flags >> 4 & 0x1);
                CanbusFactory.sendParam(5, flags >> 3 & 0x1);
                CanbusFactory.sendParam(0, flags >> 2 & 0x1);
                break;
            }
            case 28: {
                if (!inFrame(data, offset, 6)) break;
                // Rear levels from bytes 3 to 5 are mapped through this class's own toLevel.
                HandlerMain.radarRl(toLevel(data[offset + 3] & 255));
                HandlerMain.radarRml(toLevel(data[offset + 4] & 255));
                HandlerMain.radarRmr(toLevel(data[offset + 4] & 255));
                HandlerMain.radarRr(toLevel(data[offset + 5] & 255));
                break;
            }
            case 50: {
                if (!inFrame(data, offset, 10)) break;
                // Parameters 10, 11 and 13 take their high byte first, while parameter 12 takes
                // byte 7 as high and byte 6 as low; e.g. bytes 6 and 7 holding 0x34 and 0x12 give
                // 0x1234.
                int hi10 = data[offset + 2];
                int lo10 = data[offset + 3];
                int hi11 = data[offset + 4];
                int lo11 = data[offset + 5];
                int lo12 = data[offset + 6];
                int hi12 = data[offset + 7];
                int hi13 = data[offset + 8];
                int lo13 = data[offset + 9];
                CanbusFactory.sendParam(7, hi10 >> 7 & 0x1);
                CanbusFactory.sendParam(10, hi10 << 8 & 0xFF00 | lo10 & 0xFF);
                CanbusFactory.sendParam(11, hi11 << 8 & 0xFF00 | lo11 & 0xFF);
                CanbusFactory.sendParam(12, hi12 << 8 & 0xFF00 | lo12 & 0xFF);
                CanbusFactory.sendParam(13, lo13 & 0xFF | hi13 << 8 & 0xFF00);
                break;
            }
            case 32: {
                if (!inFrame(data, offset, 3)) break;
                // The low nibble of byte 2 is sent as an array, and bits 4 to 7 as single values.
                CanbusFactory.sendParam(12, new int[]{data[offset + 2] & 0xF});
                CanbusFactory.sendParam(13, data[offset + 2] >> 4 & 0x1);
                CanbusFactory.sendParam(14, data[offset + 2] >> 5 & 0x1);
                CanbusFactory.sendParam(15, data[offset + 2] >> 6 & 0x1);
                CanbusFactory.sendParam(16, data[offset + 2] >> 7 & 0x1);
                break;
            }
            case 37: {
                // 52 bytes are needed because six 8-byte strings run from byte 4 through byte 51;
                // they are decoded in the platform default charset.
                if (!inFrame(data, offset, 52)) break;
                CanbusFactory.sendStringParam(27, new String(data, offset + 4, 8));
                CanbusFactory.sendStringParam(28, new String(data, offset + 12, 8));
                CanbusFactory.sendStringParam(29, new String(data, offset + 20, 8));
                CanbusFactory.sendStringParam(30, new String(data, offset + 28, 8));
                CanbusFactory.sendStringParam(31, new String(data, offset + 36, 8));
                CanbusFactory.sendStringParam(32, new String(data, offset + 44, 8));
                CanbusFactory.sendParam(33, data[offset + 2] & 0xFF);
                break;
            }
            case 33: {
                if (!inFrame(data, offset, 7)) break;
                CanbusFactory.sendParam(16, data[offset + 2] & 0xFF);
                // Bytes 3 and 4 form a big-endian 16-bit value.
                CanbusFactory.sendParam(17, (data[offset + 3] << 8 & 0xFF00 | data[offset + 4] & 0xFF) & 0xFFFF);
                CanbusFactory.sendParam(18, data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(19, new int[]{data[offset + 6] >> 7 & 0x1});
                CanbusFactory.sendParam(20, data[offset + 6] >> 6 & 0x1);
                break;
            }
            case 34: {
                if (!inFrame(data, offset, 9)) break;
                CanbusFactory.sendParam(21, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(22, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(23, (data[offset + 4] << 8 & 0xFF00 | data[offset + 5] & 0xFF) & 0xFFFF);
                // Bytes 6 to 8 are passed through CanbusFactory.toBcd before sending.
                CanbusFactory.sendParam(24, CanbusFactory.toBcd(data[offset + 6] & 0xFF));
                CanbusFactory.sendParam(25, CanbusFactory.toBcd(data[offset + 7] & 0xFF));
                CanbusFactory.sendParam(26, CanbusFactory.toBcd(data[offset + 8] & 0xFF));
                break;
            }
            case 38: {
                if (!inFrame(data, offset, 51)) break;
                CanbusFactory.sendParam(34, data[offset + 2] & 0xFF);
                CanbusFactory.sendStringParam(35, new String(data, offset + 3, 16));
                CanbusFactory.sendStringParam(36, new String(data, offset + 19, 16));
                CanbusFactory.sendStringParam(37, new String(data, offset + 35, 16));
                break;
            }
            case 113: {
                // Needs length of at least 3 and a frame holding length - 1 bytes. Bytes 4 to 6
                // are rewritten in the caller's array before the name is built from byte 2 onward,
                // length - 3 bytes long.
                if (length < 3 || !inFrame(data, offset, 7) || !inFrame(data, offset, length - 1)) break;
                data[offset + 4] = (byte) CanbusFactory.toBcd(data[offset + 4] & 0xFF);
                data[offset + 5] = (byte) CanbusFactory.toBcd(data[offset + 5] & 0xFF);
                data[offset + 6] = (byte) CanbusFactory.toBcd(data[offset + 6] & 0xFF);
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 3));
                break;
            }
            case 31: {
                if (!inFrame(data, offset, 7)) break;

                CanbusFactory.sendParam(7, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(8, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(9, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(10, data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(11, data[offset + 6] & 0xFF);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        // Removes the ACC-on registration made in onInit and the one-second tick of
        // CommandPackets.repeatTask.
        HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback buffer, int id, int mask) {
        // Ids 0 to 22 are answered from CanBusState.slotValues; other ids are ignored.
        if (id >= 0 && id < 23) {
            ModuleCallbackList.update(buffer, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Maps raw 1, 2, 3 and 4 to 9, 6, 3 and 0; any other value gives 15.
     */
    public final int toLevel(int raw) {
        byte level;
        switch(raw) {
            case 1:
                level = 9;
                break;
            case 2:
                level = 6;
                break;
            case 3:
                level = 3;
                break;
            case 4:
                level = 0;
                break;
            default:
                level = 15;
        }

        return level;
    }

    /**
     * True when count bytes starting at offset lie inside data; the subtraction form avoids the
     * int overflow that offset + count could cause, and a null array gives false.
     */
    private static boolean inFrame(byte[] data, int offset, int count) {
        return data != null && offset >= 0 && count >= 0 && offset <= data.length - count;
    }
}
