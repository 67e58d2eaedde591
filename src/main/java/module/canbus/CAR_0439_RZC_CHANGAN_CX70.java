/*
 * Bridges the head unit and a CAN adapter. parseFrame decodes incoming frames by their type byte
 * into CanbusFactory parameters, radar, camera and key events. cmd, onSwitchCommand and the
 * periodic tasks build outgoing frames that ToolkitDev.writeMcu sends with a leading 227. onInit
 * hooks ACC-on, queues the periodic senders and, for some lastSource values, registers a
 * navigation receiver; onRelease undoes all of it. Fan, air-cycle and vent settings sit in static
 * fields, persist in paramStore slots 1 to 3 and are replayed by pollTask. Tick counters shared
 * with Runnables time when the right camera opens and closes.
 */
package module.canbus;
import module.radio.DataRadio;
import module.bt.DataBt;
import module.sound.DataSound;
import module.main.EventMain;
import module.canbus.analysis.Type1Xp1Data;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import app.DataApp;
import app.ObjApp;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.DataMain;
import util.JumpPage;
import util.HandlerHelper;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;

import util.log.LogType;

public class CAR_0439_RZC_CHANGAN_CX70 extends BaseModule {
    /**
     * Static, so one value is shared by every instance. It is written only through setAirCycle.
     * When it equals 1 and sHostBackcar is 0, bit 7 of frame type 48 opens or closes the right
     * camera.
     */
    public static int airCycle;
    /**
     * Static and written only through setFanLevel. parseFrame reads it only as an on/off gate:
     * when it equals 1, the turn-signal bits in frame 125 sub-type 1 may open the right camera.
     */
    public static int fanLevel;
    // Navigation icon id -> direction code sent to the car
    public static int[] routeIconTable;
    /**
     * Static and written through setVentMode, including cmd id 0 with sub-command 52. When it
     * equals 1, front radar frame 35 drives the right camera instead of the radar popup logic.
     */
    public static int ventMode;
    /**
     * Pairs of {code from frame 32, key passed to BusSender.sendKey}. The table is searched
     * linearly, so the first pair with a matching code wins.
     */
    public int[][] keyMap;
    public int keyCode = 0;
    /**
     * Last turn-signal bit seen in frame 125/1. The camera logic acts only when the new bit
     * differs from it, so repeated frames with the same bit do nothing.
     */
    public int lastToggle = 0;
    /**
     * Hooked to EventMain.NE_ACC_ON in onInit. It posts pollTask and then sets retryCount to 5,
     * which bounds how many times pollTask sends before it cancels itself.
     */
    public Runnable startTask = new Runnable() {
        public void run() {
            BusSender.post(pollTask);
            retryCount = 5;
        }
    };
    public Runnable pollTask = new Runnable() {
        public void run() {
            // Counts retryCount down on every run. Starting from 5, the runs see 4, 3, 2 and 1 and
            // send a frame; the run that reaches 0 cancels the task instead.
            int remaining = CAR_0439_RZC_CHANGAN_CX70.this.retryCount - 1;
            retryCount = remaining;
            if (remaining > 0) {
                // Outgoing frames follow one pattern throughout: header 227, a command byte, the
                // number of payload values that follow (here 1), then the payload. Here the
                // payload is the current ACC state.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // Replays the persisted settings through the setters. The defaults 0, 1 and 0
                    // equal the static initial values. Keys 1, 2 and 3 are the same numbers that
                    // slotOne, slotTwo and slotThree hold.
                    CAR_0439_RZC_CHANGAN_CX70.this.setFanLevel(paramStore.get(1, 0));
                    CAR_0439_RZC_CHANGAN_CX70.this.setAirCycle(paramStore.get(2, 1));
                    CAR_0439_RZC_CHANGAN_CX70.this.setVentMode(paramStore.get(3, 0));
                    return;
                }
                return;
            }
            // Reached only once the count is used up. Cancelling stops further runs, and restoring
            // 5 leaves the counter ready for the next cycle.
            BusSender.cancel(pollTask);
            retryCount = 5;
        }
    };
    public String label = "";
    public int lastValue = 255;
    public int matchIndex = 255;
    public NavRouteReceiver navReceiver;
    /**
     * Persists the three settings under this class's simple name. addTick in onInit and removeTick
     * in onRelease bracket its use.
     */
    public SharedPreferencesHelper paramStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public int retryCount = 0;
    /**
     * Computed in the constructor as 1, 2 and 3. They are the paramStore keys for fan level, air
     * cycle and vent mode, and must match the literal keys pollTask reads.
     */
    public final int slotOne;
    public final int slotThree;
    public final int slotTwo;
    /**
     * Ticks left for cleanupTask. Frame 35 sets it to 4 when ventMode is 1 and the last front
     * sensor byte reads 0.
     */
    public int remainingTicks = 0;
    public String subLabel = "";
    /**
     * Navigation values that NavRouteReceiver copies from broadcast extras. segRemainDis and
     * routeIcon are the two that sendRouteIcon encodes.
     */
    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int carDirection = 0;
    public int routeAllTime = 0;
    public int routePercent = 0;
    public int routeIcon = 0;
    public int navActive = 0;
    public int guideActive = 0;

    /**
     * Set to 20 when a turn signal opens the camera, then decremented by countdownTask. While it
     * is above 0, a signal release defers the camera close by 4 seconds instead of closing at
     * once.
     */
    public int countdownTicks = 0;
    /**
     * Becomes true on the first frame 125 with sub-type 8 and is never reset in this class. From
     * then on, frame 41 no longer feeds the steering angle.
     */
    public boolean guideFlagOn = false;

    static {
        // Index 0 is never read, because sendRouteIcon requires routeIcon to be greater than 0.
        // Valid icons are 1 to 20.
        int[] iArr = new int[21];
        iArr[0] = 16;
        iArr[1] = 16;
        iArr[2] = 19;
        iArr[3] = 20;
        iArr[4] = 17;
        iArr[5] = 18;
        iArr[6] = 21;
        iArr[7] = 22;
        iArr[8] = 23;
        iArr[9] = 16;
        iArr[10] = 16;
        iArr[11] = 43;
        iArr[12] = 42;
        iArr[13] = 15;
        iArr[14] = 11;
        iArr[15] = 3;
        iArr[16] = 13;
        iArr[17] = 43;
        iArr[18] = 42;
        iArr[19] = 24;
        iArr[20] = 16;
        routeIconTable = iArr;
        // These initial values match the defaults pollTask reads from paramStore for keys 1, 2 and
        // 3.
        fanLevel = 0;
        airCycle = 1;
        ventMode = 0;
    }

    /**
     * Builds one status frame for the app in DataMain.sAppId: radio (1), phone (2), or four 16-bit
     * values (8 and 9). Any other id sends nothing. In every frame the second body byte equals the
     * body length minus 2, e.g. 5 for the seven-byte radio body and 10 for the twelve-byte one.
     */
    public static void sendAirStatus() {
        int band;
        switch (DataMain.sAppId) {
            case 1:
                int[] b = new int[7];
                b[0] = 192;
                b[1] = 5;
                b[2] = 1;
                // Band values 65536, 65537 and 65538 become 0, 1 and 2. Band 0 becomes 16 and
                // anything else 17; for example, sBand 65537 gives band 1.
                if (DataRadio.sBand - 65536 == 0 || 1 == DataRadio.sBand - 65536 || 2 == DataRadio.sBand - 65536) {
                    band = DataRadio.sBand - 65536 == 0 ? 0 : 1 == DataRadio.sBand - 65536 ? 1 : 2;
                } else if (DataRadio.sBand - 0 == 0) {
                    band = 16;
                } else {
                    band = 17;
                }
                b[3] = band;
                // Frequency goes low byte first here, the reverse of sendRangeStatus. For sFreq
                // 10170 (0x27BA) the bytes are 186 then 39.
                b[4] = DataRadio.sFreq & 255;
                b[5] = (DataRadio.sFreq >> 8) & 255;
                b[6] = DataRadio.sChannel & 255;
                // Prefixes 227 and copies the body through a byte cast. Values above 127 therefore
                // reach writeMcu as negative ints; for example, 192 becomes -64.
                int[] bb = new int[(b.length + 1)];
                bb[0] = 227;
                for (int i = 0; i < b.length; i++) {
                    bb[i + 1] = (byte) b[i];
                }
                ToolkitDev.writeMcu(bb);
                return;
            case 2:
                int frameLength = 8;
                // The frame grows by one per character of the number. With no number it stays at 8
                // bytes, and the length byte at index 7 is 0.
                if (DataBt.sPhoneNumber != null) {
                    frameLength = 8 + DataBt.sPhoneNumber.length();
                }
                int[] b2 = new int[frameLength];
                b2[0] = 192;
                b2[1] = b2.length - 2;
                b2[2] = 5;
                // Phone states 3, 4 and 5 are sent as 3, 1 and 2; every other state is sent as 0.
                switch (DataBt.sPhoneState) {
                    case 3:
                        b2[3] = 3;
                        break;
                    case 4:
                        b2[3] = 1;
                        break;
                    case 5:
                        b2[3] = 2;
                        break;
                    default:
                        b2[3] = 0;
                        break;
                }
                // Talk time is sent as big-endian 16-bit; for example, 300 gives 1 and 44.
                b2[4] = (DataBt.sTalkTime >> 8) & 255;
                b2[5] = DataBt.sTalkTime & 255;
                b2[6] = 1;
                if (DataBt.sPhoneNumber == null) {
                    b2[7] = 0;
                } else {
                    b2[7] = DataBt.sPhoneNumber.length();
                    byte[] c = DataBt.sPhoneNumber.getBytes();
                    for (int i = 0; i < DataBt.sPhoneNumber.length(); i++) {
                        b2[i + 8] = c[i];
                    }
                }
                int[] bb2 = new int[(b2.length + 1)];
                bb2[0] = 227;
                for (int i = 0; i < b2.length; i++) {
                    bb2[i + 1] = (byte) b2[i];
                }
                ToolkitDev.writeMcu(bb2);
                return;
            case 8:
            case 9:
                // valueA to valueD each go out as two big-endian bytes in indices 4 to 11, after
                // the fixed bytes 192, 10, 8 and 0.
                int[] canData = new int[12];
                canData[0] = 192;
                canData[1] = 10;
                canData[2] = 8;
                canData[3] = 0;
                canData[4] = (DataMain.valueA >> 8) & 255;
                canData[5] = DataMain.valueA & 255;
                canData[6] = (DataMain.valueB >> 8) & 255;
                canData[7] = DataMain.valueB & 255;
                canData[8] = (DataMain.valueC >> 8) & 255;
                canData[9] = DataMain.valueC & 255;
                canData[10] = (DataMain.valueD >> 8) & 255;
                canData[11] = DataMain.valueD & 255;
                int[] iArr = new int[(canData.length + 1)];
                iArr[0] = 227;
                int i6 = 0;
                // Same 227-prefixed byte-cast copy as the other cases, written as a loop that
                // sends the frame and returns once every byte is copied.
                while (true) {
                    int n = i6;
                    if (n < canData.length) {
                        iArr[n + 1] = (byte) canData[n];
                        i6 = n + 1;
                    } else {
                        ToolkitDev.writeMcu(iArr);
                        return;
                    }
                }
            default:
                return;
        }
    }

    /**
     * Sends an 11-byte source and volume frame. Byte 3 is the source code, bytes 4 to 7 carry
     * radio details only for app 1, and byte 10 is the sound state. Byte 2 is 8, the count of
     * bytes after it. The task is queued only when lastSource is 4784580.
     */
    public static void sendRangeStatus() {
        int[] canData = new int[11];
        canData[0] = 227;
        canData[1] = 117;
        canData[2] = 8;
        // With ACC off or lockFlag set, the source code is 0 whatever app is active, and the radio
        // bytes stay 0.
        if (DataMain.sAccOn != 1 || DataMain.lockFlag != 0) {
            canData[3] = 0;
        } else {
            switch (DataMain.sAppId) {
                case 0:
                    canData[3] = 0;
                    break;
                case 1:
                    canData[3] = 1;
                    // Bands 65536 to 65538 are sent as type 1 with the frequency divided by 10;
                    // others go as type 3 with the raw frequency. Both are big-endian: sFreq 10170
                    // in band 65536 gives 1017, sent as bytes 3 and 249.
                    if (DataRadio.sBand - 65536 != 0 && 1 != DataRadio.sBand - 65536 && 2 != DataRadio.sBand - 65536) {
                        canData[4] = 3;
                        canData[5] = (DataRadio.sFreq >> 8) & 255;
                        canData[6] = DataRadio.sFreq & 255;
                        canData[7] = DataRadio.sChannel;
                        break;
                    } else {
                        canData[4] = 1;
                        canData[5] = ((DataRadio.sFreq / 10) >> 8) & 255;
                        canData[6] = (DataRadio.sFreq / 10) & 255;
                        canData[7] = DataRadio.sChannel;
                        break;
                    }
                case 2:
                    canData[3] = 6;
                    break;
                case 3:
                    canData[3] = 4;
                    break;
                case 5:
                    canData[3] = 5;
                    break;
                // App ids 3, 8 and 10 share source code 4. Ids 4, 6, 7 and any unlisted id fall to
                // 0.
                case 8:
                case 10:
                    canData[3] = 4;
                    break;
                case 9:
                    canData[3] = 3;
                    break;
                default:
                    canData[3] = 0;
                    break;
            }
        }
        // Byte 10 is 1 when sMuteSrc is not 1 and sVolDst is nonzero, otherwise 2. Bytes 8 and 9
        // are always left at 0.
        if (DataSound.sMuteSrc != 1 && DataSound.sVolDst != 0) {
            canData[10] = 1;
        } else {
            canData[10] = 2;
        }
        ToolkitDev.writeMcu(canData);
    }

    public CAR_0439_RZC_CHANGAN_CX70() {
        // Several car codes share an output: 1, 17 and 33 all map to 7. Code 136 is reachable
        // because frame 32 reads the key code as unsigned.
        this.keyMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 12}, new int[]{6, 2}, new int[]{7, 18}, new int[]{8, 26}, new int[]{9, 21}, new int[]{10, 0}, new int[]{17, 7}, new int[]{18, 8}, new int[]{19, 5}, new int[]{20, 54}, new int[]{21, 2}, new int[]{22, 21}, new int[]{23, 56}, new int[]{24, 58}, new int[]{25, 38}, new int[]{26, 40}, new int[]{27, 41}, new int[]{28, 42}, new int[]{29, 43}, new int[]{30, 44}, new int[]{31, 45}, new int[]{33, 7}, new int[]{34, 8}, new int[]{35, 29}, new int[]{36, 31}, new int[]{37, 30}, new int[]{38, 3}, new int[]{39, 4}, new int[]{40, 55}, new int[]{41, 1}, new int[]{42, 25}, new int[]{43, 64}, new int[]{44, 63}, new int[]{45, 18}, new int[]{46, 13}, new int[]{47, 24}, new int[]{48, 5}, new int[]{49, 29}, new int[]{136, 13}};
        // Gives slotOne = 1, slotTwo = 2 and slotThree = 3. These must stay equal to the literal
        // keys used in pollTask.
        this.slotOne = 0 + 1;
        this.slotTwo = this.slotOne + 1;
        this.slotThree = this.slotTwo + 1;
    }

    /**
     * Handles UI air commands as params[0] = command and params[1] = value. Arrays shorter than 2
     * are ignored. Of the ids placed in settings.airCommands, only 33, 38, 67 and 68 produce a
     * frame here.
     */
    @Override
    public void onSwitchCommand(int[] params) {
        if (params != null && params.length >= 2) {
            int codeCmd = params[0];
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + params[0] + "      value = " + params[1]);
            switch (codeCmd) {
                case 33:
                    // Command 33 sends sub-code 4 for a nonzero value and 3 for 0. Command 38
                    // below sends 5 for nonzero and 6 for 0.
                    if (params[1] != 0) {
                        ToolkitDev.writeMcu(227, 166, 2, 4, 0);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 166, 2, 3, 0);
                        return;
                    }
                case 38:
                    if (params[1] != 0) {
                        ToolkitDev.writeMcu(227, 166, 2, 5, 0);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 166, 2, 6, 0);
                        return;
                    }
                case 67:
                    // Values 2 to 5 map to sub-codes 1 to 4 (value minus 1) on command 167, the
                    // same frames the touch handler in cmd sends. Value 1 and anything else send
                    // nothing.
                    switch (params[1]) {
                        case 2:
                            ToolkitDev.writeMcu(227, 167, 1, 1);
                            return;
                        case 3:
                            ToolkitDev.writeMcu(227, 167, 1, 2);
                            return;
                        case 4:
                            ToolkitDev.writeMcu(227, 167, 1, 3);
                            return;
                        case 5:
                            ToolkitDev.writeMcu(227, 167, 1, 4);
                            return;
                        default:
                            return;
                    }
                case 68:
                    // -90 has the same low 8 bits as 166. Values 1 to 8 pair off onto sub-codes 10
                    // to 13, with 0 for odd values and 200 for even ones; for example, value 4
                    // sends 11, 200. Values 9 and 10 send sub-codes 1 and 2.
                    if (params[1] == 1) {
                        ToolkitDev.writeMcu(227, -90, 2, 10, 0);
                        return;
                    }
                    if (params[1] == 2) {
                        ToolkitDev.writeMcu(227, -90, 2, 10, 200);
                        return;
                    }
                    if (params[1] == 3) {
                        ToolkitDev.writeMcu(227, -90, 2, 11, 0);
                        return;
                    }
                    if (params[1] == 4) {
                        ToolkitDev.writeMcu(227, -90, 2, 11, 200);
                        return;
                    }
                    if (params[1] == 5) {
                        ToolkitDev.writeMcu(227, -90, 2, 12, 0);
                        return;
                    }
                    if (params[1] == 6) {
                        ToolkitDev.writeMcu(227, -90, 2, 12, 200);
                        return;
                    }
                    if (params[1] == 7) {
                        ToolkitDev.writeMcu(227, -90, 2, 13, 0);
                        return;
                    }
                    if (params[1] == 8) {
                        ToolkitDev.writeMcu(227, -90, 2, 13, 200);
                        return;
                    }
                    if (params[1] == 9) {
                        ToolkitDev.writeMcu(227, -90, 2, 1, 0);
                        return;
                    }
                    if (params[1] == 10) {
                        ToolkitDev.writeMcu(227, -90, 2, 2, 0);
                        return;
                    }
                    // Value 11 sends 0 to each of sub-codes 10 to 13, and value 12 sends 200 to
                    // each, as four separate frames.
                    if (params[1] == 11) {
                        ToolkitDev.writeMcu(227, -90, 2, 10, 0);
                        ToolkitDev.writeMcu(227, -90, 2, 11, 0);
                        ToolkitDev.writeMcu(227, -90, 2, 12, 0);
                        ToolkitDev.writeMcu(227, -90, 2, 13, 0);
                        return;
                    } else if (params[1] == 12) {
                        ToolkitDev.writeMcu(227, -90, 2, 10, 200);
                        ToolkitDev.writeMcu(227, -90, 2, 11, 200);
                        ToolkitDev.writeMcu(227, -90, 2, 12, 200);
                        ToolkitDev.writeMcu(227, -90, 2, 13, 200);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Order is paramStore tick, then ACC-on hook, then the three periodic senders every source
     * gets; onRelease removes the same items. Settings receive defaults first, and lastSource may
     * then override orientation, clear packageNames or add the navigation receiver.
     */
    @Override
    public void onInit() {
        this.paramStore.addTick();
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        CanbusFactory.addToQueueJ(this.sourceCommandTask);
        CanbusFactory.addToQueueJ(this.sendTimeTask);
        CanbusFactory.addToQueueJ(this.sendAirStatusTask);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.kind = 1;
        this.settings.priority = 1;
        this.settings.delayMs = 0;
        this.settings.autoStart = 1;
        this.settings.orientation = 0;
        this.settings.landscape = 0;
        switch (CanBusState.lastSource) {
            case 3473861:
            case 4719044:
            case 7471543:
            case 7668167:
            case 10158534:
            case 11010500:
                // Configuration.ORIENTATION_PORTRAIT is 1. In portrait these sources get
                // orientation 0 with landscape 1; otherwise they get orientation 1 with landscape
                // left at 0.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.orientation = 0;
                    this.settings.landscape = 1;
                    break;
                }
                this.settings.orientation = 1;
                break;
            case 4391351:
                this.settings.landscape = 1;
                break;
            // Only this source queues sendRangeStatusTask, and it also sets packageNames to null.
            case 4784580:
                CanbusFactory.addToQueueJ(this.sendRangeStatusTask);
                this.settings.packageNames = null;
                break;
            // These three sources receive navigation broadcasts. The receiver is kept in
            // navReceiver so that onRelease can unregister it.
            case 393668:
            case 1376708:
            case 3539397:
                this.navReceiver = new NavRouteReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
                App.getInstance().registerReceiver(this.navReceiver, filter);
                break;
            default:
                break;
        }
        // Set after the switch, so every source gets the same command list.
        this.settings.airCommands = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 55, 56, 67};
    }

    /**
     * Dispatches UI commands by canId. Ids 0 to 7 become fixed-shape MCU frames or setter calls,
     * and 1029 maps screen touches to the four 167 sub-codes. Short or null arrays are dropped
     * without a frame.
     */
    @Override
    public void cmd(int canId, int[] valuesInt, float[] valuesFloat, String[] valuesString) {
        switch (canId) {
            case 0:
                if (valuesInt != null && valuesInt.length > 2) {
                    // For id 0, valuesInt[0] is the command byte and [1] and [2] are the two
                    // payload values. Sub-command 52 is not sent; instead, valuesInt[2] is stored
                    // as ventMode.
                    if (valuesInt[1] != 52) {
                        ToolkitDev.writeMcu(227, valuesInt[0], 2, valuesInt[1], valuesInt[2]);
                        return;
                    } else {
                        setVentMode(valuesInt[2]);
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                if (valuesInt != null && valuesInt.length > 0) {
                    setFanLevel(valuesInt[0]);
                }
                return;
            case 2:
                // The third byte always equals the number of values copied. That is why command
                // 132 carries 5 values for id 3 but 2 for id 4.
                if (hasLength(valuesInt, 6)) {
                    ToolkitDev.writeMcu(227, 134, 6, valuesInt[0], valuesInt[1], valuesInt[2], valuesInt[3], valuesInt[4], valuesInt[5]);
                    return;
                }
                return;
            case 3:
                if (hasLength(valuesInt, 5)) {
                    ToolkitDev.writeMcu(227, 132, 5, valuesInt[0], valuesInt[1], valuesInt[2], valuesInt[3], valuesInt[4]);
                    return;
                }
                return;
            case 4:
                if (hasLength(valuesInt, 2)) {
                    ToolkitDev.writeMcu(227, 132, 2, valuesInt[0], valuesInt[1]);
                    return;
                }
                return;
            case 5:
                if (hasLength(valuesInt, 2)) {
                    ToolkitDev.writeMcu(227, 144, 2, valuesInt[0], valuesInt[1]);
                    return;
                }
                return;
            case 6:
                if (valuesInt != null && valuesInt.length > 0) {
                    setAirCycle(valuesInt[0]);
                }
                return;
            case 7:
                if (hasLength(valuesInt, 2)) {
                    ToolkitDev.writeMcu(227, 135, 2, valuesInt[0], valuesInt[1]);
                    return;
                }
                return;
            case 1029:
                // The touch layout is defined on a 1024x600 reference and scaled to the real
                // screen; on 1280x720, the top-left box is x below 450 and y below 180. Only touch
                // state 0 in a non-portrait orientation sends anything.
                if (hasLength(valuesInt, 3)) {
                    ObjApp.getMsgView().log(LogType.CANBUS, "touch_x = " + valuesInt[1] + "\\\\\\touch_y = " + valuesInt[2] + "touch_state = " + valuesInt[0]);
                    if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                        int touchX = valuesInt[1];
                        int touchY = valuesInt[2];
                        if (valuesInt[0] == 0) {
                            // Order matters. The top-left box (sub-code 1) is tested first through
                            // the negated condition, then the left strip (3), the middle strip (4)
                            // and the bottom-left box (2). A touch matching none sends nothing.
                            if (touchX >= (ObjApp.getWidth() * 360) / 1024 || touchY >= (ObjApp.getHeight() * 150) / 600) {
                                if (touchX < (ObjApp.getWidth() * 100) / 1024 && touchY < (ObjApp.getHeight() * 450) / 600 && touchY > (ObjApp.getHeight() * 200) / 600) {
                                    ToolkitDev.writeMcu(227, 167, 1, 3);
                                    return;
                                } else if (touchX < (ObjApp.getWidth() * 420) / 1024 && touchX > (ObjApp.getWidth() * 220) / 1024 && touchY < (ObjApp.getHeight() * 450) / 600 && touchY > (ObjApp.getHeight() * 200) / 600) {
                                    ToolkitDev.writeMcu(227, 167, 1, 4);
                                    return;
                                } else if (touchX < (ObjApp.getWidth() * 260) / 1024 && touchY > (ObjApp.getHeight() * 480) / 600) {
                                    ToolkitDev.writeMcu(227, 167, 1, 2);
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                ToolkitDev.writeMcu(227, 167, 1, 1);
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Decodes one frame: data[start] is the type and fields begin at start + 2, with byte start +
     * 1 never read. Apart from type -1, dataLength is not consulted; each case instead checks with
     * frameFits that its highest index lies inside the array.
     */
    @Override
    public void parseFrame(byte[] data, int start, int dataLength) {
        // Guarantees start is a valid index, which frameFits relies on to keep data.length - start
        // positive.
        if (data == null || start < 0 || start >= data.length) {
            return;
        }
        byte data0 = data[start];
        switch (data0) {
            case -1:
                // Type -1 carries a display name in bytes from start + 2 onward, decoded with the
                // platform default charset. A dataLength of 2 gives an empty name.
                if (dataLength >= 2 && frameFits(data, start, dataLength)) {
                    CanbusFactory.setDisplayName(new String(data, start + 2, dataLength - 2));
                }
                return;
            case 22: {
                if (!frameFits(data, start, 4)) {
                    return;
                }
                // Little-endian 16-bit value divided by 16: bytes 64 and 6 give 1600, then 100.
                int low = data[start + 2] & 255;
                CanbusFactory.sendParam(1031, ((data[start + 3] & 255) << 8 | low) / 16);
                return;
            }
            case 41:
                if (!frameFits(data, start, 4)) {
                    return;
                }
                // Skipped once guideFlagOn has been set by frame 125/8, so this type then stops
                // feeding the steering angle.
                if (!guideFlagOn) {
                    CanbusFactory.sendSteerAngleSigned16(data[start + 3], data[start + 2], false, 5500);
                }
                return;
            case 125:
                if (!frameFits(data, start, 3)) {
                    return;
                }
                switch (data[start + 2] & 255) {
                    case 1: {
                        if (!frameFits(data, start, 4)) {
                            return;
                        }
                        int lights = data[start + 3];
                        // The system property chooses which of the two Type1Xp1Data calls receives
                        // bits 3 and 4. A missing property reads as 0.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View(lights >> 3 & 1, lights >> 4 & 1, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(lights >> 3 & 1, lights >> 4 & 1, 0);
                        }
                        if (fanLevel == 1) {
                            // Which turn signal bit opens the side camera depends on the mirrored setting
                            int toggle = CanBusState.reverseFlag == 0 ? lights >> 3 & 1 : lights >> 4 & 1;
                            // Edge-triggered. A rising edge opens the right camera unless it is
                            // already on top, pulses 4,32 then 4,0 on command 133, and starts the
                            // 20-tick countdown. A falling edge before the countdown ends waits 4
                            // seconds through deferredCheck; otherwise the camera closes at once.
                            if (this.lastToggle != toggle) {
                                this.lastToggle = toggle;
                                if (this.lastToggle == 1) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusFactory.enableRightCamera();
                                        ToolkitDev.writeMcu(227, 133, 2, 4, 32);
                                        ToolkitDev.writeMcu(227, 133, 2, 4, 0);
                                    }
                                    this.countdownTicks = 20;
                                    BusSender.schedule(this.countdownTask);
                                } else if (this.countdownTicks > 0) {
                                    // Removing before posting keeps at most one pending
                                    // deferredCheck. Repeated releases therefore restart the
                                    // 4-second wait instead of stacking closes.
                                    HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this.deferredCheck);
                                    HandlerHelper.postDelayed(HandlerRemove.getInstance(), this.deferredCheck, 4000L);
                                } else {
                                    if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusFactory.refreshRightCamera();
                                    }
                                    BusSender.unschedule(this.countdownTask);
                                }
                            }
                        }
                        return;
                    }
                    case 3: {
                        if (!frameFits(data, start, 5)) {
                            return;
                        }
                        // Masking with 65280 drops the sign extension of the signed byte. Bytes 16
                        // and 39 give 10000, divided by 100 to 100, which is sent as parameter
                        // 1031 and to the widget slots as {1, 100}.
                        int high = data[start + 4] << 8 & 65280;
                        int result = (data[start + 3] & 255 | high) / 100;
                        CanbusFactory.sendParam(1031, result);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, result}, null, null);
                        return;
                    }
                    case 8:
                        if (!frameFits(data, start, 5)) {
                            return;
                        }
                        // guideFlagOn is set after forwarding, so frame 41 is ignored from now on.
                        CanbusFactory.sendSteerAngleSigned16(data[start + 3], data[start + 4], true, 540);
                        guideFlagOn = true;
                        return;
                    default:
                        return;
                }
            case 48: {
                if (!frameFits(data, start, 3)) {
                    return;
                }
                int reverse = data[start + 2] >> 7 & 1;
                // Acts only when airCycle is 1 and DataMain.sHostBackcar is 0. Then bit 7 set
                // opens the right camera unless it is on top, and bit 7 clear closes it if it is
                // on top.
                if (airCycle == 1 && DataMain.sHostBackcar == 0) {
                    if (reverse != 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
                return;
            }
            case 49:
                if (!frameFits(data, start, 3)) {
                    return;
                }
                // Bit 7 set calls setArmBackCar(1) and clear calls setArmBackCar(0). No comparison
                // with the previous frame is made, so every frame repeats the call.
                if ((data[start + 2] & 128) == 128) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
            case 82: {
                if (!frameFits(data, start, 4)) {
                    return;
                }
                byte item = data[start + 2];
                byte value = data[start + 3];
                // Maps item to parameter: items 0 and 1 go to 116 and 115; 2 to 51 and 53 to 56 go
                // to item + 115; 58 to 73 go to item + 114; 74 to 79 go to item + 115; 80 and 81
                // go to 202 and 203. Toggle items send 1 only for value 1, else 0. The rest pass
                // the signed byte, so 255 arrives as -1. Items 52 and 57 send nothing.
                if (item == 1) {
                    CanbusFactory.sendParam(115, value != 1 ? 0 : 1);
                } else if (item == 0) {
                    CanbusFactory.sendParam(116, value != 1 ? 0 : 1);
                } else if (item == 2) {
                    CanbusFactory.sendParam(117, value != 1 ? 0 : 1);
                } else if (item == 3) {
                    CanbusFactory.sendParam(118, value != 1 ? 0 : 1);
                } else if (item == 4) {
                    CanbusFactory.sendParam(119, value != 1 ? 0 : 1);
                } else if (item == 5) {
                    CanbusFactory.sendParam(120, value != 1 ? 0 : 1);
                } else if (item == 6) {
                    CanbusFactory.sendParam(121, value != 1 ? 0 : 1);
                } else if (item == 7) {
                    CanbusFactory.sendParam(122, value != 1 ? 0 : 1);
                } else if (item == 8) {
                    CanbusFactory.sendParam(123, value != 1 ? 0 : 1);
                } else if (item == 9) {
                    CanbusFactory.sendParam(124, value != 1 ? 0 : 1);
                } else if (item == 10) {
                    CanbusFactory.sendParam(125, value);
                } else if (item == 11) {
                    CanbusFactory.sendParam(126, value);
                } else if (item == 12) {
                    CanbusFactory.sendParam(127, value != 1 ? 0 : 1);
                } else if (item == 13) {
                    CanbusFactory.sendParam(128, value);
                } else if (item == 14) {
                    CanbusFactory.sendParam(129, value);
                } else if (item == 15) {
                    CanbusFactory.sendParam(130, value);
                } else if (item == 16) {
                    CanbusFactory.sendParam(131, value != 1 ? 0 : 1);
                } else if (item == 17) {
                    CanbusFactory.sendParam(132, value != 1 ? 0 : 1);
                } else if (item == 18) {
                    CanbusFactory.sendParam(133, value);
                } else if (item == 19) {
                    CanbusFactory.sendParam(134, value != 1 ? 0 : 1);
                } else if (item == 20) {
                    CanbusFactory.sendParam(135, value != 1 ? 0 : 1);
                } else if (item == 21) {
                    CanbusFactory.sendParam(136, value);
                } else if (item == 22) {
                    CanbusFactory.sendParam(137, value);
                } else if (item == 23) {
                    CanbusFactory.sendParam(138, value != 1 ? 0 : 1);
                } else if (item == 24) {
                    CanbusFactory.sendParam(139, value != 1 ? 0 : 1);
                } else if (item == 25) {
                    CanbusFactory.sendParam(140, value != 1 ? 0 : 1);
                } else if (item == 26) {
                    CanbusFactory.sendParam(141, value != 1 ? 0 : 1);
                } else if (item == 27) {
                    CanbusFactory.sendParam(142, value != 1 ? 0 : 1);
                } else if (item == 28) {
                    CanbusFactory.sendParam(143, value);
                } else if (item == 29) {
                    CanbusFactory.sendParam(144, value != 1 ? 0 : 1);
                } else if (item == 30) {
                    CanbusFactory.sendParam(145, value);
                } else if (item == 31) {
                    CanbusFactory.sendParam(146, value != 1 ? 0 : 1);
                } else if (item == 32) {
                    CanbusFactory.sendParam(147, value);
                } else if (item == 33) {
                    CanbusFactory.sendParam(148, value);
                } else if (item == 34) {
                    CanbusFactory.sendParam(149, value);
                } else if (item == 35) {
                    CanbusFactory.sendParam(150, value != 1 ? 0 : 1);
                } else if (item == 36) {
                    CanbusFactory.sendParam(151, value != 1 ? 0 : 1);
                } else if (item == 37) {
                    CanbusFactory.sendParam(152, value != 1 ? 0 : 1);
                } else if (item == 38) {
                    CanbusFactory.sendParam(153, value != 1 ? 0 : 1);
                } else if (item == 39) {
                    CanbusFactory.sendParam(154, value);
                } else if (item == 40) {
                    CanbusFactory.sendParam(155, value);
                } else if (item == 41) {
                    CanbusFactory.sendParam(156, value);
                } else if (item == 42) {
                    CanbusFactory.sendParam(157, value != 1 ? 0 : 1);
                } else if (item == 43) {
                    CanbusFactory.sendParam(158, value != 1 ? 0 : 1);
                } else if (item == 44) {
                    CanbusFactory.sendParam(159, value != 1 ? 0 : 1);
                } else if (item == 45) {
                    CanbusFactory.sendParam(160, value != 1 ? 0 : 1);
                } else if (item == 46) {
                    CanbusFactory.sendParam(161, value != 1 ? 0 : 1);
                } else if (item == 47) {
                    CanbusFactory.sendParam(162, value != 1 ? 0 : 1);
                } else if (item == 48) {
                    CanbusFactory.sendParam(163, value != 1 ? 0 : 1);
                } else if (item == 49) {
                    CanbusFactory.sendParam(164, value != 1 ? 0 : 1);
                } else if (item == 50) {
                    CanbusFactory.sendParam(165, value);
                } else if (item == 51) {
                    CanbusFactory.sendParam(166, value != 1 ? 0 : 1);
                } else if (item == 53) {
                    CanbusFactory.sendParam(168, value != 1 ? 0 : 1);
                } else if (item == 54) {
                    CanbusFactory.sendParam(169, value != 1 ? 0 : 1);
                } else if (item == 55) {
                    CanbusFactory.sendParam(170, value);
                } else if (item == 56) {
                    CanbusFactory.sendParam(171, value);
                } else if (item == 58) {
                    CanbusFactory.sendParam(172, value);
                } else if (item == 59) {
                    CanbusFactory.sendParam(173, value);
                } else if (item == 60) {
                    CanbusFactory.sendParam(174, value);
                } else if (item == 61) {
                    CanbusFactory.sendParam(175, value);
                } else if (item == 62) {
                    CanbusFactory.sendParam(176, value);
                } else if (item == 63) {
                    CanbusFactory.sendParam(177, value);
                } else if (item == 64) {
                    CanbusFactory.sendParam(178, value);
                } else if (item == 65) {
                    CanbusFactory.sendParam(179, value);
                } else if (item == 66) {
                    CanbusFactory.sendParam(180, value);
                } else if (item == 67) {
                    CanbusFactory.sendParam(181, value);
                } else if (item == 68) {
                    CanbusFactory.sendParam(182, value);
                } else if (item == 69) {
                    CanbusFactory.sendParam(183, value);
                } else if (item == 70) {
                    CanbusFactory.sendParam(184, value);
                } else if (item == 71) {
                    CanbusFactory.sendParam(185, value);
                } else if (item == 72) {
                    CanbusFactory.sendParam(186, value);
                } else if (item == 73) {
                    CanbusFactory.sendParam(187, value);
                } else if (item == 74) {
                    CanbusFactory.sendParam(189, value);
                } else if (item == 75) {
                    CanbusFactory.sendParam(190, value);
                } else if (item == 76) {
                    CanbusFactory.sendParam(191, value);
                } else if (item == 77) {
                    CanbusFactory.sendParam(192, value);
                } else if (item == 78) {
                    CanbusFactory.sendParam(193, value);
                } else if (item == 79) {
                    CanbusFactory.sendParam(194, value);
                } else if (item == 80) {
                    CanbusFactory.sendParam(202, value);
                } else if (item == 81) {
                    CanbusFactory.sendParam(203, value);
                } else if (item == 128) {
                    CanbusFactory.sendParam(188, value);
                }
                return;
            }
            case 83:
                if (!frameFits(data, start, 15)) {
                    return;
                }
                // Two big-endian 32-bit values, from bytes 2 to 5 and 6 to 9. Each byte is masked
                // into its own lane so negative bytes do not spill into higher bits; bytes 0, 0,
                // 1, 0 give 256.
                CanbusFactory.sendParam(195, (data[start + 2] << 24) & (-16777216) | ((data[start + 3] << 16) & 16711680) | ((data[start + 4] << 8) & 65280) | (data[start + 5] & 255));
                CanbusFactory.sendParam(196, (data[start + 6] << 24) & (-16777216) | ((data[start + 7] << 16) & 16711680) | ((data[start + 8] << 8) & 65280) | (data[start + 9] & 255));
                // Parameters 197 and 201 are sent as one-element arrays, the rest as plain ints.
                // Byte 13 is the high byte of the 16-bit value for 201.
                CanbusFactory.sendParam(197, new int[]{(data[start + 10] >> 1) & 1});
                CanbusFactory.sendParam(198, (data[start + 10] >> 0) & 1);
                CanbusFactory.sendParam(199, data[start + 11] & 255);
                CanbusFactory.sendParam(200, data[start + 12] & 255);
                CanbusFactory.sendParam(201, new int[]{(data[start + 14] & 255) | ((data[start + 13] << 8) & 65280)});
                return;
            case 32: {
                if (!frameFits(data, start, 4)) {
                    return;
                }
                byte data2 = data[start + 2];
                byte data3 = data[start + 3];
                // When no pair matches, the search leaves index at keyMap.length, and every later
                // keyMap[index] access is guarded by that bound. matchIndex changes only on a
                // match with a nonzero code, so it keeps the pending key for the release path.
                this.keyCode = data2 & 255;
                int index = 0;
                while (index < this.keyMap.length) {
                    if (this.keyCode == this.keyMap[index][0]) {
                        if (this.keyCode != 0) {
                            this.matchIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                switch (this.keyCode) {
                    case 33:
                        // For these four codes the second field is a repeat count: 3 sends three
                        // presses and one release, and 0 sends only the release. They return
                        // before any source-specific handling.
                        for (int i = 0; i < (data3 & 255); i++) {
                            BusSender.sendKey(7, 0);
                        }
                        BusSender.sendKey(7, 1);
                        return;
                    case 34:
                        for (int i = 0; i < (data3 & 255); i++) {
                            BusSender.sendKey(8, 0);
                        }
                        BusSender.sendKey(8, 1);
                        return;
                    case 36:
                        for (int i = 0; i < (data3 & 255); i++) {
                            BusSender.sendKey(31, 0);
                        }
                        BusSender.sendKey(31, 1);
                        return;
                    case 37:
                        for (int i = 0; i < (data3 & 255); i++) {
                            BusSender.sendKey(30, 0);
                        }
                        BusSender.sendKey(30, 1);
                        return;
                    default:
                        break;
                }
                int source = CanBusState.lastSource;
                int pressed = data3 & 255;
                // Sources fall into three key schemes. This group remaps keys 3, 4, 7, 26 and 27
                // by phone state, the next group swaps keys 3 and 4, and all others use keyMap
                // directly.
                if (source == 7406007 || source == 8257975 || source == 11469239
                        || source == 262596 || source == 328132 || source == 1376708
                        || source == 4784580 || source == 3408325
                        || source == 3473861 || source == 3539397) {
                    switch (this.keyCode) {
                        case 3:
                            // Remapped keys send press and release back to back when pressed is 1.
                            // Any other value returns at once, so these keys never reach the
                            // release path below.
                            if (pressed == 1) {
                                int phone = DataBt.sPhoneState;
                                // Outside phone states 3, 4 and 5, key 3 goes out as 3; during
                                // them it goes out as 26. Key 27 below follows the same rule with
                                // 41 and 26.
                                if (phone != 3 && phone != 4 && phone != 5) {
                                    BusSender.sendKey(3, 0);
                                    BusSender.sendKey(3, 1);
                                } else {
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                }
                            }
                            return;
                        case 4:
                            if (pressed == 1) {
                                // In phone state 4, keys 4 and 26 become 18; otherwise they send 4
                                // and 40. Key 7 becomes 18, except for source 3539397 outside
                                // state 4, where it is 13.
                                if (DataBt.sPhoneState != 4) {
                                    BusSender.sendKey(4, 0);
                                    BusSender.sendKey(4, 1);
                                } else {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                }
                            }
                            return;
                        case 7:
                            if (pressed == 1) {
                                if (source == 3539397) {
                                    if (DataBt.sPhoneState != 4) {
                                        BusSender.sendKey(13, 0);
                                        BusSender.sendKey(13, 1);
                                    } else {
                                        BusSender.sendKey(18, 0);
                                        BusSender.sendKey(18, 1);
                                    }
                                } else {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                }
                            }
                            return;
                        case 26:
                            if (pressed == 1) {
                                if (DataBt.sPhoneState != 4) {
                                    BusSender.sendKey(40, 0);
                                    BusSender.sendKey(40, 1);
                                } else {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                }
                            }
                            return;
                        case 27:
                            if (pressed == 1) {
                                int phone = DataBt.sPhoneState;
                                if (phone != 3 && phone != 4 && phone != 5) {
                                    BusSender.sendKey(41, 0);
                                    BusSender.sendKey(41, 1);
                                } else {
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                }
                            }
                            return;
                        default:
                            // Keys without a special case: a nonzero value sends only the keyMap
                            // press and returns, while 0 falls out of the switch into the release
                            // path below.
                            if (pressed != 0) {
                                if (index < this.keyMap.length) {
                                    BusSender.sendKey(this.keyMap[index][1], 0);
                                }
                                return;
                            }
                            break;
                    }
                } else if (source == 7471543 || source == 11010500) {
                    switch (this.keyCode) {
                        case 3:
                            if (pressed == 1) {
                                int phone = DataBt.sPhoneState;
                                if (phone != 3 && phone != 5) {
                                    BusSender.sendKey(4, 0);
                                    BusSender.sendKey(4, 1);
                                } else {
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                }
                            }
                            return;
                        case 4:
                            if (pressed == 1) {
                                if (DataBt.sPhoneState != 4) {
                                    BusSender.sendKey(3, 0);
                                    BusSender.sendKey(3, 1);
                                } else {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                }
                            }
                            return;
                        default:
                            if (pressed != 0) {
                                if (index < this.keyMap.length) {
                                    BusSender.sendKey(this.keyMap[index][1], 0);
                                }
                                return;
                            }
                            break;
                    }
                } else if (pressed == 1) {
                    if (index < this.keyMap.length) {
                        BusSender.sendKey(this.keyMap[index][1], 0);
                    }
                    return;
                }
                // Key released: send the release for the last pressed key
                int last = this.matchIndex;
                // 255 marks no pending press. Resetting it afterwards stops a second release frame
                // from sending another release.
                if (last < this.keyMap.length && last != 255) {
                    BusSender.sendKey(this.keyMap[last][1], 1);
                }
                this.matchIndex = 255;
                return;
            }
            case 33:
                if (!frameFits(data, start, 6)) {
                    return;
                }
                byte data22 = data[start + 2];
                // Bits 6 down to 0 of byte 2 go to parameters 38, 53, 13, 11, 12, 65 and 16, in
                // that order. Byte 3 goes unsigned to 21.
                CanbusFactory.sendParam(38, (data22 >> 6) & 1);
                CanbusFactory.sendParam(53, (data22 >> 5) & 1);
                CanbusFactory.sendParam(13, (data22 >> 4) & 1);
                CanbusFactory.sendParam(11, (data22 >> 3) & 1);
                CanbusFactory.sendParam(12, (data22 >> 2) & 1);
                CanbusFactory.sendParam(65, (data22 >> 1) & 1);
                CanbusFactory.sendParam(16, (data22 >> 0) & 1);
                CanbusFactory.sendParam(21, data[start + 3] & 255);
                int data22_f = data[start + 4] & 255;
                // Byte 4 sets the three flags 18, 19 and 20 and is also sent raw as 77. For
                // example, 4 gives 1, 0, 1, and any value above 4 clears all three.
                switch (data22_f) {
                    case 0:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 1:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 2:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 4:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        break;
                    default:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                }
                CanbusFactory.sendParam(77, data22_f);
                int data22_dynLenManual = data[start + 5] & 255;
                // Byte 5 is sent to 27 unchanged, except that 0 becomes -2 and 30 becomes -3.
                if (data22_dynLenManual == 0) {
                    CanbusFactory.sendParam(27, -2);
                    return;
                } else if (data22_dynLenManual == 30) {
                    CanbusFactory.sendParam(27, -3);
                    return;
                } else {
                    CanbusFactory.sendParam(27, data22_dynLenManual);
                    return;
                }
            case 34:
                if (!frameFits(data, start, 6)) {
                    return;
                }
                // Each rear sensor byte is read unsigned and passed through
                // CanbusState.encodeSwing before reaching HandlerMain.
                HandlerMain.radarRl(CanbusState.encodeSwing(data[start + 2] & 255));
                HandlerMain.radarRml(CanbusState.encodeSwing(data[start + 3] & 255));
                HandlerMain.radarRmr(CanbusState.encodeSwing(data[start + 4] & 255));
                HandlerMain.radarRr(CanbusState.encodeSwing(data[start + 5] & 255));
                return;
            case 35:
                if (!frameFits(data, start, 6)) {
                    return;
                }
                int data35_dynLenManual = data[start + 2] & 255;
                int data3_sub_f = data[start + 3] & 255;
                int data4_sub_f = data[start + 4] & 255;
                int data5_sub_f = data[start + 5] & 255;
                // With ventMode 1 the frame drives the right camera: a 0 in byte 5 starts
                // cleanupTask with 4 ticks, and any other value opens the camera. The radar popup
                // is skipped, but the stored and displayed sensor values below are still updated.
                if (ventMode == 1) {
                    if (data5_sub_f == 0) {
                        this.remainingTicks = 4;
                        BusSender.post(this.cleanupTask);
                    } else {
                        CanbusFactory.enableRightCamera();
                    }
                } else if (data35_dynLenManual != 0 || data3_sub_f != 0 || data4_sub_f != 0 || data5_sub_f != 0) {
                    // The radar pops up only when some sensor is nonzero, at least one differs
                    // from the previous frame, and sHostBackcar is 0. It then sets
                    // CanbusState.radarnum to 4 and posts CanbusState.countdownTask. All four at 0
                    // hides the radar.
                    if (CanbusState.RadarFl != data35_dynLenManual || CanbusState.RadarFml != data3_sub_f || CanbusState.RadarFmr != data4_sub_f || CanbusState.RadarFr != data5_sub_f) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            CanbusState.radarnum = 4;
                            BusSender.post(CanbusState.countdownTask);
                        }
                    }
                } else {
                    HandlerMain.radar(0);
                }
                // Stored after the comparison above, so the next frame is compared with this one.
                CanbusState.RadarFl = data35_dynLenManual;
                CanbusState.RadarFml = data3_sub_f;
                CanbusState.RadarFmr = data4_sub_f;
                CanbusState.RadarFr = data5_sub_f;
                HandlerMain.radarFl(CanbusState.encodeSwing(data[start + 2] & 255));
                HandlerMain.radarFml(CanbusState.encodeSwing(data[start + 3] & 255));
                HandlerMain.radarFmr(CanbusState.encodeSwing(data[start + 4] & 255));
                HandlerMain.radarFr(CanbusState.encodeSwing(data[start + 5] & 255));
                return;
            case 56:
                if (!frameFits(data, start, 10)) {
                    return;
                }
                // Bytes 2 to 5 go to parameters 106 to 109, and bytes 6 to 9 go to the lower ids
                // 102 to 105.
                CanbusFactory.sendParam(106, data[start + 2] & 255);
                CanbusFactory.sendParam(107, data[start + 3] & 255);
                CanbusFactory.sendParam(108, data[start + 4] & 255);
                CanbusFactory.sendParam(109, data[start + 5] & 255);
                CanbusFactory.sendParam(102, data[start + 6] & 255);
                CanbusFactory.sendParam(103, data[start + 7] & 255);
                CanbusFactory.sendParam(104, data[start + 8] & 255);
                CanbusFactory.sendParam(105, data[start + 9] & 255);
                return;
            case 57:
                if (!frameFits(data, start, 6)) {
                    return;
                }
                CanbusFactory.sendParam(110, data[start + 2] & 255);
                CanbusFactory.sendParam(111, data[start + 3] & 255);
                CanbusFactory.sendParam(112, data[start + 4] & 255);
                CanbusFactory.sendParam(113, data[start + 5] & 255);
                return;
            case 58: {
                if (!frameFits(data, start, 5)) {
                    return;
                }
                byte doors = data[start + 2];
                // Bits 5 and 4 go to parameters 1 and 2, swapped when CanBusState.reverseFlag is
                // nonzero. Bits 3 to 0 go to 3, 4, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doors >> 5) & 1);
                    CanbusFactory.sendParam(2, (doors >> 4) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 4) & 1);
                    CanbusFactory.sendParam(2, (doors >> 5) & 1);
                }
                CanbusFactory.sendParam(3, (doors >> 3) & 1);
                CanbusFactory.sendParam(4, (doors >> 2) & 1);
                CanbusFactory.sendParam(5, (doors >> 1) & 1);
                CanbusFactory.sendParam(0, (doors >> 0) & 1);
                // Bytes 3 and 4 form a big-endian 16-bit value for parameter 100; for example, 1
                // and 44 give 300.
                int high = (data[start + 3] & 255) << 8;
                CanbusFactory.sendParam(100, data[start + 4] & 255 | high);
                return;
            }
            default:
                return;
        }
    }

    /**
     * True when count bytes starting at start exist: for a 10-byte array with start 4, counts 0 to
     * 6 fit and 7 does not. Callers must first ensure start is inside the array, as parseFrame
     * does.
     */
    private static boolean frameFits(byte[] data, int start, int count) {
        return count >= 0 && count <= data.length - start;
    }

    /**
     * Removes every queued task whether or not this source added it. navReceiver is unregistered
     * only if onInit created it, then cleared so a second call skips it.
     */
    @Override
    public void onRelease() {
        this.paramStore.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        BusSender.cancel(this.pollTask);
        CanbusFactory.removeFromQueueJ(this.sendTimeTask);
        CanbusFactory.removeFromQueueJ(this.sendRangeStatusTask);
        CanbusFactory.removeFromQueueJ(this.sendAirStatusTask);
        CanbusFactory.removeFromQueueJ(this.sourceCommandTask);
        if (this.navReceiver != null) {
            App.getInstance().unregisterReceiver(this.navReceiver);
            this.navReceiver = null;
        }
    }

    /**
     * Sends command 148 with a direction from routeIconTable, or 0 when val is 0, followed by
     * segRemainDis as 24-bit big-endian. For example, 70000 gives 1, 17 and 112, and bits above 23
     * are dropped. Icons outside 1 to 20 send nothing.
     */
    public final void sendRouteIcon(int val) {
        if (this.routeIcon > 0 && this.routeIcon < routeIconTable.length) {
            int tempDis = this.segRemainDis;
            if (val == 0) {
                ToolkitDev.writeMcu(227, 148, 4, 0, (tempDis >> 16) & 255, (tempDis >> 8) & 255, tempDis & 255);
            } else {
                ToolkitDev.writeMcu(227, 148, 4, routeIconTable[this.routeIcon], (tempDis >> 16) & 255, (tempDis >> 8) & 255, tempDis & 255);
            }
        }
    }

    /**
     * Each setter updates the static field and publishes it: 114 here, 204 for air cycle and 167
     * for vent mode. It stores the value only when it differs from the stored one, read with
     * default 0.
     */
    public final void setFanLevel(int fanLevel2) {
        fanLevel = fanLevel2;
        CanbusFactory.sendParam(114, fanLevel);
        if (this.paramStore.get(this.slotOne, 0) != fanLevel) {
            this.paramStore.putDelay(this.slotOne, fanLevel);
        }
    }

    public final void setAirCycle(int airCycle2) {
        airCycle = airCycle2;
        CanbusFactory.sendParam(204, airCycle);
        if (this.paramStore.get(this.slotTwo, 0) != airCycle) {
            this.paramStore.putDelay(this.slotTwo, airCycle);
        }
    }

    public final void setVentMode(int ventMode2) {
        ventMode = ventMode2;
        CanbusFactory.sendParam(167, ventMode);
        if (this.paramStore.get(this.slotThree, 0) != ventMode) {
            this.paramStore.putDelay(this.slotThree, ventMode);
        }
    }

    /**
     * Replays the current slot value to a newly registered callback. Ids outside 0 to 204 are
     * ignored, and mask is not used.
     */
    @Override
    public void register(IModuleCallback callback, int id, int mask) {
        if (id >= 0 && id < 205) {
            ModuleCallbackList.update(callback, id, CanBusState.slotValues[id]);
        }
    }

    /**
     * Registered in onInit for three sources. It updates the navigation fields and resends the
     * route icon whenever a watched field changes.
     */
    public class NavRouteReceiver extends BroadcastReceiver {
        public NavRouteReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            boolean isDataChanged = false;
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // Bundle.getInt returns 0 for a missing key, so absent extras compare as 0 rather than
            // failing.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                try {
                    if (bundle.getInt("KEY_TYPE") == 10019) {
                        // For KEY_TYPE 10019, state codes 8 and 10 set both flags to 1, and 2, 39,
                        // 9, 11 and 12 clear them. Other codes change nothing.
                        switch (bundle.getInt("EXTRA_STATE")) {
                            case 2:
                            case 39:
                                CAR_0439_RZC_CHANGAN_CX70.this.guideActive = 0;
                                CAR_0439_RZC_CHANGAN_CX70.this.navActive = 0;
                                isDataChanged = true;
                                break;
                            case 8:
                            case 10:
                                CAR_0439_RZC_CHANGAN_CX70.this.guideActive = 1;
                                CAR_0439_RZC_CHANGAN_CX70.this.navActive = 1;
                                isDataChanged = true;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                CAR_0439_RZC_CHANGAN_CX70.this.guideActive = 0;
                                CAR_0439_RZC_CHANGAN_CX70.this.navActive = 0;
                                isDataChanged = true;
                                break;
                        }
                    }
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        // A change in segRemainDis alone does not mark data as changed, so a new
                        // segment distance goes out only with the next change to another field.
                        if (CAR_0439_RZC_CHANGAN_CX70.this.segRemainDis != bundle.getInt("SEG_REMAIN_DIS")) {
                            CAR_0439_RZC_CHANGAN_CX70.this.segRemainDis = bundle.getInt("SEG_REMAIN_DIS");
                        }
                        if (CAR_0439_RZC_CHANGAN_CX70.this.routeRemainDis != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            CAR_0439_RZC_CHANGAN_CX70.this.routeRemainDis = bundle.getInt("ROUTE_REMAIN_DIS");
                            // Progress uses integer division and is skipped when the total is 0. A
                            // total of 10000 with 2500 remaining gives 75.
                            if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
                                CAR_0439_RZC_CHANGAN_CX70.this.routePercent = ((bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100) / bundle.getInt("ROUTE_ALL_DIS");
                            }
                            isDataChanged = true;
                        }
                        if (CAR_0439_RZC_CHANGAN_CX70.this.carDirection != bundle.getInt("CAR_DIRECTION")) {
                            CAR_0439_RZC_CHANGAN_CX70.this.carDirection = bundle.getInt("CAR_DIRECTION");
                            isDataChanged = true;
                        }
                        if (CAR_0439_RZC_CHANGAN_CX70.this.routeAllTime != bundle.getInt("ROUTE_ALL_TIME")) {
                            CAR_0439_RZC_CHANGAN_CX70.this.routeAllTime = bundle.getInt("ROUTE_ALL_TIME");
                            isDataChanged = true;
                        }
                        if (CAR_0439_RZC_CHANGAN_CX70.this.routeIcon != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                            CAR_0439_RZC_CHANGAN_CX70.this.routeIcon = bundle.getInt("ICON");
                            isDataChanged = true;
                        }
                    }
                    // Any change sends the current icon and restarts the 10-second refreshTask, so
                    // the direction is cleared only after 10 seconds without changes.
                    if (isDataChanged) {
                        CAR_0439_RZC_CHANGAN_CX70.this.sendRouteIcon(1);
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CAR_0439_RZC_CHANGAN_CX70.this.refreshTask);
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), CAR_0439_RZC_CHANGAN_CX70.this.refreshTask, 10000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final Runnable refreshTask = new Runnable() {
        public void run() {
            sendRouteIcon(0);
        }
    };

    /**
     * Runs 4 seconds after a turn-signal release that came during the countdown. It closes the
     * right camera if that is still on top and stops countdownTask.
     */
    public Runnable deferredCheck = new Runnable() {
        public void run() {
            if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                CanbusFactory.refreshRightCamera();
            }
            BusSender.unschedule(countdownTask);
        }
    };
    /**
     * Counts remainingTicks down from 4. The run that brings it to 0 or below closes the right
     * camera and cancels itself, so the close happens on the fourth run after byte 5 of frame 35
     * reads 0.
     */
    public Runnable cleanupTask = new Runnable() {
        public void run() {
            CAR_0439_RZC_CHANGAN_CX70.this.remainingTicks = CAR_0439_RZC_CHANGAN_CX70.this.remainingTicks - 1;
            if (CAR_0439_RZC_CHANGAN_CX70.this.remainingTicks <= 0) {
                CanbusFactory.refreshRightCamera();
                BusSender.cancel(cleanupTask);
            }
        }
    };
    /**
     * Only decrements countdownTicks; frame 125/1 reads the value. Unscheduling happens in
     * deferredCheck or the immediate close path, and nothing stops the count at 0.
     */
    public Runnable countdownTask = new Runnable() {
        public void run() {
            int ticks = CAR_0439_RZC_CHANGAN_CX70.this.countdownTicks;
            CAR_0439_RZC_CHANGAN_CX70.this.countdownTicks = ticks - 1;
        }
    };
    public Runnable sendAirStatusTask = new Runnable() {
        public void run() {
            CAR_0439_RZC_CHANGAN_CX70.sendAirStatus();
        }
    };
    public Runnable sendRangeStatusTask = new Runnable() {
        public void run() {
            CAR_0439_RZC_CHANGAN_CX70.sendRangeStatus();
        }
    };
    /**
     * Sends minute, hour, then 1 for a 24-hour clock or 0 otherwise, all taken from the device's
     * current time zone.
     */
    public Runnable sendTimeTask = new Runnable() {
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            ToolkitDev.writeMcu(227, 200, 3, (byte) now.minute, (byte) now.hour, (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0));
        }
    };
    /**
     * Sends one value per known lastSource after 3 on command -18, which has the same low 8 bits
     * as 238. Sources 7471543 and 11010500 share 6, and unlisted sources send nothing.
     */
    public Runnable sourceCommandTask = new Runnable() {
        public void run() {
            switch (CanBusState.lastSource) {
                case 262596:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 9);
                    return;
                case 328132:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 10);
                    return;
                case 393668:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 11);
                    return;
                case 1376708:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 12);
                    return;
                case 3408325:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 16);
                    return;
                case 3473861:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 15);
                    return;
                case 3539397:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 17);
                    return;
                case 4391351:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 5);
                    return;
                case 4719044:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 13);
                    return;
                case 4784580:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 14);
                    return;
                case 7471543:
                case 11010500:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 6);
                    return;
                case 7668167:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 20);
                    return;
                case 8257975:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 7);
                    return;
                case 10092998:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 18);
                    return;
                case 10158534:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 19);
                    return;
                case 11469239:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 8);
                    return;
                case 11469252:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 4);
                    return;
                default:
                    return;
            }
        }
    };
}
