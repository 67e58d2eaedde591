/*
 * Turns three kinds of incoming frames into actions: 0x11 key frames become press and release
 * events on ControlHub.CanbusKeys through codeTable, 0x31 status frames become many sendParam
 * updates, and 0xF0 frames set the display name. Key handling shares state across frames: a press
 * stores the matched table row in lastMatchIndex, and the next release frame sends the release for
 * that stored row and then clears it to 0xFF. cmd turns a uri into a level sent by sendLevel,
 * which writes two MCU frames per call. onInit writes one fixed MCU frame when the module starts.
 */
package app.canbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import app.canbus2.ControlHub;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import module.canbus.DataCanbus;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

public class ClimateFrameHandler3 extends BaseModule {

    /**
     * Holds the unsigned key code of the latest 0x11 frame.
     */
    public int currentCode = 0x00;
    /**
     * Row index into codeTable of the last matched key press; 0xFF (255) is past the end of the
     * table and means no press is pending.
     */
    public int lastMatchIndex = 0xFF;
    // Incoming key code -> key sent to ControlHub.canbusKeys
    public int[][] codeTable = new int[][]{
            {1, 0x07},
            {2, 0x08},
            {4, 0x0D},
            {5, 0x12},
            {8, 0x04},
            {9, 0x03},
            {11, 0x02},
            {13, 0x22},
            {14, 0x23},
            {15, 0x1D},
            {22, 0x20},
            {23, 0x21}
    };

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.enabled = 0;
        this.settings.visible = 1;
        this.settings.keepAlive = 1;
        this.settings.sourceMode = 0;
        ToolkitDev.writeMcu(227, 2, 0x24, 0x14, 0x03);
    }

    @Override
    public void cmd(int uri, int[] ints, float[] flts, String[] strs) {
        // Each listed uri is passed through unchanged as the level; uri 11, 26 to 31, values above
        // 34 and negatives fall through and send nothing.
        switch (uri) {
            case 0:
                sendLevel(0);
                break;
            case 1:
                sendLevel(1);
                break;
            case 2:
                sendLevel(2);
                break;
            case 3:
                sendLevel(3);
                break;
            case 4:
                sendLevel(4);
                break;
            case 5:
                sendLevel(5);
                break;
            case 6:
                sendLevel(6);
                break;
            case 7:
                sendLevel(7);
                break;
            case 8:
                sendLevel(8);
                break;
            case 9:
                sendLevel(9);
                break;
            case 10:
                sendLevel(10);
                break;
            case 12:
                sendLevel(12);
                break;
            case 13:
                sendLevel(13);
                break;
            case 14:
                sendLevel(14);
                break;
            case 15:
                sendLevel(15);
                break;
            case 16:
                sendLevel(16);
                break;
            case 17:
                sendLevel(17);
                break;
            case 18:
                sendLevel(18);
                break;
            case 19:
                sendLevel(19);
                break;
            case 20:
                sendLevel(20);
                break;
            case 21:
                sendLevel(21);
                break;
            case 22:
                sendLevel(22);
                break;
            case 23:
                sendLevel(23);
                break;
            case 24:
                sendLevel(24);
                break;
            case 25:
                sendLevel(25);
                break;
            case 32:
                sendLevel(32);
                break;
            case 33:
                sendLevel(33);
                break;
            case 34:
                sendLevel(34);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] callback, int pos, int len) {
        // 0xF0 has to be compared as (byte) 0xf0 (-16) because the opcode byte is signed.
        switch (callback[pos + 1]) {
            case 0x11:
                // In a key frame the code is at pos+4 and the state at pos+5; pos+2 and pos+3 are
                // not read.
                int keyCode = (int) callback[pos + 4];
                int state = (int) callback[pos + 5];
                this.currentCode = (keyCode & 0xFF);
                int i = 0;
                // Linear search: after the loop, i is the matching row, or codeTable.length when
                // the code is not in the table.
                while (i < this.codeTable.length) {
                    if (this.currentCode == this.codeTable[i][0]) {
                        if (this.currentCode != 0x00) {
                            this.lastMatchIndex = i;
                        }
                        break;
                    }
                    i++;
                }
                // State 0 releases the stored key, whatever code the release frame carries.
                // Example: press code 4 with state 1 matches row 2 and sends key 0x0D with 0; a
                // later frame with state 0 sends 0x0D with 1 and resets lastMatchIndex.
                if (state == 0) {
                    // Key released: 0xFF marks that no key is pending
                    if (lastMatchIndex < codeTable.length && lastMatchIndex != 0xFF) {
                        ControlHub.CanbusKeys.sendKey(codeTable[lastMatchIndex][1], 1);
                    }
                    lastMatchIndex = 0xFF;
                }else{
                    // A press with an unknown code sends nothing and leaves any earlier
                    // lastMatchIndex in place.
                    if (i < codeTable.length) {
                        ControlHub.CanbusKeys.sendKey(codeTable[i][1], 0);
                    }
                }
                return;
            case 0x31:
                byte b = callback[pos + 2];
                CanbusUtil.sendParam(10, (b >> 6) & 1);
                CanbusUtil.sendParam(37, (b >> 2) & 1);
                b = callback[pos + 3];
                CanbusUtil.sendParam(53, (b >> 6) & 1);
                CanbusUtil.sendParam(12, (b >> 4) & 1);
                CanbusUtil.sendParam(13, (b >> 3) & 1);
                CanbusUtil.sendParam(14, (b >> 2) & 1);
                CanbusUtil.sendParam(17, (b >> 1) & 1);
                CanbusUtil.sendParam(11, (b >> 0) & 1);
                b = callback[pos + 4];
                CanbusUtil.sendParam(16, (b >> 5) & 1);
                CanbusUtil.sendParam(65, (b >> 4) & 1);
                // Two-bit fields, each 0 to 3.
                CanbusUtil.sendParam(30, (b >> 2) & 3);
                CanbusUtil.sendParam(29, b & 3);
                b = callback[pos + 5];
                CanbusUtil.sendParam(32, (b >> 2) & 3);
                CanbusUtil.sendParam(31, b & 3);
                // The raw byte is shifted up by one, so 0 is sent to param 77 as 1.
                int number = (callback[pos + 6] & 0xff) + 1;
                CanbusUtil.sendParam(77, number);
                int sec = 0, forth = 0, thrid = 0;
                // The level sets three flags: 1 sets param 19; 2 sets 19 and 20; 3 sets 20; 4 sets
                // 18 and 20; any other value clears all three.
                switch (number){
                    case 1:
                        thrid = 1;
                        break;
                    case 2:
                        thrid = 1;
                        forth = 1;
                        break;
                    case 3:
                        forth = 1;
                        break;
                    case 4:
                        sec = 1;
                        forth = 1;
                        break;
                }
                CanbusUtil.sendParam(18, sec);
                CanbusUtil.sendParam(19, thrid);
                CanbusUtil.sendParam(20, forth);

                number = callback[pos + 7] & 0xff;
                // Values above 7 are capped, so 12 is sent as 7.
                if (number < 0) number = 0;
                else if (number > 7) number = 7;
                CanbusUtil.sendParam(21, number);

                byte b1 = callback[pos + 8];
                byte b2 = callback[pos + 9];
                //设置温度单位与实际传出温度相反
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    b1 = callback[pos + 9];
                    b2 = callback[pos + 8];
                }

                // Bit 2 of the first data byte selects which special values apply
                if ((callback[pos + 2] & 4) != 0) {
                    // A raw 0 becomes -1. With bit 2 set, 119 becomes -2 and -85 (0xAB) becomes
                    // -3; with it clear, 30 becomes -2 and 60 becomes -3. Any other byte is sent
                    // unsigned, so 0xAB with bit 2 clear is sent as 171.
                    if (b1 == 0) {
                        CanbusUtil.sendParam(27, -1);
                    } else if (b1 == 119) {
                        CanbusUtil.sendParam(27, -2);
                    } else if (b1 == -85) {
                        CanbusUtil.sendParam(27, -3);
                    } else {
                        CanbusUtil.sendParam(27, (b1 & 0xff));
                    }
                } else if (b1 == 0) {
                    CanbusUtil.sendParam(27, -1);
                } else if (b1 == 30) {
                    CanbusUtil.sendParam(27, -2);
                } else if (b1 == 60) {
                    CanbusUtil.sendParam(27, -3);
                } else {
                    CanbusUtil.sendParam(27, (b1 & 0xff));
                }

                // The second value uses the same mapping, keyed by the same bit 2 of pos+2.
                if ((callback[pos + 2] & 4) != 0) {
                    if (b2 == 0) {
                        CanbusUtil.sendParam(28, -1);
                    } else if (b2 == 119) {
                        CanbusUtil.sendParam(28, -2);
                    } else if (b2 == -85) {
                        CanbusUtil.sendParam(28, -3);
                    } else {
                        CanbusUtil.sendParam(28, (b2 & 0xff));
                    }
                } else if (b2 == 0) {
                    CanbusUtil.sendParam(28, -1);
                } else if (b2 == 30) {
                    CanbusUtil.sendParam(28, -2);
                } else if (b2 == 60) {
                    CanbusUtil.sendParam(28, -3);
                } else {
                    CanbusUtil.sendParam(28, (b2 & 0xff));
                }

                // Sent as the unsigned byte, 0 to 255, with no cap.
                number = callback[pos + 10] & 0xff;
                CanbusUtil.sendParam(87, number);

                number = callback[pos + 11] & 0xff;
                if (number < 0) number = 0;
                else if (number > 7) number = 7;
                CanbusUtil.sendParam(25, number);

                // The byte at pos+12 goes through the same special-value mapping into param 40.
                b = callback[pos + 12];
                if ((callback[pos + 2] & 4) != 0) {
                    if (b == 0) {
                        CanbusUtil.sendParam(40, -1);
                    } else if (b == 119) {
                        CanbusUtil.sendParam(40, -2);
                    } else if (b == -85) {
                        CanbusUtil.sendParam(40, -3);
                    } else {
                        CanbusUtil.sendParam(40, (b & 0xff));
                    }
                } else if (b == 0) {
                    CanbusUtil.sendParam(40, -1);
                } else if (b == 30) {
                    CanbusUtil.sendParam(40, -2);
                } else if (b == 60) {
                    CanbusUtil.sendParam(40, -3);
                } else {
                    CanbusUtil.sendParam(40, (b & 0xff));
                }

                if (DataCanbus.isAnalysisByServer()) {
                    int raw = callback[(pos + 13)] & 0xff;
                    // Both branches equal 600 + 5 * raw: raw 80 gives 1000, raw 0 gives 600, and
                    // raw 255 gives 1875.
                    int j = raw >= 80 ? 1000 + raw * 5 - 400 : 1000 - (400 - raw * 5);
                    // Only values above 600 are passed on, so a raw 0 never reaches tempOut.
                    if (j > 600) HandlerMain.tempOut(j);
                }
                return;
            case (byte) 0xf0:
                // The text spans pos+2 to pos+len-1, so len counts the two header bytes; the bytes
                // are decoded with the platform default charset.
                CanbusUtil.setDisplayName(new String(callback, pos + 2, len - 2));
                return;
            default:
                return;
        }
    }

    public final void sendLevel(int level) {
        // Each call writes the level frame and then the same frame with 0, in that order.
        ToolkitDev.writeMcu(227, 0x02, 0x3c, (byte) level, 0x00);
        ToolkitDev.writeMcu(227, 0x02, 0x3c, 0x00, 0x00);
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Replies only for codes 0 to 97.
        if (updateCode >= 0 && updateCode < 98) {
            // The check keeps DATA indexed only at codes 0 to 97; other codes get no reply.
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int deviceType, int[] ints, float[] flts, String[] strs) {
        // Always returns null.
        return null;
    }
}
