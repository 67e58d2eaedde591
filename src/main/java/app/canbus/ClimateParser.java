/*
 * Decodes vehicle CAN frames into parameter updates, key events, radar levels and outside
 * temperature, and turns UI commands into MCU writes. parseFrame dispatches on the byte after the
 * frame start, cmd maps command codes onto sendStatus or sendLevel, and register replays the
 * stored DataCanbus value for a code to a callback. codeTable, rawValue and selectedIndex carry
 * key state from one frame to the next, so a frame with key code zero can release whichever key
 * was last pressed. onInit hooks a time task and a status task into queues and notifiers only when
 * DataCanbus.isAnalysisByServer() is true, and onRelease removes them.
 */
package app.canbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import app.sound.EqChannels;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub.DisplayCommands;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.canbus.DataCanbus;
import module.radio.EventRadio;

public class ClimateParser extends BaseModule {
    /**
     * Pairs of {frame key code, key id for CanbusKeys.sendKey}, searched linearly on the first
     * column with the first match winning; key ids 3 and 4 are each reached from two codes, and
     * codes 4 and 7 send key id -1.
     */
    public int[][] codeTable;
    public int rawValue = 0;
    /**
     * Row of codeTable for the key currently held, or 255 when none is; 255 exceeds the table
     * length, so it works as a "nothing held" sentinel.
     */
    public int selectedIndex = 255;


