/*
 * Decodes bus frames, dispatched on msg[from], into key events and numbered parameters passed to
 * CanbusFactory. It also turns cmd calls into MCU writes. Steering-key frames use codeTable, and
 * selectedIndex pairs each release with the earlier press. Key frames of type 0x11 use
 * orientationTable and send the press and release together. onInit registers
 * CanbusState.repeatStartTask with the ACC-on event, and onRelease removes it and removes
 * CanbusState.repeatTask through HandlerAnalysis.remove1STick.
 */
package app.canbus;
import module.canbus.analysis.HandlerAnalysis;

import android.os.SystemProperties;

import app.App;
import module.main.EventMain;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class CanbusFeatureHandler extends BaseModule {
    /**
     * Starts at 0xFF, so a release arriving before any press sends nothing.
     */
    public int selectedIndex = 0xFF;
    public int lastIndex;
    public int commandType = 0;
    /**
     * Each row maps a bus command code (column 0) to a key code (column 1); the first matching row
     * in table order is used.
     */
    public int [][] codeTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
            {0x07, 2},
            {0x08, 13},
            {0x09, 18},
            {0x0a, 26},
            {0x13, 3},
            {0x14, 4},
            {0x15, 6},
            {0x16, 29},
            {0x81, 7},
            {0x82, 8},
            {0x83, 4},
            {0x84, 3},
            {0x85, 67},
            {0x86, 68},
            {0x87, 0},
            {0x88, 2},
    };
    public int seatValue = 0;
    /**
     * Same layout as codeTable, used for type 0x11 frames; rows whose codes are 7, 16 or 17 never
     * match, because those codes are filtered out before the lookup.
     */
    public int [][] orientationTable = {
            {0x01, 0},
            {0x02, 7},
            {0x03, 8},
            {0x04, 75},
            {0x05, 74},
            {0x06, 2},
            {0x07, 22},
            {0x08, 3},
            {0x09, 4},
            {0x10, 3},
            {0x11, 4},
            {0x12, 64},
    };


    @Override
    public void onInit() {

        // Pairs with the removeNotify in onRelease; without that, the task would stay attached to
        // the ACC-on event after release.
        EventMain.NE_ACC_ON.addNotify(CanbusState.repeatStartTask, 1);
        ModuleConfig settings = this.settings;
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.autoStart = 0;
        settings.keepAlive = 0;
        settings.requiresCanbus = 1;
        settings.silent = 1;
        settings.priority = 0;
        settings.mode = 1;
        settings.level = 0;
        settings.order = 0;
    }

    @Override
    public void cmd(int id, int[] ivs, float[] fvs, String[] svs) {
        // Ids 0, 1, 3, 4 and 5 each send a two-value MCU write with a different sub-command byte
        // built from ivs[0] and ivs[1]; id 2 and any other id do nothing. ivs needs at least two
        // entries for handled ids.
        switch (id) {
            case 0:
                ToolkitDev.writeMcu(0xe3, 0x71, 2, ivs[0], ivs[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xe3, 0x74, 2, ivs[0], ivs[1]);
                break;

            case 3:
                ToolkitDev.writeMcu(0xe3, 0x8a, 2, ivs[0], ivs[1]);
                break;

            case 4:
                ToolkitDev.writeMcu(0xe3, 0x84, 2, ivs[0], ivs[1]);
                break;
            case 5:
                ToolkitDev.writeMcu(0xe3, 0x8b, 2, ivs[0], ivs[1]);
                break;
        }
    }

    @Override
    public ModuleObject get(int id, int[] ivs, float[] fvs, String[] svs) {
        return null;
    }

    @Override
    public void parseFrame(byte[] msg, int from, int len) {

        switch (msg[from]) {
            case 0x20: {
                byte b2 = msg[from + 2];
                byte b3 = msg[from + 3];
                commandType = b2 & 0xFF;
                int i = 0;
                // i ends at codeTable.length when nothing matches, so the press below is skipped.
                for (i = 0; i < codeTable.length; i++) {
                    if (commandType != codeTable[i][0]) {
                        continue;
                    }
                    if (commandType != 0) {
                        selectedIndex = i;
                    }
                    break;
                }
                // b3 == 1 presses the matched key. b3 == 0 releases the stored row and clears it.
                // Other b3 values change nothing except selectedIndex. For example, command 0x14
                // then release sends sendKey(4, 0) and then sendKey(4, 1).
                if ((b3 & 0xFF) == 1) {
                    if (i < codeTable.length) {
                        BusSender.sendKey(this.codeTable[i][1], 0);
                    }
                } else if ((b3 & 0xFF) == 0) {
                    if (selectedIndex < codeTable.length && selectedIndex != 0xFF) {
                        BusSender.sendKey(this.codeTable[selectedIndex][1], 1);
                    }
                    selectedIndex = 0xFF;
                }
                break;
            }
            case 0x31: {
                int k = msg[from + 2] & 0xFF;
                int d = msg[from + 3] & 0xFF;
                int video = msg[from + 4] & 0xFF;
                // Only byte 5 is forwarded, as parameter 124.
                CanbusFactory.sendParam(124, msg[from + 5] & 0xFF);
            }
            break;
            case 0x30: {
                // Decodes the bytes after the two-byte header, len minus 2 of them, with the
                // platform default charset.
                CanbusFactory.sendText(new String(msg, from + 2, len - 2));
                break;
            }
            case 0x6a: {


                CanbusFactory.sendParams(125, new int[]{msg[from + 2] >> 0 & 0x01});
                CanbusFactory.sendParam(126, msg[from + 2] >> 1 & 0x01);

                break;
            }
            case 0x28:
            {
                int t_l = msg[from + 4];
                int t_r = msg[from + 5];


                // Shifting a sign-extended byte and then masking with 0x01 still yields the
                // correct bit, so negative bytes need no 0xFF mask here.
                CanbusFactory.sendParam(10, msg[from + 2] >> 7 & 0x01);
                CanbusFactory.sendParam(11, msg[from + 2] >> 6 & 0x01);
                CanbusFactory.sendParam(12, msg[from + 2] >> 5 & 0x01);
                CanbusFactory.sendParam(13, msg[from + 2] >> 4 & 0x01);
                CanbusFactory.sendParam(14, msg[from + 2] >> 2 & 0x01);
                CanbusFactory.sendParam(15, msg[from + 2] >> 1 & 0x01);
                CanbusFactory.sendParam(38, msg[from + 2] >> 0 & 0x01);

                CanbusFactory.sendParam(18, msg[from + 3] >> 7 & 0x01);
                CanbusFactory.sendParam(19, msg[from + 3] >> 6 & 0x01);
                CanbusFactory.sendParams(20, new int[]{msg[from + 3] >> 5 & 0x01});
                // Bits 5 to 7 of byte 3 are sent as one value from 0 to 7.
                CanbusFactory.sendParam(77, msg[from + 3] >> 5 & 0x07);

                CanbusFactory.sendParam(0x41, msg[from + 6] >> 7 & 0x01);
                CanbusFactory.sendParam(16, msg[from + 6] >> 6 & 0x01);
                CanbusFactory.sendParam(0x43, msg[from + 6] >> 2 & 0x01);
                CanbusFactory.sendParam(0x38, msg[from + 6] >> 1 & 0x01);

                CanbusFactory.sendParam(21, msg[from + 3] & 0x0F);

                // When this persisted property is true, the left and right temperature bytes are
                // swapped; the unswapped reads keep the byte sign.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    t_l = msg[from + 5] & 0xFF;
                    t_r = msg[from + 4] & 0xFF;
                }
                // Raw 0 is sent as -2 and 0x1F as -3; any other value is masked to 0 to 255, so
                // 0x24 becomes 36.
                if (t_l == 0x0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (t_l == 0x1F) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, t_l & 0xff);
                }

                if (t_r == 0x0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (t_r == 0x1F) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, t_r & 0xff);
                }
            }
            break;

            case 0x1C: {
                byte b1 = msg[from + 2];
                byte b2 = msg[from + 3];
                byte b3 = msg[from + 4];
                byte b4 = msg[from + 5];
                byte b5 = msg[from + 6];
                byte b6 = msg[from + 7];
                byte b7 = msg[from + 8];
                byte b8 = msg[from + 9];
                // The payload is forwarded only when the first data byte is 2 or 17; frames with
                // other values are dropped.
                if (b1 == 2 || b1 == 17) {
                    CanbusFactory.sendParam(107, b3 & 0xFF);
                    CanbusFactory.sendParam(108, b4 & 0xFF);
                    CanbusFactory.sendParam(109, b5 & 0xFF);
                    CanbusFactory.sendParam(110, b6 >> 0 & 0x01);
                    CanbusFactory.sendParam(111, b6 >> 1 & 0x01);
                    CanbusFactory.sendParam(123, b6 >> 2 & 0x01);
                    CanbusFactory.sendParam(114, b7 & 0xFF);
                    CanbusFactory.sendParam(115, b8 & 0xFF);
                }
                break;
            }

            case 0x12: {
                CanbusFactory.sendParam(117, msg[from + 2] & 0xFF);
                CanbusFactory.sendParam(118, msg[from + 3] & 0xFF);
                CanbusFactory.sendParam(119, msg[from + 4] & 0xFF);
                CanbusFactory.sendParam(120, msg[from + 5] & 0xFF);
                CanbusFactory.sendParam(121, msg[from + 6] & 0xFF);
                CanbusFactory.sendParam(122, msg[from + 7] & 0xFF);
                break;
            }

            case 0x11: {
                // Key presses are only handled outside portrait orientation.
                if (msg[from + 3] == 1 && App.getInstance().getResources().getConfiguration().orientation
                        != android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                    byte b1 = msg[from + 2];
                    if (b1 != 7 && b1 != 16 && b1 != 17) {
                        seatValue = b1 & 0xFF;
                        int i = 0;
                        // When no row matches, i ends at orientationTable.length and no key is
                        // sent.
                        for (i = 0; i < orientationTable.length; i++) {
                            if (seatValue != orientationTable[i][0]) {
                                continue;
                            }
                            if (seatValue != 0) {
                                lastIndex = i;
                            }
                            break;
                        }

                        if (i < orientationTable.length) {
                            // Press and release are sent back to back, so this path keeps no
                            // pending state.
                            BusSender.sendKey(this.orientationTable[i][1], 0);
                            BusSender.sendKey(this.orientationTable[i][1], 1);
                        }
                    }
                }
                break;
            }

            default:
                break;

        }
    }

    @Override
    public void onRelease() {
        // HandlerAnalysis.remove1STick takes CanbusState.repeatTask out after the ACC-on hook is
        // removed.
        EventMain.NE_ACC_ON.removeNotify(CanbusState.repeatStartTask);
        HandlerAnalysis.remove1STick(CanbusState.repeatTask);
    }

    @Override
    public void register(IModuleCallback out, int code, int mask) {
        // Only codes 0 to 126 read slotValues; other codes are ignored.
        if(code >= 0 && code < 0x7F) {
            ModuleCallbackList.update(out, code, CanBusState.slotValues[code]);
        }
    }
}
