/*
 * Decodes incoming CAN frames and turns them into key events, parameter updates, radar levels,
 * temperature values, a display name and an app-switch state, and it encodes outgoing commands for
 * the MCU. parseFrame dispatches on the frame's first byte; most branches unpack bit fields and
 * pass each one to CanbusFactory.sendParam under a fixed parameter id. Key handling shares state
 * across frames: a press records a table index in keyIndex or codeIndex, and a later release frame
 * uses that index. cmd writes MCU commands directly or through sendFrame, and register pushes the
 * current CanBusState slot value to a callback.
 */
package app.canbus;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemProperties;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.BusState;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.DataCanbus;
import module.main.HandlerMain;
import module.main.DataMain;
import dev.ToolkitDev;
import module.bt.DataBt;
import util.JumpPage;
import util.ModuleCallbackList;
import module.canbus.analysis.HandlerAnalysis;
import module.sound.DataSound;
import module.sound.HandlerSound;
import module.main.EventMain;

public class CarInfoHandler extends BaseModule {

    /**
     * Index into keyMap of the key last seen in a button frame; 255 means no key is held, and
     * every release frame puts it back to 255.
     */
    public int keyIndex = 255;
    /**
     * Raw code from the latest button frame whose first byte is 1, masked to 0..255.
     */
    public int code = 0;
    /**
     * Pairs of [bus code, key value]; parseFrame searches it linearly by the first column and
     * sends the second column to BusSender.sendKeyEvent.
     */
    public int[][] codeMap = {
        new int[]{ 0x01, 7},
        new int[]{ 0x02, 8},
        new int[]{ 0x03, 3},
        new int[]{ 0x04, 4},
        new int[]{ 0x05, 2},
        new int[]{ 0x06, 13},
        new int[]{ 0x07, 12},
        new int[]{ 0x10, 67},
        new int[]{ 0x11, 68},
        new int[]{ 0x14, 55},
        new int[]{ 0x15, 0},
    };