    public ClimateParser() {
        this.codeTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, -1}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {10, 2}, {13, 3}, {14, 4}};
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.displayMode = 0;
        this.settings.keyMode = 1;
        this.settings.panelMode = 1;
        this.settings.extraMode = 0;
        if (DataCanbus.isAnalysisByServer()) {
            CanbusUtil.addToQueueJ(DisplayCommands.timeTask);
            EqChannels.timerD.addNotify(DisplayCommands.statusTask, 0);
            EqChannels.timerE.addNotify(DisplayCommands.statusTask, 0);
            EventRadio.NE_RADIO_FREQ.addNotify(DisplayCommands.timeTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(DisplayCommands.timeTask, 1);
        }
    }

    @Override
    public void onRelease() {
        CanbusUtil.removeFromQueueJ(DisplayCommands.timeTask);
        EqChannels.timerD.removeNotify(DisplayCommands.statusTask);
        EqChannels.timerE.removeNotify(DisplayCommands.statusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(DisplayCommands.timeTask);
        EventRadio.NE_RADIO_BAND.removeNotify(DisplayCommands.timeTask);
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        switch (cmdCode) {
            case 0:
                // Codes 0 and 1 send the same two status bytes, swapped by
                // DataCanbus.sDriverOnRight: code 0 sends 130 normally and 129 when the flag is 1.
                if (DataCanbus.sDriverOnRight == 1) {
                    sendStatus(129);
                    break;
                } else {
                    sendStatus(130);
                    break;
                }
            case 1:
                if (DataCanbus.sDriverOnRight == 1) {
                    sendStatus(130);
                    break;
                } else {
                    sendStatus(129);
                    break;
                }
            case 2:
                sendStatus(131);
                break;
            case 4:
                // Any nonzero ints[0] is sent as 1, so sendLevel only ever receives 0 or 1.
                // An empty or null array sends nothing.
                if (ints != null && ints.length > 0) {
                    int i = ints[0];
                    if (i != 0) {
                        i = 1;
                    }
                    sendLevel(i);
                    break;
                }
                break;

        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The frame type is the byte at offset + 1; frames of any other type are ignored.
        switch (data[offset + 1]) {
            case (byte) 0xF0:
                // The name runs from offset + 2 to the end of the frame and is decoded with the
                // platform default charset.
                CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 0x72:
                CanbusUtil.sendParam(98, data[offset + 3] & 0xFF);
                if (DataCanbus.isAnalysisByServer()) {
                    // The remaining fields of this frame are only decoded when analysis is done by
                    // the server.
                    CanbusUtil.sendSteerAnglePair(data[offset + 6] & 0xFF, data[offset + 7] & 0xFF, 134);
                    this.rawValue = data[offset + 4] & 0xFF;
                    int i = 0;
                    int[][] iArr;
                    while (true) {
                        iArr = this.codeTable;
                        // Linear search leaves i equal to the table length when no row matches
                        // rawValue.
                        if (i >= iArr.length || this.rawValue == iArr[i][0]) {
                            break;
                        }
                        i++;
                    }
                    // remember the pressed key so its release can be sent later
                    if (i < iArr.length && this.rawValue != 0) {
                        this.selectedIndex = i;
                    }
                    int i2 = this.rawValue;
                    // Nonzero code presses (state 0), zero releases (state 1) the remembered row;
                    // e.g. code 8 presses key 3, then code 0 releases key 3 and resets
                    // selectedIndex. An unknown nonzero code sends nothing and keeps the held row.
                    if (i2 != 0) {
                        if (i < iArr.length) {
                            CanbusKeys.sendKey(iArr[i][1], 0);
                        }
                    } else {
                        int i3 = this.selectedIndex;
                        if (i3 < iArr.length && i3 != 255) {
                            CanbusKeys.sendKey(iArr[i3][1], 1);
                        }
                        this.selectedIndex = 255;
                    }
                    // Bit 5 of byte 2 switches the radar display; each sensor level is the high
                    // nibble of bytes 8 to 15, front left through rear right.
                    HandlerMain.radar((data[offset + 2] >> 5) & 1);
                    HandlerMain.radarFl((data[offset + 8] >> 4) & 15);
                    HandlerMain.radarFml((data[offset + 9] >> 4) & 15);
                    HandlerMain.radarFmr((data[offset + 10] >> 4) & 15);
                    HandlerMain.radarFr((data[offset + 11] >> 4) & 15);
                    HandlerMain.radarRl((data[offset + 12] >> 4) & 15);
                    HandlerMain.radarRml((data[offset + 13] >> 4) & 15);
                    HandlerMain.radarRmr((data[offset + 14] >> 4) & 15);
                    HandlerMain.radarRr((data[offset + 15] >> 4) & 15);
                    return;
                }
                return;
            case 0x73:
                // Bytes 2 and 3 are bit fields, each masked to its width before being published as
                // a parameter.
                CanbusUtil.sendParam(14, (data[offset + 2] >> 2) & 1);
                CanbusUtil.sendParam(13, (data[offset + 2] >> 3) & 1);
                // Bits 4–5 of byte 2: 0 sends 0, 16 sends 1, 48 sends 2, and 32 sends no update
                // for parameter 12.
                int i4 = data[offset + 2] & 48;
                if (i4 != 0) {
                    if (i4 != 16) {
                        if (i4 == 48) {
                            CanbusUtil.sendParam(12, 2);
                        }
                    } else {
                        CanbusUtil.sendParam(12, 1);
                    }
                } else {
                    CanbusUtil.sendParam(12, 0);
                }
                CanbusUtil.sendParam(10, (data[offset + 2] >> 6) & 1);
                CanbusUtil.sendParam(65, (data[offset + 3] >> 4) & 1);
                CanbusUtil.sendParam(16, (data[offset + 3] >> 5) & 1);
                CanbusUtil.sendParam(11, (data[offset + 3] >> 6) & 1);
                CanbusUtil.sendParam(29, data[offset + 3] & 3);
                CanbusUtil.sendParam(30, (data[offset + 3] >> 2) & 3);
                // When the system property is set, bytes 4 and 5 are swapped between parameters 27
                // and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusUtil.sendParam(27, data[offset + 5] & 255);
                    CanbusUtil.sendParam(28, data[offset + 4] & 255);
                } else {
                    CanbusUtil.sendParam(27, data[offset + 4] & 255);
                    CanbusUtil.sendParam(28, data[offset + 5] & 255);
                }
                CanbusUtil.sendParam(18, (data[offset + 6] >> 4) & 1);
                CanbusUtil.sendParam(19, (data[offset + 6] >> 5) & 1);
                CanbusUtil.sendParam(20, (data[offset + 6] >> 6) & 1);
                CanbusUtil.sendParam(21, data[offset + 6] & 15);
                CanbusUtil.sendParam(22, (data[offset + 7] >> 4) & 1);
                CanbusUtil.sendParam(23, (data[offset + 7] >> 5) & 1);
                CanbusUtil.sendParam(24, (data[offset + 7] >> 6) & 1);
                CanbusUtil.sendParam(25, data[offset + 7] & 15);
                if (DataCanbus.isAnalysisByServer()) {
                    // Both branches yield 600 + 5 * raw, e.g. raw 80 gives 1000 and raw 40 gives
                    // 800.
                    int i5 = data[offset + 8] & 255;
                    if (i5 >= 80) {
                        i5 = (i5 * 5) + 1000 - 400;
                    } else {
                        i5 = 1000 - (400 - (i5 * 5));
                    }
                    // Raw 0 gives exactly 600 and is not forwarded, so only raw values of 1 and up
                    // reach tempOut.
                    if (i5 > 600) {
                        HandlerMain.tempOut(i5);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    /**
     * Writes a fixed MCU packet whose fourth byte is the status code chosen in cmd; all later
     * bytes are zero.
     */
    public final void sendStatus(int mode) {
        ToolkitDev.writeMcu(227, 13, -46, (byte) mode, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Sends the 0/1 level from cmd as the third argument of the MCU write.
     */
    public void sendLevel(int mode) {
        ToolkitDev.writeMcu(1, 124, (byte) mode);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Keeps updateCode inside 0–98 before indexing paramValues.
        if (updateCode >= 0 && updateCode < 99) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }
}
