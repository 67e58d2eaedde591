/*
 * Handles incoming frames by opcode at pos+1: key codes (opcode 2), two radar layouts (50 and 48),
 * 16-bit values (51 to 53), a temperature byte (54), the steering angle (41) and door and status
 * bits (56). Key presses go through codeTable to ControlHub.CanbusKeys, with lastMatchIndex
 * carrying the pressed row until a release frame arrives. Code 17 instead picks a key from the
 * Bluetooth phone state. cmd writes MCU frames for uri 24, 49 and 53. onInit puts deferredRefresh
 * on the CanbusUtil queue, onRelease takes it off, and register answers codes 0 to 165 from
 * DataCanbus.DATA.
 */
package app.canbus;

import module.canbus.analysis.TypeTemperture;

import module.canbus.analysis.TypeRzcData;
import module.bt.DataBt;
import module.canbus.DataCanbus;
import dev.ToolkitDev;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.ControlHub;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;

/**
 * Translates incoming CAN frames into key events and parameter updates,
 * and sends setting commands through CanSender.
 */
public class PanelSettingsHandler extends BaseModule {

    /**
     * Unsigned key code of the latest opcode-2 frame that was looked up in the table.
     */
    public int currentCode = 0;

    // Incoming key code -> key sent to ControlHub.canbusKeys
    public int[][] codeTable = new int[][]{
            {2, 5},
            {3, 34},
            {4, 35},
            {7, 29},
            {8, 6},
            {16, 2},
            {17, 2},
            {18, 4},
            {19, 3},
            {20, 7},
            {21, 8},
            {22, 12},
            {23, 34},
            {24, 35},
            {33, 2},
            {34, 11},
            {35, 18},
            {41, 12},
            {48, 18},
            {49, 26},
            {50, 1},
            {51, 24},
            {52, 55},
            {54, 54},
            {56, 34},
            {57, 35},
            {64, 32},
            {65, 33},
            {66, 20},
            {67, 19},
            {68, 40},
            {69, 41},
            {70, 42},
            {71, 43},
            {72, 44},
            {73, 45},
            {80, 21},
            {81, 1},
            {82, 38},
            {83, 58},
            {84, 25},
            {85, 11},
            {86, 3},
            {87, 4},
            {88, 34},
            {89, 35},
            {128, 25},
            {42, 55},
            {43, 0},
            {44, 54},
            {45, 18},
            {46, 10},
            {47, 62}};

    /**
     * Starts at 0, not at a sentinel, so a release before any matched press sends the release for
     * row 0's key, 5.
     */
    public int lastMatchIndex;

    // Module IDs
    private static final int ID_CAR_REVERSR = 1;
    private static final int ID_CAR_REVERSR_L = 2;
    private static final int ID_CAR_REVERSR_R = 3;
    private static final int ID_CAR_HANDBREAK = 4;
    private static final int ID_CAN_COLLECT_NUM = 0;
    private static final int ID_HutchText2 = 53;