    /**
     * Index into codeMap of the code last seen in a button frame; 255 means no code is held.
     */
    public int codeIndex = 255;
    /**
     * Raw code from the latest key frame whose first byte is 2, masked to 0..255.
     */
    public int keyCode = 0;
    /**
     * Pairs of [bus code, key value] for key frames. Several bus codes share a key value, and the
     * entries set to -1 are passed to sendKeyEvent unchanged.
     */
    public int[][] keyMap  = new int[][]{
            new int[]{ 0x01,40},
            new int[]{ 0x02,41},
            new int[]{ 0x03,42},
            new int[]{ 0x04,43},
            new int[]{ 0x05,44},
            new int[]{ 0x06,45},
            new int[]{ 0x07,54},
            new int[]{ 0x08,58},
            new int[]{ 0x09, 0},
            new int[]{ 0x0a, 2},
            new int[]{ 0x0b,21},
            new int[]{ 0x0c,29},
            new int[]{ 0x0d,12},
            new int[]{ 0x0e, 3},
            new int[]{ 0x0f, 4},
            new int[]{ 0x10,29},
            new int[]{ 0x11, 6},
            new int[]{ 0x12,38},
            new int[]{ 0x13,11},
            new int[]{ 0x14, 1},
            new int[]{ 0x15,21},
            new int[]{ 0x16,56},
            new int[]{ 0x17,16},
            new int[]{ 0x18, 5},
            new int[]{ 0x19, 3},
            new int[]{ 0x1a, 4},
            new int[]{ 0x1b,18},
            new int[]{ 0x1c, 1},
            new int[]{ 0x1d, 5},
            new int[]{ 0x1e,-1},
            new int[]{ 0x1f,-1},
            new int[]{ 0x20,-1},
            new int[]{ 0x21,34},
            new int[]{ 0x22,35},
            new int[]{ 0x23,35},
            new int[]{ 0x24,34},
            new int[]{ 0x25,33},
            new int[]{ 0x26,32},
            new int[]{ 0x27, 5},
            new int[]{ 0x28,22},
            new int[]{ 0x29,53},
            new int[]{ 0x2a, 3},
            new int[]{ 0x2b, 4},
            new int[]{ 0x2c,-1},
            new int[]{ 0x2d,-1},
            new int[]{ 0x30, 7},
            new int[]{ 0x31, 8},
            new int[]{ 0x32,-1},
            new int[]{ 0x33,-1},
            new int[]{ 0x34,-1},
            new int[]{ 0x35,-1}
        };
    /**
     * Holds the last number string that CanbusFactory.sendStringParamTrue accepted. The next
     * decode passes it back so the factory can compare against it.
     */
    public String modelName;
    /**
     * App id that was current when the mode in the state helper was entered; it is restored when
     * protocol 0 arrives.
     */
    public int ylSavedSource;
    public int ylState = 0;
    /**
     * 1 while the mode started by protocols 1..4 is active. It stops a repeated activation from
     * overwriting ylSavedSource.
     */
    public int ylActive = 0;


    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.loadMode = 1;
        settings.showMode = 1;
        settings.hideFlag = 0;
        settings.layoutMode = 1;
        settings.muteFlag = 0;
        settings.orientationFlag = 1;
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            settings.orientationFlag = 0;
        }
        EventMain.NE_ACC_ON.addNotify(BusState.repeatStartTask, 1);
    }

    @Override
    public ModuleObject get(int type, int[] params, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 0: {
                ToolkitDev.writeMcu(0xe3, 0x8d, 2, ints[0], ints[1]);
            } break;
            case 1: {
                ToolkitDev.writeMcu(0xe3, 0x83, 2, ints[0], ints[1]);
            } break;
            case 2: {
                ToolkitDev.writeMcu(0xe3, 0x82, 2, ints[0], ints[1]);
            } break;
            case 3: {
                ToolkitDev.writeMcu(0xe3, 0x84, 1, ints[0]);
            } break;
            case 4: {
                ToolkitDev.writeMcu(0xe3, 0x91, 2, ints[0], ints[1]);
            } break;
            case 5: {
                if(!hasLength(ints, 1)) return;
                ToolkitDev.writeMcu(0xe3, 0x85, 1, ints[0]);
            } break;
            case 6: {
                // Passes the whole ints array as the payload. sendFrame keeps at most its first 10
                // values.
                sendFrame(134, (byte) 0xa, ints);
            } break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 1: {
                // Byte 2 is the button code and byte 3 its state: 1 sends the mapped key with
                // argument 0, and 0 sends the remembered key with argument 1.
                byte b = data[offset + 2];
                byte b2 = data[offset + 3];
                this.code = b & 255;
                int i = 0;
                int[][] iArr = this.codeMap;
                // After the search, i is the matching row, or iArr.length when nothing matches.
                // For example, code 0x06 stops at i = 5.
                while (i < iArr.length) {
                    if (this.code != iArr[i][0]) {
                        i++;
                        continue;
                    }
                    if (this.code != 0) {
                        this.codeIndex = i;
                    }
                    break;
                }
                int state = b2 & 255;
                if (state == 1) {
                    // An unmapped code leaves i equal to the table length, so no event is sent.
                    if (i < iArr.length) {
                        BusSender.sendKeyEvent(iArr[i][1], 0);
                    }
                } else if (state == 0) {
                    // The release uses the index saved at press time and not the release frame's
                    // own code. Example: press 0x06 sends (13, 0) and stores 5; the next state-0
                    // frame sends (13, 1) and resets the index to 255.
                    int i4 = this.codeIndex;
                    if (i4 < iArr.length && i4 != 255) {
                        BusSender.sendKeyEvent(iArr[i4][1], 1);
                    }
                    this.codeIndex = 255;
                }
            } break;
            case 2: {
                byte b3 = data[offset + 2];
                byte b4 = data[offset + 3];
                this.keyCode = b3 & 255;
                int i12 = 0;
                int[][] iArr3 = this.keyMap;
                while (i12 < iArr3.length) {
                    if (this.keyCode != iArr3[i12][0]) {
                        i12++;
                        continue;
                    }
                    if (this.keyCode != 0) {
                        this.keyIndex = i12;
                    }
                    break;
                }
                // Key codes 48..53 (0x30..0x35) and 45 (0x2d) skip the press/release table path.
                // Byte 3 is a repeat count for 48..51 and 52..53, and a state flag for 45.
                int i16 = this.keyCode;
                if (i16 != 45) {
                    switch (i16) {
                        case 48:
                        case 52:
                            // The count comes from byte 3. For example, key 0x30 with byte 3 = 3
                            // sends (7, 0) three times and then (7, 1) once. A count of 0 sends
                            // only the (7, 1).
                            for (int i19 = 0; i19 < (b4 & 255); i19++) {
                                BusSender.sendKeyEvent(7, 0);
                            }
                            BusSender.sendKeyEvent(7, 1);
                            break;
                        case 49:
                        case 53:
                            for (int i20 = 0; i20 < (b4 & 255); i20++) {
                                BusSender.sendKeyEvent(8, 0);
                            }
                            BusSender.sendKeyEvent(8, 1);
                            break;
                        case 50:
                            for (int i21 = 0; i21 < (b4 & 255); i21++) {
                                BusSender.sendKeyEvent(31, 0);
                            }
                            BusSender.sendKeyEvent(31, 1);
                            break;
                        case 51:
                            for (int i22 = 0; i22 < (b4 & 255); i22++) {
                                BusSender.sendKeyEvent(30, 0);
                            }
                            BusSender.sendKeyEvent(30, 1);
                            break;
                        default: {
                            int state = b4 & 255;
                            if (state == 1) {
                                if (i12 < iArr3.length) {
                                    BusSender.sendKeyEvent(iArr3[i12][1], 0);
                                }
                            } else if (state == 0) {
                                int i24 = this.keyIndex;
                                if (i24 < iArr3.length && i24 != 255) {
                                    BusSender.sendKeyEvent(iArr3[i24][1], 1);
                                }
                                this.keyIndex = 255;
                            }
                        } break;
                    }
                } else if ((b4 & 255) == 1) {
                    launchCarInfoActivity();
                }
            } break;
            case 4: {
                // Bits 7..2 of byte 3 become parameters. When CanBusState.reverseFlag is nonzero,
                // bits 7 and 6 swap targets: with b7 = 0x80, flag 0 gives param 1 = 1 and param 2
                // = 0, and any other flag gives param 1 = 0 and param 2 = 1.
                byte b7 = data[offset + 3];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(0x01, (b7 >> 7) & 0x01);
                    CanbusFactory.sendParam(0x02, (b7 >> 6) & 0x01);
                } else {
                    CanbusFactory.sendParam(0x01, (b7 >> 6) & 0x01);
                    CanbusFactory.sendParam(0x02, (b7 >> 7) & 0x01);
                }
                CanbusFactory.sendParam(0x03, (b7 >> 5) & 0x01);
                CanbusFactory.sendParam(0x04, (b7 >> 4) & 0x01);
                CanbusFactory.sendParam(0x05, (b7 >> 3) & 0x01);
                CanbusFactory.sendParam(0x00, (b7 >> 2 ) & 0x01);
            } break;
            case 5: {
                CanbusFactory.sendParam(0x62, ( data[offset + 2] >> 6) & 0x03);
                CanbusFactory.sendParam(0x63, ( data[offset + 2] >> 4) & 0x03);
                CanbusFactory.sendParam(0x64, ( data[offset + 2] >> 2) & 0x03);
                CanbusFactory.sendParam(0x65, ( data[offset + 2] >> 0) & 0x03);
                CanbusFactory.sendParam(0x90, ( data[offset + 3] >> 2) & 0x03);
                CanbusFactory.sendParam(0x91, ( data[offset + 3] >> 1) & 0x01);
                CanbusFactory.sendParam(0x92, ( data[offset + 3] >> 0) & 0x01);
            } break;
            case 6: {
                CanbusFactory.sendParam(0x66, ( data[offset + 2] >> 7) & 0x01);
                CanbusFactory.sendParam(0x67, ( data[offset + 2] >> 5) & 0x03);
                CanbusFactory.sendParam(0x68, ( data[offset + 2] >> 4) & 0x01);
                CanbusFactory.sendParam(0x69, ( data[offset + 2] >> 3) & 0x01);
                CanbusFactory.sendParam(0x6a, ( data[offset + 2] >> 1) & 0x03);
                CanbusFactory.sendParam(0x6b, ( data[offset + 2] >> 0) & 0x01);
                CanbusFactory.sendParam(0x6c, ( data[offset + 3] >> 7) & 0x01);
                CanbusFactory.sendParam(0x6d, ( data[offset + 3] >> 5) & 0x03);
                CanbusFactory.sendParam(0x6e, ( data[offset + 3] >> 4) & 0x01);
                CanbusFactory.sendParam(0x6f, ( data[offset + 3] >> 3) & 0x01);
                CanbusFactory.sendParam(0x70, ( data[offset + 3] >> 2) & 0x01);
                CanbusFactory.sendParam(0x71, ( data[offset + 3] >> 1) & 0x01);
                CanbusFactory.sendParam(0x72, ( data[offset + 3] >> 0) & 0x01);
                CanbusFactory.sendParam(0x73, ( data[offset + 4] >> 7) & 0x01);
                CanbusFactory.sendParam(0x74, ( data[offset + 4] >> 6) & 0x01);
                CanbusFactory.sendParam(0x75, ( data[offset + 4] >> 5) & 0x01);
                CanbusFactory.sendParam(0x76, ( data[offset + 4] >> 4) & 0x01);
                CanbusFactory.sendParam(0x77, ( data[offset + 4] >> 3) & 0x01);
                CanbusFactory.sendParam(0x78, ( data[offset + 4] >> 2) & 0x01);
            } break;
            case 7: {
                CanbusFactory.sendParam(0x79, ( data[offset + 2] >> 0) & 0x01);
            } break;
            case 8: {
                // The number starts at byte 2 and is length - 2 bytes long, so length has to count
                // from the frame type byte.
                decodeBcdNumber(data, offset + 2, length - 2);
            } break;
            case 9: {
                // Frames of type 9 are dropped unless DataCanbus.sExistSync is nonzero.
                if (DataCanbus.sExistSync == 0) {
                    return;
                }
                // The byte is widened with its sign, so values 0x80..0xff arrive as negative
                // protocols and reach only the helper's default branch.
                handleOnStar(data[offset + 2]);
            } break;
            case 10: {
                CanbusFactory.sendParam(0x0a, ( data[offset + 2] >> 7) & 0x01);
                CanbusFactory.sendParam(0x0b, ( data[offset + 2] >> 6) & 0x01);
                CanbusFactory.sendParam(0x34, ( data[offset + 2] >> 5) & 0x01);
                CanbusFactory.sendParam(0x0d, ( data[offset + 2] >> 4) & 0x01);
                CanbusFactory.sendParam(0x0c, ( data[offset + 2] >> 2) & 0x03);
                CanbusFactory.sendParam(0x10, ( data[offset + 2] >> 1) & 0x01);
                CanbusFactory.sendParam(0x39, ( data[offset + 3] >> 6) & 0x01);
                CanbusFactory.sendParam(0x41, ( data[offset + 3] >> 5) & 0x01);
                CanbusFactory.sendParam(0x21, ( data[offset + 3] >> 4) & 0x01);
                CanbusFactory.sendParam(0x15, ( data[offset + 3] >> 0) & 0x0f);
                CanbusFactory.sendParam(0x31, ( data[offset + 4] >> 7) & 0x01);
                CanbusFactory.sendParam(0x12, ( data[offset + 4] >> 6) & 0x01);
                CanbusFactory.sendParam(0x14, ( data[offset + 4] >> 5) & 0x01);
                CanbusFactory.sendParam(0x13, ( data[offset + 4] >> 4) & 0x01);
                // The persist.fyt.reversetemp property swaps which byte feeds 0x1b and 0x1c. In
                // both orders a raw 0 is sent as -2, a raw 63 as -3, and any other value
                // unchanged.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp",false)) {
                    if ((data[offset + 5] & 0xff) == 0) {
                        CanbusFactory.sendParam(0x1c, -2);
                    } else if ((data[offset + 5] & 0xff) == 63) {
                        CanbusFactory.sendParam(0x1c, -3);
                    } else {
                        CanbusFactory.sendParam(0x1c, data[offset + 5] & 0xff);
                    }

                    if ((data[offset + 6] & 0xff) == 0) {
                        CanbusFactory.sendParam(0x1b, -2);
                    } else if ((data[offset + 6] & 0xff) == 63) {
                        CanbusFactory.sendParam(0x1b, -3);
                    } else {
                        CanbusFactory.sendParam(0x1b, data[offset + 6] & 0xff);
                    }
                } else {
                    if ((data[offset + 5] & 0xff) == 0) {
                        CanbusFactory.sendParam(0x1b, -2);
                    } else if ((data[offset + 5] & 0xff) == 63) {
                        CanbusFactory.sendParam(0x1b, -3);
                    } else {
                        CanbusFactory.sendParam(0x1b, data[offset + 5] & 0xff);
                    }

                    if ((data[offset + 6] & 0xff) == 0) {
                        CanbusFactory.sendParam(0x1c, -2);
                    } else if ((data[offset + 6] & 0xff) == 63) {
                        CanbusFactory.sendParam(0x1c, -3);
                    } else {
                        CanbusFactory.sendParam(0x1c, data[offset + 6] & 0xff);
                    }
                }
                // Bits 7..5 of byte 7 form the low three bits, and bit 1 becomes bit 3. Example:
                // byte 0xA2 gives 5 | 8 = 13. For 0x1e, bits 4..2 and bit 0 are combined the same
                // way, so 0xA2 gives 0.
                CanbusFactory.sendParam(0x1d, (((data[offset + 7] >> 5) & 0x07) | ((data[offset + 7] << 2) & 8)));
                CanbusFactory.sendParam(0x1e, (((data[offset + 7] >> 2) & 0x07) | ((data[offset + 7] << 3) & 8)));

                // Raw 0 is sent as 0; any other value t is sent as 5 * t + 500. For example, t =
                // 100 gives 1000.
                int tempcode = data[offset + 8] & 0xff;

                if (tempcode == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(5*tempcode +500);
                }
            } break;
            case 11: {
                CanbusFactory.sendParam(0x2a, ( data[offset + 2] >> 7) & 0x01);
                CanbusFactory.sendParam(0x2c, ( data[offset + 2] >> 0) & 0x0f);
                CanbusFactory.sendParam(0x2b, ( data[offset + 3] >> 7) & 0x01);
                CanbusFactory.sendParam(0x30, ( data[offset + 3] >> 6) & 0x01);
                CanbusFactory.sendParam(0x2f, ( data[offset + 3] >> 5) & 0x01);
                CanbusFactory.sendParam(0x2e, ( data[offset + 3] >> 4) & 0x01);
                // Same sentinel rule as the paired values above: 0 becomes -2, 63 becomes -3, and
                // anything else passes through.
                if ((data[offset + 4] &0xff) == 0) {
                    CanbusFactory.sendParam(0x28, -2);
                } else if ((data[offset + 4] &0xff) == 63) {
                    CanbusFactory.sendParam(0x28, -3);
                } else {
                    CanbusFactory.sendParam(0x28, data[offset + 4] &0xff);
                }
            } break;
            case 22: {
                CanbusFactory.sendParam(0x7c, ( data[offset + 2] >> 6) & 0x03);
                CanbusFactory.sendParam(0x7d, ( data[offset + 2] >> 2) & 0x03);
                CanbusFactory.sendParam(0x7e, ( data[offset + 2] >> 0) & 0x03);
            } break;
            case 23: {
                CanbusFactory.sendParam(0x7f, ( data[offset + 2] >> 7) & 0x01);
                CanbusFactory.sendParam(0x80, ( data[offset + 2] >> 6) & 0x01);
                CanbusFactory.sendParam(0x81, ( data[offset + 2] >> 5) & 0x01);
                CanbusFactory.sendParam(0x82, ( data[offset + 2] >> 4) & 0x01);
                CanbusFactory.sendParam(0x83, ( data[offset + 2] >> 3) & 0x01);
                CanbusFactory.sendParam(0x84, ( data[offset + 2] >> 2) & 0x01);
                CanbusFactory.sendParam(0x85, ( data[offset + 2] >> 1) & 0x01);
                CanbusFactory.sendParam(0x86, ( data[offset + 2] >> 0) & 0x01);
            } break;
            case 24: {
                // Each pair of bytes is joined big-endian. The & 0xff00 removes sign bits from the
                // shifted high byte: bytes 0x81, 0x2C give 0x812C and not a negative number.
                CanbusFactory.sendParam(0x87,
                        ((data[offset + 2] << 8) & 0xff00)
                                | (data[offset + 3] & 0xff));
                CanbusFactory.sendParam(0x88, data[offset + 4] & 0xff);
                CanbusFactory.sendParam(0x89,
                        ((data[offset + 5] << 8) & 0xff00)
                                | (data[offset + 6] & 0xff));
                CanbusFactory.sendParam(0x8a,
                        ((data[offset + 7] << 8) & 0xff00)
                                | (data[offset + 8] & 0xff));
                CanbusFactory.sendParam(0x8b, (data[offset + 9]) & 0xff);
                CanbusFactory.sendParam(0x8c,
                        ((data[offset + 10] << 8) & 0xff00) | (data[offset + 11] & 0xff));
                CanbusFactory.sendParam(0x8d,
                        ((data[offset + 12] << 8) & 0xff00) | (data[offset + 13] & 0xff));
                CanbusFactory.sendParam(0x8e,
                        ((data[offset + 14] << 8) & 0xff00) | (data[offset + 15] & 0xff));
            } break;
            case 25: {
                // Adds 1 to the raw byte, so a raw 0 is reported as 1.
                CanbusFactory.sendParam(0x8f, (data[offset + 2] & 0xff) + 1);
            } break;
            case 31: {
                CanbusFactory.sendSteerAngleDelta(data[offset + 2], 0, 128, true, 128);
            } break;
            case 42: {
                // The rear levels go through BusState.encodeProfile and are never stored, unlike
                // the front levels in type 43.
                HandlerMain.radarRl(BusState.encodeProfile(data[offset + 2] & 0xff));
                HandlerMain.radarRml(BusState.encodeProfile(data[offset + 3] & 0xff));
                HandlerMain.radarRmr(BusState.encodeProfile(data[offset + 4] & 0xff));
                HandlerMain.radarRr(BusState.encodeProfile(data[offset + 5] & 0xff));
            } break;
            case 43: {
                // Front levels are compared with the previous frame's values in BusState before
                // they are overwritten. So the radar is switched on only when a level changes, and
                // not for repeated identical frames.
                int levelA = data[offset + 2] & 0xff;
                int levelB = data[offset + 3] & 0xff;
                int levelC = data[offset + 4] & 0xff;
                int levelD = data[offset + 5] & 0xff;

                if (levelA == 0 && levelB == 0 && levelC == 0 && levelD == 0) {
                    // All four zero switches the radar off, whatever the previous values were.
                    HandlerMain.radar(0);
                } else if (
                        (BusState.RadarFl != levelA ||
                         BusState.RadarFml != levelB ||
                         BusState.RadarFmr != levelC ||
                         BusState.RadarFr != levelD) &&
                        DataMain.sHostBackcar == 0
                        ) {
                    // Only when DataMain.sHostBackcar is 0: it shows the radar, sets radarnum to 4
                    // and schedules BusState.countdownTask on the one-second tick.
                    HandlerMain.radar(1);
                    BusState.radarnum = 4;
                    HandlerAnalysis.add1STick(BusState.countdownTask);
                }

                // These are stored after the comparison so the next frame compares against this
                // one.
                BusState.RadarFl = levelA;
                BusState.RadarFml = levelB;
                BusState.RadarFmr = levelC;
                BusState.RadarFr = levelD;

                HandlerMain.radarFl(BusState.encodeProfile(data[offset + 2] & 0xff));
                HandlerMain.radarFml(BusState.encodeProfile(data[offset + 3] & 0xff));
                HandlerMain.radarFmr(BusState.encodeProfile(data[offset + 4] & 0xff));
                HandlerMain.radarFr(BusState.encodeProfile(data[offset + 5] & 0xff));
            } break;
            case 113: {
                // The low six bits of byte 3 choose a model token after the "XC_" prefix. Codes
                // missing from the chain add nothing, which leaves only the prefix.
                int codefig = data[offset + 3] & 0x3f;
                String str = "XC_";
                if (codefig == 0x00) {
                    str += "Null";
                } else if (codefig == 0x01) {
                    str += "Cruze_";
                } else if (codefig == 0x02) {
                    str += "Excelle_";
                } else if (codefig == 0x03) {
                    str += "Regal_";
                } else if (codefig == 0x04) {
                    str += "LaCrosse_";
                } else if (codefig == 0x06) {
                    str += "GL8_";
                } else if (codefig == 0x0F) {
                    str += "Aveo_";
                } else if (codefig == 0x10) {
                    str += "Malibu_";
                } else if (codefig == 0x11) {
                    str += "Encore_";
                } else if (codefig == 0x20) {
                    str += "Roewe950_";
                }

                // Each nibble is appended as a decimal int. For example, 0x17 gives "2017", and
                // bytes 0x01, 0x23 give ".01.23". A nibble above 9 adds two digits.
                String strYear =  "20" + ((data[offset + 4] >> 4) & 0x0F)
                        + ((data[offset + 4] >> 0) & 0x0F);
                String strVer = "." + ((data[offset + 5] >> 4) & 0x0F)
                        + ((data[offset + 5] >> 0) & 0x0F)
                        + "." + ((data[offset + 6] >> 4) & 0x0F)
                        + ((data[offset + 6] >> 0) & 0x0F);
                // Reads three bytes from offset + 8 with the platform default charset. The frame
                // must hold at least offset + 11 bytes, or the String constructor throws.
                String strType = "_V"+ new String(data, offset + 8, 3);
                CanbusFactory.setDisplayName(str+strYear+strVer+strType);
            } break;
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(BusState.repeatStartTask);
        HandlerAnalysis.remove1STick(BusState.repeatTask);
    }

    public final void launchCarInfoActivity() {
        // The flag value 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. Android requires it when an
        // activity is started from the application context, not from an activity. Launch failures
        // are only printed.
        try {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xc.gm.XC_GMadRongweiCarInfo");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void decodeBcdNumber(byte[] data, int offset, int len) {
        // Each byte holds two nibbles, high nibble first. 0..9 become digits, 10 becomes '*', 11
        // becomes '#', 12..14 are skipped, and 15 ends the number at once. Example: bytes 0x13,
        // 0x8F give "138". With len 0 the result is an empty string.
        int i = 0;
        StringBuffer sb = new StringBuffer();
        while (i < len) {
            int m = (((data[i + offset] & 240) >> 4) & 255);
            if (m == 15) {
                break;
            } else if (m > -1 && m < 10) {
                sb.append((char) (m + 48));
            } else if (m == 10) {
                sb.append('*');
            } else if (m == 11) {
                sb.append('#');
            }
            int n = ((data[i + offset] & 15) & 255);
            if (n == 15) {
                break;
            } else if (n > -1 && n < 10) {
                sb.append((char) (n + 48));
            } else if (n == 10) {
                sb.append('*');
            } else if (n == 11) {
                sb.append('#');
            }
            i++;
        }
        String strNum = sb.toString();
        // modelName is updated only when the factory reports true, so it keeps the last accepted
        // string.
        if (CanbusFactory.sendStringParamTrue(122, strNum, this.modelName)) {
            this.modelName = strNum;
        }
    }

    public final void handleOnStar(int protocol) {
        // Every protocol value is published as parameter 123 before the state changes below run.
        CanbusFactory.sendParam(123, protocol);
        switch (protocol) {
            case 0: {
                // Protocol 0 ends the mode. If it was active, the saved app id is restored unless
                // it is 12, which is the id this mode switches to. The flags are cleared either
                // way.
                if (this.ylActive == 1) {
                    if (this.ylSavedSource != 12) {
                        DataMain.sCmd.appId(this.ylSavedSource);
                    }
                }
                this.ylActive = 0;
                ylState = 0;
            } break;
            case 1:
            case 2:
            case 3:
            case 4: {
                // Entry needs both conditions: no phone activity and not already active. So a
                // repeated 1..4 while active does nothing and keeps the originally saved source.
                if (DataBt.sPhoneWork == 0 && this.ylActive == 0) {
                    this.ylActive = 1;
                    this.ylSavedSource = DataMain.sAppId;
                    if (DataMain.sBlackScreen != 0) {
                        HandlerMain.blackScreen(0);
                    }
                    // ylActive was set just above, so this runs whenever app 12 is already current
                    // and DataSound.sMuteSrc is nonzero.
                    if (DataMain.sAppId == 0xC && this.ylActive != 0 && DataSound.sMuteSrc != 0 ) {
                        HandlerSound.volSrcCmd(-4);
                    }
                    if (DataMain.sAppId != 0xC) {
                        DataMain.sCmd.appId(12);
                    }
                    // When the navigation package is on top, a broadcast is sent with a receiver
                    // permission instead of opening the activity. Otherwise the activity is
                    // started with the extra "onstar" = "on".
                    if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                        App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.xp.yinglang.showpip"), "com.valdetra.canbus");
                    } else {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.xp.yinglang.YLOnStarAct"));
                        intent.putExtra("onstar", "on");
                        // Clears bit 0x200000 in the existing flags and adds
                        // FLAG_ACTIVITY_NEW_TASK. Start failures are swallowed.
                        intent.setFlags((intent.getFlags() & -2097153) | 268435456);
                        try {
                            App.getInstance().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                } else if (DataBt.sPhoneWork != 0 && this.ylActive == 0) {
                    // During a phone call the mode is not entered; a single MCU write is sent
                    // instead.
                    ToolkitDev.writeMcu(0xe3, 0xba, 2, 3, 0);
                }
            }
            default: {
            }
        }
    }

    public final void sendFrame(int stateCode, byte protocol, int... data) {
        // The output frame is always 13 values long: a 3-value header and a 10-value payload area.
        int[] mcuData = new int[13];
        // fixed header: 0xe3, 0x86 as signed bytes, then payload length
        mcuData[0] = -29;
        mcuData[1] = -122;
        mcuData[2] = 10;
        // Payload values past the tenth are dropped.
        int dataLen = data.length <= 10 ? data.length : 10;
        for (int i = 0; i < dataLen; i++) {
            // Each value is cut to its low byte and cast to a signed byte. For example, 200 is
            // stored as -56.
            mcuData[i + 3] = (byte) (data[i] & 0xff);
        }
        // Positions after the payload are padded with zeros up to the fixed length.
        for (int i2 = dataLen + 3; i2 < mcuData.length; i2++) {
            mcuData[i2] = 0;
        }
        ToolkitDev.writeMcu(mcuData);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // The range check keeps updateCode inside slotValues, which covers ids 0..146.
        if (updateCode >= 0 && updateCode < 147) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }
}