    /**
     * Runs from the module queue; does nothing while DataMain.sAccOn is 0, otherwise sends one request
     * frame.
     */
    public Runnable deferredRefresh = new Runnable() {
        public void run() {
            if (DataMain.sAccOn == 0) {
                return;
            }
            ToolkitDev.writeMcu(227, 6, 167, 3, 1, 0);
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.visible = 0;
        this.settings.keepAlive = 1;
        this.settings.priority = 0;
        this.settings.sourceMode = 0;
        // onRelease removes this same Runnable instance, so the two calls must keep using the one
        // field.
        CanbusUtil.addToQueue(deferredRefresh);
    }

    @Override
    public void cmd(int uri, int[] ints, float[] flts, String[] strs) {
        // Starts at 0, so an unrecognised ints[0] still sends a frame carrying 0; for uri 24, 1, 2
        // and 3 become 0x33, 0x34 and 0x35, and 5 sends 0.
        int cmd = 0;
        switch (uri) {
            case 24:
                if (ints != null && ints.length > 0) {
                    if(ints[0] == 1)
                        cmd = 0x33;
                    else if(ints[0] == 2)
                        cmd = 0x34;
                    else if(ints[0] == 3)
                        cmd = 0x35;
                    ToolkitDev.writeMcu(227, 4, 0x3D, (byte)cmd);
                }
                break;
            case 49:
                if (ints != null && ints.length > 0) {
                    // Only 0, 1 and 2 pass through; any other value is sent as 0.
                    if(ints[0] == 0)
                        cmd = 0;
                    else if(ints[0] == 1)
                        cmd = 1;
                    else if(ints[0] == 2)
                        cmd = 2;
                    ToolkitDev.writeMcu(227, 6, -126, (byte)cmd, 0, 0);
                }
                break;
            case ID_HutchText2:
                if (ints != null && ints.length > 0) {
                    // The value is cut to its low byte, so 300 is sent as 44.
                    ToolkitDev.writeMcu(227, 4, -113, (byte)ints[0]);
                }
                break;
        }
    }

    public void parseFrame(byte[] data, int pos, int len) {
        switch (data[pos + 1]) {
            case 2:
                // Code 32 is not looked up and not gated by isAnalysisByServer; it pushes code 115
                // with value 1 to the DataCanbus.MCLS callbacks.
                if ((data[(pos + 2)] & 0xFF) == 32) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 115, new int[]{1}, null, null);
                } else if (DataCanbus.isAnalysisByServer()) {
                    this.currentCode = (data[(pos + 2)] & 0xFF);
                    int i = 0;
                    while (i < this.codeTable.length) {
                        if (this.currentCode == this.codeTable[i][0]) {
                            if (this.currentCode != 0) {
                                this.lastMatchIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    // Code 17 does not use its table entry for the key. A phone state of 0 sends
                    // key 2, states 3 and 5 send key 26, and any other state sends key 18, each as
                    // a press (0) then a release (1) back to back. lastMatchIndex still takes row
                    // 6, though.
                    if (this.currentCode != 17) {
                        // Code 0 is the release: it sends release (1) for the key in the stored
                        // row.
                        if (this.currentCode == 0) {
                            if (i <= this.codeTable.length) {
                                ControlHub.CanbusKeys.sendKey(this.codeTable[this.lastMatchIndex][1], 1);
                            }
                        } else if (i < this.codeTable.length) {
                            ControlHub.CanbusKeys.sendKey(this.codeTable[i][1], 0);
                        }
                    } else {
                        switch (DataBt.sPhoneState) {
                            case 0:
                                ControlHub.CanbusKeys.sendKey(2, 0);
                                ControlHub.CanbusKeys.sendKey(2, 1);
                                break;
                            case 3:
                            case 5:
                                ControlHub.CanbusKeys.sendKey(26, 0);
                                ControlHub.CanbusKeys.sendKey(26, 1);
                                break;
                            default:
                                ControlHub.CanbusKeys.sendKey(18, 0);
                                ControlHub.CanbusKeys.sendKey(18, 1);
                        }
                    }
                }
                return;
            case 50:
                // The middle two rear sensors share pos+4, and the middle two front sensors
                // share pos+7. Bytes from pos+6 on are read only when len > 8.
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[(pos + 3)]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[(pos + 4)]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[(pos + 4)]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[(pos + 5)]));
                    if (len > 8) {
                        HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[(pos + 6)]));
                        HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[(pos + 7)]));
                        HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[(pos + 7)]));
                        HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[(pos + 8)]));
                    }
                }
                return;
            case 51:
                // Big-endian 16-bit values, high byte first: 0x01, 0x2C gives 300. Some params are
                // sent as a one-element int array and others as a bare int.
                CanbusUtil.sendParam(102, ((data[(pos + 2)] & 0xFF) << 8) + (data[(pos + 3)] & 0xFF));
                CanbusUtil.sendParam(103, new int[]{((data[(pos + 4)] & 0xFF) << 8) + (data[(pos + 5)] & 0xFF)});
                CanbusUtil.sendParam(98, ((data[(pos + 6)] & 0xFF) << 8) + (data[(pos + 7)] & 0xFF));
                return;
            case 52:
                CanbusUtil.sendParam(104, ((data[(pos + 2)] & 0xFF) << 8) + (data[(pos + 3)] & 0xFF));
                CanbusUtil.sendParam(99, ((data[(pos + 4)] & 0xFF) << 8) + (data[(pos + 5)] & 0xFF));
                CanbusUtil.sendParam(100, new int[]{((data[(pos + 6)] & 0xFF) << 8) + (data[(pos + 7)] & 0xFF)});
                return;
            case 53:
                CanbusUtil.sendParam(101, ((data[(pos + 2)] & 0xFF) << 8) + (data[(pos + 3)] & 0xFF));
                CanbusUtil.sendParam(105, ((data[(pos + 4)] & 0xFF) << 8) + (data[(pos + 5)] & 0xFF));
                CanbusUtil.sendParam(106, new int[]{((data[(pos + 6)] & 0xFF) << 8) + (data[(pos + 7)] & 0xFF)});
                return;
            case 54:
                if (DataCanbus.isAnalysisByServer()) {
                    // The raw signed byte is passed on unchanged.
                    TypeTemperture.temperture(data[(pos + 2)]);
                }
                return;
            case 41:
                // The two bytes go unsigned, pos+2 first, together with the fixed false and 5450
                // arguments.
                CanbusUtil.sendSteerAngleSigned16(data[(pos + 2)] & 0xFF, data[(pos + 3)] & 0xFF, false, 5450);
                return;
            case 48:
                // Same fields as 0x32, in a different byte order
                if (DataCanbus.isAnalysisByServer()) {
                    // In this layout the front sensors are at pos+2 to pos+4 and the rear at pos+5
                    // to pos+7, with no len check.
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(data[(pos + 5)]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(data[(pos + 6)]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(data[(pos + 6)]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(data[(pos + 7)]));
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(data[(pos + 2)]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(data[(pos + 3)]));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(data[(pos + 3)]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(data[(pos + 4)]));
                }
                return;
            case 56:
                byte doorBits = data[(pos + 2)];
                // sDriverOnRight swaps bits 7 and 6 between params 1 and 2; the remaining bits map
                // the same way in both cases.
                if(DataCanbus.sDriverOnRight == 0){
                    CanbusUtil.sendParam(ID_CAR_REVERSR, (doorBits >> 7) & 1);
                    CanbusUtil.sendParam(ID_CAR_REVERSR_L, (doorBits >> 6) & 1);
                }else{
                    CanbusUtil.sendParam(ID_CAR_REVERSR, (doorBits >> 6) & 1);
                    CanbusUtil.sendParam(ID_CAR_REVERSR_L, (doorBits >> 7) & 1);
                }
                CanbusUtil.sendParam(ID_CAR_REVERSR_R, (doorBits >> 5) & 1);
                CanbusUtil.sendParam(ID_CAR_HANDBREAK, (doorBits >> 4) & 1);
                CanbusUtil.sendParam(5, (doorBits >> 3) & 1);
                // Bit 2 goes to param 0; bits 1 and 0 of this byte are not read.
                CanbusUtil.sendParam(ID_CAN_COLLECT_NUM, (doorBits >> 2) & 1);
                int tempInt = data[pos + 3];
                // The low two bits of pos+3, 0 to 3.
                CanbusUtil.sendParam(164, tempInt & 0x03);
                return;
        }
    }

    @Override
    public void onRelease() {
        // Pairs with the addToQueue in onInit, using the same instance.
        CanbusUtil.removeFromQueue(deferredRefresh);
    }

    @Override
    public void register(IModuleCallback request, int uri, int code_mask) {
        // This module answers codes 0 to 165; other codes get no reply.
        if (uri >= 0 && uri < 166) {
            ModuleCallbackList.update(request, uri, DataCanbus.DATA[uri]);
        }
    }

    @Override
    public ModuleObject get(int deviceType, int[] ints, float[] flts, String[] strs) {
        // Always returns null.
        return null;
    }

}
