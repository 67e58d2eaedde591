/*
 * Translates one vehicle bus protocol in both directions. parseFrame reads the command byte at
 * bytes[1 + length] and turns the payload's bit fields into CanbusFactory.sendParam ids, key
 * states, radar levels, camera switching and outside-temperature output. cmd, onSwitchCommand and
 * several runnables write outgoing frames through ToolkitDev.writeMcu, and each of those frames
 * starts with 227. onInit registers the runnables with event notifiers and the CanbusFactory
 * queue, and onRelease removes them, so the two methods must stay paired. State carries over
 * between calls: applyParams keeps the values it last sent in static fields and in statusCache,
 * and periodicTask replays them from the cache after an ACC-on event.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ObjApp;
import module.customer.DataCustomer;
import base.event.KeyEventManager;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.dvd.DataDvd;
import module.radio.EventRadio;
import module.canbus.analysis.HandlerAnalysis;
import module.radio.DataRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;
import dev.ToolkitDev;
import util.log.LogType;

public class CanbusHandler14 extends BaseModule {
    /**
     * Static values last passed through applyParams, shared by every instance. param6 holds the
     * seventh argument and the later ones shift the same way, because the sixth argument is sent
     * but never kept. The locals with the same names in parseFrame's frame 49 shadow these fields,
     * so that case never changes them.
     */
    public static int param1 = 0;
    public static int param2 = 0;
    public static int param3 = 0;
    public static int param4 = 0;
    public static int param5 = 0;
    public static int param6 = 0;
    public static int param7 = 0;
    public static int param8 = 0;
    public static int param9 = 0;
    /**
     * 温度值
     */
    public int temperatureLevel;
    /**
     * 温度单位模式
     */
    public static int tempMode = 255;
    /**
     * Last knob readings from frame 34: lastLevelA for selector 1, lastLevelB for selectors 2 to
     * 5. They are static, so they outlive a handler instance. Because they start at 255, a first
     * reading of 0 counts as a step to the right.
     */
    public static int lastLevelA = 255;
    public static int lastLevelB = 255;
    /**
     * lastDataByte is the raw key code from frame 17 byte 4. lastKeyCode is the frame 33 code with
     * bit 7 forced on. Each keeps only the latest value.
     */
    public int lastDataByte;
    public int lastKeyCode;
    /**
     * 255 means no key is held. lastMatchIndex and lastMatchIndexB both start at 255.
     */
    public int lastMatchIndex = 255;
    /**
     * Row of mappingTable remembered from the last frame 33 press and used when its release
     * arrives. 255 means none, and the constructor sets that value before any frame is parsed.
     */
    public int lastMatchIndexB;

    /**
     * Each row is {incoming code, key id}. Frame 17 looks up byte 4 in column 0. Frame 33 looks up
     * byte 2 with 0x80 or'd in, so rows below 128 can only match frame 17. Example: frame 33 byte
     * 2 = 9 becomes 137 and hits row {137, 12}, giving key 12, while frame 17 byte 4 = 9 hits row
     * {9, 33}.
     */
    public int[][] mappingTable;
    public int lastSignal;
    public int lastSourceState;
    /**
     * 右视状态
     */
    public boolean cameraLaunched;

    /**
     * Persistent store for the nine values applyParams keeps, under keys 1 to 9, which
     * periodicTask reads back. onInit calls addTick on it and onRelease calls removeTick.
     */
    public SharedPreferencesHelper statusCache;

    /**
     * The final state fields are assigned here because Java requires every final instance field to
     * be set by the end of the constructor.
     */
    public CanbusHandler14() {
        this.temperatureLevel = 0;
        this.lastMatchIndexB = 255;
        this.mappingTable = new int[][]{
                {1, 7},
                {2, 8},
                {3, 12},
                {4, 13},
                {5, 18},
                {6, 26},
                {8, 32},
                {9, 33},
                {12, 2},
                {254, 5},
                {253, -1},
                {129, 25},
                {134, 6},
                {137, 12},
                {177, 25},
                {178, 29}
        };

        this.lastSignal = 0;
        this.lastSourceState = 0;
        // 初始状态
        this.cameraLaunched = false;
        this.statusCache = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);

        this.state1 = 1;
        this.state2 = 2;
        this.state3 = 3;
        this.state4 = 4;
        this.state5 = 5;
        this.state6 = 6;
        this.state7 = 7;
        this.state8 = 8;
        this.state9 = 9;
    }

    /**
     * Registers the handler's runnables and fills the module's display config. Each registration
     * here has a matching removal in onRelease. Any registration added here needs one there too,
     * or it stays registered after release.
     */
    @Override
    public void onInit() {
        this.statusCache.addTick();
        EventUtil.NE_GPS_ANGLE.addNotify(this.steeringUpdateTask, 1);

        // An ACC-on event starts a short burst of periodicTask runs. They resend the saved
        // applyParams values and the lockState command.
        EventMain.NE_ACC_ON.addNotify(this.delayedSendTask, 1);
        // refreshRunnable is both queued and tied to radio frequency and band changes, so the
        // panel text is rebuilt whenever the tuning changes.
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        CanbusFactory.addToQueueJ(refreshRunnable);
        EventRadio.NE_RADIO_FREQ.addNotify(refreshRunnable, 1);
        EventRadio.NE_RADIO_BAND.addNotify(refreshRunnable, 1);

        ModuleConfig config = this.settings;
        config.packages = new String[]{"com.valdetra.canbus"};
        config.enabled = 1;
        config.showInfo = 0;
        config.showPanel = 0;
        config.showControls = 0;
        config.layoutMode = 0;
        config.styleMode = 0;
        config.themeMode = 0;
        config.showExtended = 0;
        config.active = 1;

        // lockState decides which display flags are turned on. States 3 and 12 keep the defaults
        // set above, with info, panel and controls off. States 11 and 22 also turn on
        // showExtended. State 17 additionally subscribes sourceSyncTask to back-car events. Any
        // other state turns on info, controls and panel; for example, lockState 5 ends with
        // showExtended 0 and the other three at 1.
        switch (CanBusState.lockState) {
            case 3:
                break;
            case 11:
            case 22:
                config.showExtended = 1;
                config.showInfo = 1;
                config.showControls = 1;
                config.showPanel = 1;
                break;
            case 12:
                break;
            case 17:
                EventMain.NE_BACKCAR.addNotify(this.sourceSyncTask, 1);
                config.showInfo = 1;
                config.showControls = 1;
                config.showPanel = 1;
                break;
            default:
                config.showInfo = 1;
                config.showControls = 1;
                config.showPanel = 1;
                break;
        }

        // Switch ids this module exposes. They match the param[0] cases handled in
        // onSwitchCommand: 33 to 39, 41 and 42, with no 40.
        this.settings.typeList = new int[]{
                33, 34, 35, 36, 37, 38, 39, 41, 42
        };

        // 竖屏时仅在宽度为 1080 时显示面板
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.showPanel = 0;

            // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. In portrait this overrides
            // whatever showPanel the lockState switch chose.
            if (ObjApp.getWidth() == 1080) {
                this.settings.showPanel = 1;
            }
        }
    }


    /**
     * Turns an app command into an MCU frame. what selects the command byte and ints fill the
     * payload. The number after 227 always equals the count of values after the command byte.
     * Cases 0 to 8 return early when too few ints are given; cases 9 to 12 index ints directly, so
     * the caller must pass enough values.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 0:
                if (!hasLength(ints, 2))
                    return;
                // 左右温度键对调
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // With persist.fyt.reversetemp set, key ids 13 and 14 are swapped with 15 and
                    // 16 before sending, and any other id passes through unchanged. Example: ints
                    // {13, 1} goes out as 227, 2, 61, 15, 1.
                    switch (ints[0]) {
                        case 13:
                            ToolkitDev.writeMcu(227, 2, 61, 15, ints[1]);
                            break;
                        case 14:
                            ToolkitDev.writeMcu(227, 2, 61, 16, ints[1]);
                            break;
                        case 15:
                            ToolkitDev.writeMcu(227, 2, 61, 13, ints[1]);
                            break;
                        case 16:
                            ToolkitDev.writeMcu(227, 2, 61, 14, ints[1]);
                            break;
                        default:
                            ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                            break;
                    }
                } else {
                    ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                }

                break;
            case 1:
                if (!hasLength(ints, 2)) {
                    return;
                }

                ToolkitDev.writeMcu(227, 2, 68, ints[0], ints[1]);
                break;

            case 2:
                if (!hasLength(ints, 2)) {
                    return;
                }

                ToolkitDev.writeMcu(227, 2, 99, ints[0], ints[1]);
                break;

            case 3:
                if (!hasLength(ints, 2)) {
                    return;
                }

                ToolkitDev.writeMcu(227, 2, 97, ints[0], ints[1]);
                break;

            case 4:
                if (!hasLength(ints, 2)) {
                    return;
                }

                ToolkitDev.writeMcu(227, 2, 202, ints[0], ints[1]);
                break;

            case 5:
                if (!hasLength(ints, 2)) {
                    return;
                }

                ToolkitDev.writeMcu(227, 2, 173, ints[0], ints[1]);
                break;

            case 6:
                if (!hasLength(ints, 1)) {
                    return;
                }

                ToolkitDev.writeMcu(227, 1, 155, ints[0]);
                break;

            // Case 8 sends 227, 2, 157, 2, ints[0] and then falls through into case 7, which sends
            // the three-value 175 frame only when at least three ints are present. Example: ints
            // {4} sends only the 157 frame, while ints {4, 5, 6} also sends 227, 3, 175, 4, 5, 6.
            case 8:
                if (hasLength(ints, 1)) {
                    ToolkitDev.writeMcu(227, 2, 157, 2, ints[0]);
                }
                // 继续执行 case 7
            case 7:
                if ((ints == null) || (ints.length <= 2))
                    return;
                ToolkitDev.writeMcu(227, 3, 175, ints[0], ints[1], ints[2]);
                break;

            // Cases 9 and 10 fix the first payload value at 1 and take only ints[0].
            case 9:
                ToolkitDev.writeMcu(227, 2, 154, 1, ints[0]);
                break;

            case 10:
                ToolkitDev.writeMcu(227, 2, 10, 1, ints[0]);
                break;

            // Needs at least ten ints. applyParams sends all ten and stores all but the sixth.
            case 11:
                applyParams(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], ints[7], ints[8], ints[9]);
                break;

            case 12:
                ToolkitDev.writeMcu(227, 6, 44, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                break;

            default:
                break;
        }

    }

    /**
     * bytes[1 + length] is the command byte and the payload starts at bytes[2 + length], so length
     * acts as the frame's offset in the buffer. The cases compare against Java's signed byte, so
     * negative case values stand for command bytes of 128 or more: -24 is 0xE8, -63 is 0xC1, -16
     * is 0xF0, -82 is 0xAE, -100 is 0x9C, -91 is 0xA5 and -90 is 0xA6.
     */
    @Override
    public void parseFrame(byte[] bytes, int length, int flag) {
        int data;
        switch (bytes[(1 + length)]) {
            case 17:
                ObjApp.getMsgView().log(LogType.CANBUS, " DataCustomer.sCustomerId  =====   " + DataCustomer.sCustomerId);
                // Camera switching applies only for sCustomerId 15 or lockState 17. It acts only
                // when bit 7 of byte 2 differs from lastSignal, so a repeated value does nothing.
                // While sHostBackcar is non-zero, lastSignal is still updated but nothing is
                // switched.
                if ((DataCustomer.sCustomerId == 15) || (CanBusState.lockState == 17)) {
                    if (this.lastSignal != (bytes[(2 + length)] >> 7 & 0x1)) {
                        this.lastSignal = ((bytes[(2 + length)] >> 7 & 0x1));

                        // 信号变化时切换右视画面
                        if (DataMain.sHostBackcar == 0) {
                            if (this.lastSignal != 0) {
                                // On a rising signal, and only if the right-camera app is not
                                // already on top: when the other camera app is on top,
                                // cameraLaunched is set and key event 614 is dispatched. The right
                                // camera is then enabled.
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    if (JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                        this.cameraLaunched = true;

                                        KeyEventManager.getInstance().disphandleEvent(614);
                                    }

                                    CanbusFactory.enableRightCamera();
                                }
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                // On a falling signal with the right-camera app on top, the view
                                // is refreshed. Key event 591 is dispatched only if cameraLaunched
                                // was set on the way in and the other camera app is not on top
                                // now. The flag is cleared in either case.
                                CanbusFactory.refreshRightCamera();

                                if ((this.cameraLaunched) && (!JumpPage.isAppTop("com.valdetra.fourcamera2"))) {
                                    KeyEventManager.getInstance().disphandleEvent(591);
                                }

                                this.cameraLaunched = false;
                            }
                        }
                    }
                }
                // The key and steering handling below is skipped when CanBusState.isEnabled() is
                // false, but the camera handling above has already run by then.
                if (!CanBusState.isEnabled()) {
                    break;
                }

                this.lastDataByte = (bytes[(4 + length)] & 0xFF);
                int paramState = (bytes[(5 + length)] & 0xFF);
                int keyIndex;
                // Linear search of column 0. keyIndex ends at mappingTable.length when nothing
                // matches, and the press branch checks for that before indexing. A match on code 0
                // would leave lastMatchIndex unchanged, but no row has code 0.
                for (keyIndex = 0; keyIndex < this.mappingTable.length; keyIndex++) {
                    if (this.lastDataByte != this.mappingTable[keyIndex][0]) {
                        continue;
                    }
                    if (this.lastDataByte != 0) {
                        this.lastMatchIndex = keyIndex;
                    }
                    break;
                }

                // Codes 8, 9, 24 and 253 get their own handling and bypass the table keys, even
                // though 8, 9 and 253 also have rows. paramState 1 means pressed. For app 13,
                // codes 8 and 9 become sendStatusCommand(3) or (4). Otherwise key 3 or 4 is sent
                // as a press (state 0) followed at once by a release (state 1).
                int param91 = (this.lastDataByte & 0xFF);
                switch (param91) {
                    case 8:
                        if (paramState == 1) {
                            if (DataMain.sAppId == 13) {
                                sendStatusCommand(3, 1);
                            } else {
                                CanbusKeys.setKeyState(3, 0);
                                CanbusKeys.setKeyState(3, 1);
                            }
                        }
                        break;
                    case 9:
                        if (paramState == 1) {
                            if (DataMain.sAppId == 13) {
                                sendStatusCommand(4, 1);
                            } else {
                                CanbusKeys.setKeyState(4, 0);
                                CanbusKeys.setKeyState(4, 1);
                            }
                        }
                        break;
                    // Code 24 sends a key 6 press and release when the car-video app is on top;
                    // otherwise it opens that app through its intent action.
                    case 24:
                        if (paramState == 1) {
                            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                CanbusKeys.setKeyState(6, 0);
                                CanbusKeys.setKeyState(6, 1);
                            } else {
                                JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                            }
                        }
                        break;
                    // Each press of code 253 asks setArmBackCar for the opposite of the current
                    // sHostBackcar: 1 when it is 0, otherwise 0.
                    case 253:
                        if ((paramState & 0xFF) == 1) {
                            if (DataMain.sHostBackcar == 0) {
                                CanbusFactory.setArmBackCar(1);
                            } else {
                                CanbusFactory.setArmBackCar(0);
                            }
                        }
                        break;
                    default:
                        // 按下
                        if (paramState == 1) {
                            // Press: only a matched row sends state 0. Example: byte 4 = 3 matches
                            // row {3, 12}, so setKeyState(12, 0) is sent and lastMatchIndex
                            // becomes 2.
                            if (keyIndex < this.mappingTable.length) {
                                CanbusKeys.setKeyState(this.mappingTable[keyIndex][1], 0);
                            }
                        } else if (paramState == 0) {
                            // Release: state 1 goes to the key from the stored row, whatever code
                            // the release frame carries. The index is then reset to 255, so a
                            // second release sends nothing. paramState values other than 0 and 1
                            // are ignored.
                            if ((this.lastMatchIndex < this.mappingTable.length) && (this.lastMatchIndex != 255)) {
                                CanbusKeys.setKeyState(this.mappingTable[this.lastMatchIndex][1], 1);
                            }

                            this.lastMatchIndex = 255;
                        }
                }

                // Byte 9 is passed as the high part and byte 8 as the low part, each masked to
                // 0–255, together with true and the fixed 540.
                byte steerHi = bytes[(9 + length)];
                byte steerLo = bytes[(8 + length)];

                // 方向盘滑动
                CanbusFactory.sendSteerAngleSigned16(steerHi & 0xFF, steerLo & 0xFF, true, 540);
                break;
            case 18:
                // Byte 4 bits 7 to 2 go out as single flags to params 1, 2, 3, 4, 5 and 0.
                // reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2: with data 0x80,
                // params 1 and 2 get 1 and 0 normally, or 0 and 1 when reversed.
                data = (bytes[(4 + length)] & 0xFF);
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, data >> 7 & 0x1);
                    CanbusFactory.sendParam(2, data >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(1, data >> 6 & 0x1);
                    CanbusFactory.sendParam(2, data >> 7 & 0x1);
                }
                CanbusFactory.sendParam(3, data >> 5 & 0x1);
                CanbusFactory.sendParam(4, data >> 4 & 0x1);
                CanbusFactory.sendParam(5, data >> 3 & 0x1);
                CanbusFactory.sendParam(0, data >> 2 & 0x1);
                break;
            case 24:
                if (CanBusState.lockState != 17) {
                    break;
                }

                // Packs byte 3 bit 7 into bit 3, byte 3 bit 6 into bit 4, and the low bit of
                // sLamplet into bit 6. Example: byte 3 = 0xC0 with sLamplet 1 gives 8 + 16 + 64 =
                // 88, sent to widgetSlots as update 1049 with {11, 88}. The same byte's bits 7, 6
                // and 3 then go to handleButtons.
                data = ((bytes[(3 + length)] >> 7 & 0x1) << 3 & 8 | (bytes[(3 + length)] >> 6 & 0x1) << 4 & 0x10 | DataMain.sLamplet << 6 & 0x40);

                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, data}, null, null);

                CommandPackets.handleButtons(bytes[(3 + length)] >> 7 & 0x1, bytes[(3 + length)] >> 6 & 0x1, bytes[(3 + length)] >> 3 & 0x1);

                break;
            // Only for lockState 17: any non-zero byte 5 asks for back-car mode on, and zero asks
            // for it off.
            case -24:
                if (CanBusState.lockState != 17) {
                    break;
                }

                data = (bytes[(5 + length)] & 0xFF);

                if (data != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }

                break;
            case 34:
                if (!CanBusState.isEnabled()) {
                    break;
                }

                // Selector 1 in byte 2 drives the main rolling knob. Wrap-around is tested before
                // direction: 0 to 255 counts as left and 255 to 0 as right. Otherwise a rise rolls
                // right and a fall rolls left. Example: last 10, new 12 rolls right; last 0, new
                // 255 rolls left. An unchanged value sends nothing.
                if ((bytes[(2 + length)] & 0xFF) == 1) {
                    if ((lastLevelA != (bytes[(3 + length)] & 0xFF))) {
                        if (((bytes[(3 + length)] & 0xFF) == 255) && (lastLevelA == 0)) {
                            HandlerMain.mcuKeyRollLeft();
                        } else if (((bytes[(3 + length)] & 0xFF) == 0) && (lastLevelA == 255)) {
                            HandlerMain.mcuKeyRollRight();
                        } else if (lastLevelA < (bytes[(3 + length)] & 0xFF)) {
                            HandlerMain.mcuKeyRollRight();
                        } else {
                            HandlerMain.mcuKeyRollLeft();
                        }

                        lastLevelA = ((bytes[(3 + length)] & 0xFF));
                    }
                }

                // Selectors 2 to 5 share one second knob with the same wrap and direction rules
                // and a single lastLevelB. App 13 gets sendStatusCommand(3) for left and (4) for
                // right instead of the HandlerAnalysis roll calls.
                if (((bytes[(2 + length)] & 0xFF) != 2) && ((bytes[(2 + length)] & 0xFF) != 3) && ((bytes[(2 + length)] & 0xFF) != 4) && ((bytes[(2 + length)] & 0xFF) != 5)) {
                    break;
                }

                if ((lastLevelB != (bytes[(3 + length)] & 0xFF))) {
                    if (((bytes[(3 + length)] & 0xFF) == 255) && (lastLevelB == 0)) {
                        if (DataMain.sAppId == 13) {
                            sendStatusCommand(3, 1);
                        } else {
                            HandlerAnalysis.canbusKeyRollLeft(0);
                        }
                    } else if (((bytes[(3 + length)] & 0xFF) == 0) && (lastLevelB == 255)) {
                        if (DataMain.sAppId == 13) {
                            sendStatusCommand(4, 1);
                        } else {
                            HandlerAnalysis.canbusKeyRollRight(0);
                        }
                    } else if (lastLevelB < (bytes[(3 + length)] & 0xFF)) {
                        if (DataMain.sAppId == 13) {
                            sendStatusCommand(4, 1);
                        } else {
                            HandlerAnalysis.canbusKeyRollRight(0);
                        }
                    } else if (DataMain.sAppId == 13) {
                        sendStatusCommand(3, 1);
                    } else {
                        HandlerAnalysis.canbusKeyRollLeft(0);
                    }

                    lastLevelB = ((bytes[(3 + length)] & 0xFF));
                }

                break;
            case 33:
                if (!CanBusState.isEnabled()) {
                    break;
                }

                // Frame 33 sets bit 7 of its code, so byte 2 = 6 becomes 134 and maps through row
                // {134, 6} to key 6. A non-zero byte 3 is a press, sending state 0 for a matched
                // row. Zero releases the key at lastMatchIndexB with state 1 and resets it to 255.
                // This path keeps its own index, so it does not disturb a key held through frame
                // 17.
                this.lastKeyCode = ((bytes[(2 + length)] & 0xFF) | 0x80);
                data = (bytes[(3 + length)] & 0xFF);
                int codeIndex;
                for (codeIndex = 0; codeIndex < this.mappingTable.length; codeIndex++) {
                    if (this.lastKeyCode != this.mappingTable[codeIndex][0]) {
                        continue;
                    }
                    if (this.lastKeyCode != 0) {
                        this.lastMatchIndexB = codeIndex;
                    }
                    break;
                }
                if (data != 0) {
                    if (codeIndex < this.mappingTable.length) {
                        CanbusKeys.setKeyState(this.mappingTable[codeIndex][1], 0);
                    }
                } else {
                    if ((this.lastMatchIndexB < this.mappingTable.length) && (this.lastMatchIndexB != 255)) {
                        CanbusKeys.setKeyState(this.mappingTable[this.lastMatchIndexB][1], 1);
                    }

                    this.lastMatchIndexB = 255;
                }
                break;
            // Byte 2 splits into bits 7–6 for 217, bits 5–4 for 164 and the low nibble for 141.
            // Example: 0x9A gives 2, 1 and 10.
            case -63: {
                data = (bytes[(2 + length)] & 0xFF);

                CanbusFactory.sendParam(217, data >> 6 & 0x3);
                CanbusFactory.sendParam(164, data >> 4 & 0x3);
                CanbusFactory.sendParam(141, data & 0xF);
                int param63 = (bytes[(3 + length)] & 0xFF);
                int param64 = (bytes[(4 + length)] & 0xFF);
                int param65 = (bytes[(5 + length)] & 0xFF);

                CanbusFactory.sendParam(37, new int[]{param63});
                CanbusFactory.sendParam(161, param64);
                CanbusFactory.sendParam(131, param65);

                // A byte 3 value of 1 or 2 sets the static tempMode; any other value keeps the
                // previous mode. The outside temperature is then re-sent from the level frame 49
                // last stored, so a unit change shows at once.
                if (CanBusState.isEnabled()) {
                    if (param63 == 1) {
                        tempMode = 1;
                    } else if (param63 == 2) {
                        tempMode = 2;
                    }

                    setTemperature(this.temperatureLevel);
                }

                break;
            }

            // Bit 7 of byte 2 goes to 249, and bytes 4 to 7 go to 250–253 as unsigned values. Byte
            // 3 is not read.
            case 31:
                data = (bytes[(2 + length)] >> 7 & 0x1);

                CanbusFactory.sendParam(249, data);
                CanbusFactory.sendParam(250, bytes[(4 + length)] & 0xFF);
                CanbusFactory.sendParam(251, bytes[(5 + length)] & 0xFF);
                CanbusFactory.sendParam(252, bytes[(6 + length)] & 0xFF);
                CanbusFactory.sendParam(253, bytes[(7 + length)] & 0xFF);
                break;

            case -16:
                // Decodes flag - 2 bytes after the command byte with the platform default charset.
                // If flag is below 2 the count is negative and the String constructor throws
                // IndexOutOfBoundsException.
                String str = new String(bytes, 2 + length, flag - 2);

                CanbusFactory.setDisplayName(str);
                break;

            case 52:
                // Byte pairs form big-endian 16-bit values: bytes 2–3 for 180 and bytes 4–5 for
                // 181, so 0x01 and 0x2C give 300. Bytes 8–12 and 17–20 are not read.
                data = (bytes[(2 + length)] & 0xFF) << 8;
                CanbusFactory.sendParam(180, data & 0xFF00 | bytes[(3 + length)] & 0xFF);
                data = (bytes[(4 + length)] & 0xFF) << 8;
                CanbusFactory.sendParam(181, data & 0xFF00 | bytes[(5 + length)] & 0xFF);
                CanbusFactory.sendParam(228, bytes[(6 + length)] & 0xFF);
                CanbusFactory.sendParam(229, bytes[(7 + length)] & 0xFF);

                CanbusFactory.sendParam(182, bytes[(13 + length)] & 0xFF);
                CanbusFactory.sendParam(183, bytes[(14 + length)] & 0xFF);
                CanbusFactory.sendParam(184, bytes[(15 + length)] & 0xFF);
                CanbusFactory.sendParam(185, bytes[(16 + length)] & 0xFF);

                CanbusFactory.sendParam(186, bytes[(21 + length)] & 0xFF);
                CanbusFactory.sendParam(187, bytes[(22 + length)] & 0xFF);
                CanbusFactory.sendParam(188, bytes[(23 + length)] & 0xFF);
                CanbusFactory.sendParam(189, bytes[(24 + length)] & 0xFF);

                CanbusFactory.sendParam(230, bytes[(25 + length)] & 0xFF);
                CanbusFactory.sendParam(231, bytes[(26 + length)] & 0xFF);
                break;

            // Bytes 4–5 form one big-endian value that is sent twice: as an array to 156 and as an
            // int to 1032. Bytes 6–7 give 155 and bytes 12–13 give 175 in the same way. Byte 9 is
            // skipped.
            case 50:
                data = (bytes[(4 + length)] & 0xFF) << 8;
                CanbusFactory.sendParam(156, new int[]{data & 0xFF00 | bytes[(5 + length)] & 0xFF});

                data = (bytes[(4 + length)] & 0xFF) << 8;
                CanbusFactory.sendParam(1032, data & 0xFF00 | bytes[(5 + length)] & 0xFF);

                data = (bytes[(6 + length)] & 0xFF) << 8;
                CanbusFactory.sendParam(155, data & 0xFF00 | bytes[(7 + length)] & 0xFF);

                CanbusFactory.sendParam(172, bytes[(8 + length)] & 0xFF);
                CanbusFactory.sendParam(173, bytes[(10 + length)] & 0xFF);
                CanbusFactory.sendParam(174, bytes[(11 + length)] & 0xFF);

                data = (bytes[(12 + length)] & 0xFF) << 8;
                CanbusFactory.sendParam(175, data & 0xFF00 | bytes[(13 + length)] & 0xFF);

                CanbusFactory.sendParam(176, bytes[(14 + length)] & 0xFF);
                CanbusFactory.sendParam(177, bytes[(15 + length)] & 0xFF);
                break;

            case 49: {
                // These locals shadow the static fields param1 to param8, so this case never
                // changes the statics. Note that param6 reads byte 6 while param5 reads byte 7.
                int param1 = (bytes[(2 + length)] & 0xFF);
                int param2 = (bytes[(3 + length)] & 0xFF);
                int param3 = (bytes[(4 + length)] & 0xFF);

                int param6 = (bytes[(6 + length)] & 0xFF);
                int param5 = (bytes[(7 + length)] & 0xFF);
                int param7 = (bytes[(8 + length)] & 0xFF);
                int param8 = (bytes[(9 + length)] & 0xFF);

                CanbusFactory.sendParam(10, param1 >> 6 & 0x1);
                CanbusFactory.sendParam(53, param1 >> 5 & 0x1);
                CanbusFactory.sendParam(42, param1 >> 4 & 0x1);
                CanbusFactory.sendParam(13, param1 >> 3 & 0x1);
                CanbusFactory.sendParam(62, param1 >> 2 & 0x1);

                CanbusFactory.sendParam(11, param2 >> 6 & 0x1);
                CanbusFactory.sendParam(66, param2 >> 5 & 0x1);
                CanbusFactory.sendParam(12, param2 >> 4 & 0x1);
                CanbusFactory.sendParam(67, param2 >> 1 & 0x1);
                CanbusFactory.sendParam(38, param2 & 0x1);

                CanbusFactory.sendParam(43, param3 >> 7 & 0x1);
                CanbusFactory.sendParam(65, param3 >> 4 & 0x1);
                CanbusFactory.sendParam(16, param3 >> 5 & 0x1);

                // Bits 1–0 and 3–2 of byte 4 give 29 and 30. param3 is then reused for byte 5,
                // whose same two fields give 31 and 32.
                CanbusFactory.sendParam(29, param3 & 0x3);
                CanbusFactory.sendParam(30, param3 >> 2 & 0x3);

                param3 = (bytes[(5 + length)] & 0xFF);

                CanbusFactory.sendParam(31, new int[]{param3 & 0x3});
                CanbusFactory.sendParam(32, param3 >> 2 & 0x3);

                int param61 = 0;
                int param62 = 0;
                int param63 = 0;
                int param64 = 0;
                int param65 = 0;
                int param66 = 0;
                int param67 = 0;
                int param68 = 0;

                // Byte 6 is a mode code that is turned into eight flags; codes not listed leave
                // all of them at zero. Code 1 sets 49. Code 3 sets 137 and 20. Code 5 sets 135, 19
                // and 20. Code 6 sets 138 and 19. Code 11 sets 18. Code 12 sets 136, 18 and 20.
                // The raw code also goes to 77.
                switch (param6) {
                    case 1:
                        param65 = 1;
                        break;
                    case 3:
                        param61 = 1;
                        param68 = 1;
                        break;
                    case 5:
                        param64 = 1;
                        param67 = 1;
                        param68 = 1;
                        break;
                    case 6:
                        param63 = 1;
                        param67 = 1;
                        break;
                    case 11:
                        param66 = 1;
                        break;
                    case 12:
                        param62 = 1;
                        param66 = 1;
                        param68 = 1;
                }

                CanbusFactory.sendParam(77, param6);
                CanbusFactory.sendParam(137, param61);
                CanbusFactory.sendParam(136, param62);
                CanbusFactory.sendParam(138, param63);
                CanbusFactory.sendParam(135, param64);
                CanbusFactory.sendParam(49, param65);
                CanbusFactory.sendParam(18, param66);
                CanbusFactory.sendParam(19, param67);
                CanbusFactory.sendParam(20, param68);
                CanbusFactory.sendParam(21, param5 & 0xFF);

                // 左右温度对调
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    param7 = (bytes[(9 + length)] & 0xFF);
                    param8 = (bytes[(8 + length)] & 0xFF);
                }
                // The two set temperatures from bytes 8 and 9 (swapped under
                // persist.fyt.reversetemp) go to 27 and 28. 255 becomes -3 and 254 becomes -2;
                // anything else is multiplied by 5, so 44 is sent as 220.
                switch (param7 & 0xFF) {
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    case 254:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    default:
                        CanbusFactory.sendParam(27, param7 * 5);
                }
                switch (param8 & 0xFF) {
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    case 254:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    default:
                        CanbusFactory.sendParam(28, param8 * 5);
                }

                // Byte 10 splits into two flags for 46 and 47: 1 gives (0, 1), 2 gives (1, 0), 3
                // gives (1, 1), and any other value gives (0, 0). Byte 11 goes to 44 unchanged.
                int param9 = (bytes[(10 + length)] & 0xFF);

                int param10;
                switch (param9) {
                    case 1:
                        param9 = 0;
                        param10 = 1;
                        break;
                    case 2:
                        param9 = 1;
                        param10 = 0;
                        break;
                    case 3:
                        param9 = 1;
                        param10 = 1;
                        break;
                    default:
                        param10 = 0;
                        param9 = param10;
                }
                CanbusFactory.sendParam(46, param9);
                CanbusFactory.sendParam(47, param10);
                CanbusFactory.sendParam(44, bytes[(11 + length)] & 0xFF);

                // param10 is reused for byte 12, which is scaled for 40 with the same 255 and 254
                // rules as 27 and 28.
                param10 = (bytes[(12 + length)] & 0xFF);

                switch (param10) {
                    case 255:
                        CanbusFactory.sendParam(40, -3);
                        break;
                    case 254:
                        CanbusFactory.sendParam(40, -2);
                        break;
                    default:
                        CanbusFactory.sendParam(40, param10 * 5);
                }
                // Byte 13 is stored in temperatureLevel for frame -63 to reuse. It is shown
                // through setTemperature only while the bus is enabled.
                if (CanBusState.isEnabled()) {
                    param10 = (bytes[(13 + length)] & 0xFF);
                    this.temperatureLevel = param10;

                    setTemperature(this.temperatureLevel);
                }
                break;
            }
            // With lockState 17, all eight sensor bytes go through mapTempCode. Other states use
            // mapSeatLevel for the four corners, mapVolumeLevel for the rear middle pair and
            // mapFanLevel for the front middle pair.
            case 65:
                if (CanBusState.lockState == 17) {
                    HandlerMain.radarRl(mapTempCode(bytes[(2 + length)] & 0xFF));
                    HandlerMain.radarRml(mapTempCode(bytes[(3 + length)] & 0xFF));
                    HandlerMain.radarRmr(mapTempCode(bytes[(4 + length)] & 0xFF));
                    HandlerMain.radarRr(mapTempCode(bytes[(5 + length)] & 0xFF));

                    int paramA = (bytes[(6 + length)] & 0xFF);
                    int paramB = (bytes[(7 + length)] & 0xFF);

                    int paramC = (bytes[(8 + length)] & 0xFF);
                    int paramD = (bytes[(9 + length)] & 0xFF);
                    // The front readings decide the radar view. All four at zero sends radar(0).
                    // Any change from the values kept in CommandPackets, while not in back-car
                    // mode, sends radar(1), sets radarnum to 4 and posts countdownTask. The new
                    // values are stored afterwards in every case, so only a change from the
                    // previous frame triggers this.
                    if ((paramA == 0) && (paramB == 0) && (paramC == 0) && (paramD == 0))
                        HandlerMain.radar(0);
                    else if (((CommandPackets.RadarFl != paramA) || (CommandPackets.RadarFml != paramB) || (CommandPackets.RadarFmr != paramC) || (CommandPackets.RadarFr != paramD))
                            && (DataMain.sHostBackcar == 0)) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.postTask(CommandPackets.countdownTask);
                    }
                    CommandPackets.RadarFl = paramA;
                    CommandPackets.RadarFml = paramB;
                    CommandPackets.RadarFmr = paramC;
                    CommandPackets.RadarFr = paramD;
                    HandlerMain.radarFl(mapTempCode(bytes[(6 + length)] & 0xFF));
                    HandlerMain.radarFml(mapTempCode(bytes[(7 + length)] & 0xFF));
                    HandlerMain.radarFmr(mapTempCode(bytes[(8 + length)] & 0xFF));
                    HandlerMain.radarFr(mapTempCode(bytes[(9 + length)] & 0xFF));
                } else {
                    HandlerMain.radarRl(mapSeatLevel(bytes[(2 + length)] & 0xFF));
                    HandlerMain.radarRml(mapVolumeLevel(bytes[(3 + length)] & 0xFF));
                    HandlerMain.radarRmr(mapVolumeLevel(bytes[(4 + length)] & 0xFF));
                    HandlerMain.radarRr(mapSeatLevel(bytes[(5 + length)] & 0xFF));
                    HandlerMain.radarFl(mapSeatLevel(bytes[(6 + length)] & 0xFF));
                    HandlerMain.radarFml(mapFanLevel(bytes[(7 + length)] & 0xFF));
                    HandlerMain.radarFmr(mapFanLevel(bytes[(8 + length)] & 0xFF));
                    HandlerMain.radarFr(mapSeatLevel(bytes[(9 + length)] & 0xFF));
                }
                break;
            case -82:
                // Byte 3 is skipped. Byte 4 bit 0 feeds both 150 and 151, byte 5 goes whole to
                // 146, and byte 6 bits 1 and 0 go to 145 and 152.
                int paramE = (bytes[(2 + length)] & 0xFF);
                int param10A = (bytes[(4 + length)] & 0xFF);
                int param109 = (bytes[(5 + length)] & 0xFF);
                int param108 = (bytes[(6 + length)] & 0xFF);
                int param107 = (bytes[(7 + length)] & 0xFF);
                int param106 = (bytes[(8 + length)] & 0xFF);
                int param105 = (bytes[(9 + length)] & 0xFF);
                int param104 = (bytes[(10 + length)] & 0xFF);
                int param103 = (bytes[(11 + length)] & 0xFF);
                int param102 = (bytes[(12 + length)] & 0xFF);
                int param101 = (bytes[(13 + length)] & 0xFF);
                int param100 = (bytes[(14 + length)] & 0xFF);

                CanbusFactory.sendParam(149, paramE & 0x1);
                CanbusFactory.sendParam(150, new int[]{param10A & 0x1});
                CanbusFactory.sendParam(151, param10A & 0x1);
                CanbusFactory.sendParam(146, param109 & 0xFF);
                CanbusFactory.sendParam(145, param108 >> 1 & 0x1);
                CanbusFactory.sendParam(152, param108 & 0x1);
                // Packs four bytes into one int: bytes 7 and 8 make the low 16 bits and bytes 9
                // and 10 the high 16 bits, high byte first in each pair. Example: bytes 7–10 =
                // 0x03, 0x02, 0x00, 0x01 give 0x00010302, which is 66306.
                CanbusFactory.sendParam(147, ((param107 & 0xFF) << 8 | param106 & 0xFF) & 0xFFFF | ((param104 & 0xFF | (param105 & 0xFF) << 8) & 0xFFFF) << 16);
                CanbusFactory.sendParam(148, (param103 & 0xFF) << 8 & 0xFF00 | param102 & 0xFF);
                // 148 is built from bytes 11–12 and 153 from bytes 13–14, high byte first in each.
                CanbusFactory.sendParam(153, param100 & 0xFF | (param101 << 8) & 0xFF00);
                break;
            case -100:
                // Only byte 3 is read, and it is passed to 134 unchanged.
                int value = (bytes[(3 + length)] & 0xFF);

                CanbusFactory.sendParam(134, value);
                break;
            case -91:  // 显示文字
                int textKind = (bytes[(2 + length)] & 0xFF);
                // Byte 3 is sign-extended before & 0xFF00, and the whole result is then masked
                // with 0xFF. So textIndex is simply byte 4 as 0–255, and byte 3 never affects it.
                int textIndex = (bytes[(3 + length)] & 0xFF00 | bytes[(4 + length)] & 0xFF) & 0xFF;
                String text = "";
                StringBuilder result = new StringBuilder();
                // Characters are UTF-16 code units stored high byte first, read in pairs from byte
                // 5 while the pair's first index is below endIndex. Example: bytes 0x00 and 0x41
                // give the char 0x0041. The kind, the index and the text all go to 144.
                int endIndex = length + flag - 3;

                for (int i = length + 5; i < endIndex; i += 2) {
                    char c = (char) ((bytes[i] & 0xFF) << 8 | bytes[(i + 1)] & 0xFF);
                    result.append(c);
                }

                text = result.toString();

                CanbusFactory.sendIntArrayString(144, new int[]{textKind, textIndex}, text);
                break;
            case -90:
                int val8 = (bytes[(8 + length)] & 0xFF);

                int[] seatParams = new int[6];
                seatParams[0] = (bytes[(2 + length)] & 0xFF);
                // Only seatParams[0] is masked. Bytes 3 to 7 stay signed, so 0xFF arrives as -1
                // and 0x80 as -128.
                seatParams[1] = bytes[(3 + length)];
                seatParams[2] = bytes[(4 + length)];
                seatParams[3] = bytes[(5 + length)];
                seatParams[4] = bytes[(6 + length)];
                seatParams[5] = bytes[(7 + length)];

                CanbusFactory.sendParam(190, seatParams[0]);
                CanbusFactory.sendParam(191, seatParams[1]);
                CanbusFactory.sendParam(192, seatParams[2]);
                CanbusFactory.sendParam(193, seatParams[3]);
                CanbusFactory.sendParam(194, seatParams[4]);
                CanbusFactory.sendParam(195, seatParams[5]);

                // Byte 8 bits 2–1 go to 132 and bit 0 goes to 133.
                CanbusFactory.sendParam(132, val8 >> 1 & 0x3);
                CanbusFactory.sendParam(133, val8 >> 0 & 0x1);
                break;

            case 67:
                int pa1 = (bytes[(2 + length)] & 0xFF);
                int pa2 = (bytes[(3 + length)] & 0xFF);
                int pa3 = (bytes[(4 + length)] & 0xFF);
                int pa4 = (bytes[(5 + length)] & 0xFF);
                int pa5 = (bytes[(6 + length)] & 0xFF);
                int pa6 = (bytes[(7 + length)] & 0xFF);

                // Each value puts a flag bit at bit 8 above a field from a partner byte. Byte 2
                // pairs with byte 5 for 98–102, byte 3 with byte 6 for 103–108 and 162, and byte 4
                // with byte 7 for 109–113. 220 joins byte 3 bit 7 with byte 4 bit 5. Example for
                // 98: byte 2 = 0x10 and byte 5 = 0x80 give 1 << 8 | 2 = 258.
                CanbusFactory.sendParam(220, (pa2 >> 7 & 0x1) << 8 | pa3 >> 5 & 0x1);

                CanbusFactory.sendParam(98, (pa1 >> 4 & 0x1) << 8 | pa4 >> 6 & 0x3);
                CanbusFactory.sendParam(99, (pa1 >> 3 & 0x1) << 8 | pa4 >> 4 & 0x3);
                CanbusFactory.sendParam(100, (pa1 >> 2 & 0x1) << 8 | pa4 >> 2 & 0x3);
                CanbusFactory.sendParam(101, (pa1 >> 1 & 0x1) << 8 | pa4 >> 1 & 0x1);
                CanbusFactory.sendParam(102, (pa1 >> 0 & 0x1) << 8 | pa4 >> 0 & 0x1);

                CanbusFactory.sendParam(103, (pa2 >> 6 & 0x1) << 8 | pa5 >> 7 & 0x1);
                CanbusFactory.sendParam(104, (pa2 >> 5 & 0x1) << 8 | pa5 >> 6 & 0x1);
                CanbusFactory.sendParam(105, (pa2 >> 4 & 0x1) << 8 | pa5 >> 5 & 0x1);
                CanbusFactory.sendParam(162, (pa2 >> 3 & 0x1) << 8 | pa5 >> 4 & 0x1);
                CanbusFactory.sendParam(106, (pa2 >> 2 & 0x1) << 8 | pa5 >> 3 & 0x1);
                CanbusFactory.sendParam(107, (pa2 >> 1 & 0x1) << 8 | pa5 >> 2 & 0x1);
                CanbusFactory.sendParam(108, (pa2 >> 0 & 0x1) << 8 | pa5 >> 0 & 0x3);

                CanbusFactory.sendParam(109, (pa3 >> 4 & 0x1) << 8 | pa6 >> 6 & 0x3);
                CanbusFactory.sendParam(110, (pa3 >> 3 & 0x1) << 8 | pa6 >> 5 & 0x1);
                CanbusFactory.sendParam(111, (pa3 >> 2 & 0x1) << 8 | pa6 >> 4 & 0x1);
                CanbusFactory.sendParam(112, (pa3 >> 1 & 0x1) << 8 | pa6 >> 2 & 0x3);
                CanbusFactory.sendParam(113, (pa3 >> 0 & 0x1) << 8 | pa6 >> 0 & 0x3);
                break;
            case 69:
                int aa1 = (bytes[(2 + length)] & 0xFF);
                int aa2 = (bytes[(3 + length)] & 0xFF);
                int aa3 = (bytes[(4 + length)] & 0xFF);
                int aa4 = (bytes[(5 + length)] & 0xFF);
                int aa5 = (bytes[(6 + length)] & 0xFF);
                int aa6 = (bytes[(7 + length)] & 0xFF);

                // i from 0 to 3 sends 165–168. The flag comes from byte 2 bits 7 down to 4, and
                // the field from byte 5's two-bit fields, bits 7–6 down to 1–0. Example: i = 2
                // gives 167 from byte 2 bit 5 and byte 5 bits 3–2.
                for (int i = 0; i < 4; i++) {
                    CanbusFactory.sendParam(165 + i, (aa1 >> (7 - i) & 0x1) << 8 | aa4 >> (6 - (2 * i)) & 0x3);
                }
                // 169–171 take their flags from byte 2 bits 3 to 1 and their values from byte 6
                // bits 7 to 5.
                for (int i = 0; i < 3; i++) {
                    CanbusFactory.sendParam(169 + i, (aa1 >> (3 - i) & 0x1) << 8 | aa5 >> (7 - i) & 0x1);
                }
                CanbusFactory.sendParam(222, (aa2 >> 7 & 0x1) << 8 | aa6 >> 7 & 0x1);
                CanbusFactory.sendParam(223, (aa2 >> 6 & 0x1) << 8 | aa6 >> 6 & 0x1);
                CanbusFactory.sendParam(224, (aa2 >> 5 & 0x1) << 8 | aa6 >> 4 & 0x3);
                CanbusFactory.sendParam(221, (aa2 >> 4 & 0x1) << 8 | aa6 >> 3 & 0x1);
                CanbusFactory.sendParam(232, (aa2 >> 2 & 0x1) << 8 | aa6 >> 1 & 0x3);
                CanbusFactory.sendParam(233, (aa2 >> 1 & 0x1) << 8 | aa6 >> 0 & 0x1);

                // 263 to 270 are single bits: byte 3 bit 0, then byte 4 bits 6 down to 0.
                CanbusFactory.sendParam(263, (aa2 >> 0 & 0x1));
                CanbusFactory.sendParam(264, (aa3 >> 6 & 0x1));
                CanbusFactory.sendParam(265, (aa3 >> 5 & 0x1));
                CanbusFactory.sendParam(266, (aa3 >> 4 & 0x1));
                CanbusFactory.sendParam(267, (aa3 >> 3 & 0x1));
                CanbusFactory.sendParam(268, (aa3 >> 2 & 0x1));
                CanbusFactory.sendParam(269, (aa3 >> 1 & 0x1));
                CanbusFactory.sendParam(270, (aa3 >> 0 & 0x1));
                break;
            case 72:
                if (CanBusState.lockState == 17) {
                    CanbusFactory.sendParam(212, new int[]{bytes[(2 + length)] >> 6 & 0x1});
                    // The assignment inside the condition updates prevFlag only when the bit has
                    // changed. The tire screen opens only on a change to 1; a steady 1 or a change
                    // to 0 does nothing beyond storing the bit.
                    if ((this.prevFlag != (bytes[(2 + length)] >> 6 & 0x1)) && (this.prevFlag = (bytes[(2 + length)] >> 6 & 0x1)) == 1) {
                        openTireActivity();
                    }

                    // 213–216 take their high byte from bytes 4–7 and their low byte from bytes
                    // 9–12. & 0xFF00 drops the sign bits that << 8 carries over from a negative
                    // byte.
                    CanbusFactory.sendParam(213, (bytes[(4 + length)] << 8 & 0xFF00 | bytes[(9 + length)] & 0xFF) & 0xFFFF);
                    CanbusFactory.sendParam(214, (bytes[(5 + length)] << 8 & 0xFF00 | bytes[(10 + length)] & 0xFF) & 0xFFFF);
                    CanbusFactory.sendParam(215, (bytes[(6 + length)] << 8 & 0xFF00 | bytes[(11 + length)] & 0xFF) & 0xFFFF);
                    CanbusFactory.sendParam(216, new int[]{(bytes[(12 + length)] & 0xFF | bytes[(7 + length)] << 8 & 0xFF00) & 0xFFFF});
                }
                break;

            case 96:
                int ac1 = (bytes[(2 + length)] & 0xFF);
                int ac2 = (bytes[(3 + length)] & 0xFF);
                CanbusFactory.sendParam(218, ac1 >> 7 & 0x1);
                CanbusFactory.sendParam(163, (ac1 >> 6 & 0x1) << 8 | ac2 >> 7 & 0x1);
                CanbusFactory.sendParam(157, (ac1 >> 5 & 0x1) << 8 | ac2 >> 5 & 0x3);
                // 126–130 pair byte 2 bits 4 to 0 with byte 3 bits 4 to 0, bit for bit.
                for (int i = 0; i < 5; i++) {
                    CanbusFactory.sendParam(126 + i, (ac1 >> (4 - i) & 0x1) << 8 | ac2 >> (4 - i) & 0x1);
                }
                break;
            case 98:
                int eng1 = (bytes[(2 + length)] & 0xFF);
                int eng2 = (bytes[(3 + length)] & 0xFF);
                int eng3 = (bytes[(4 + length)] & 0xFF);
                int eng4 = (bytes[(5 + length)] & 0xFF);

                CanbusFactory.sendParam(158, (eng1 >> 4 & 0x1) << 8 | eng2 >> 4 & 0x1);
                CanbusFactory.sendParam(178, new int[]{(eng1 >> 3 & 0x1) << 8 | eng2 >> 6 & 0x3});
                CanbusFactory.sendParam(179, (eng1 >> 7 & 0x1) << 8 | eng2 >> 5 & 0x1);
                CanbusFactory.sendParam(159, (eng1 >> 6 & 0x1) << 8 | eng3 >> 6 & 0x3);
                // 114–116 pair byte 2 bits 2, 1 and 0 with byte 4 fields 5–4, 3–2 and 1–0. Byte 2
                // bit 3 is the flag for both 178 and 160.
                for (int i = 0; i < 3; i++) {
                    CanbusFactory.sendParam(114 + i, (eng1 >> (2 - i) & 0x1) << 8 | eng3 >> (4 - i * 2) & 0x3);
                }
                CanbusFactory.sendParam(139, (eng1 >> 5 & 0x1) << 8 | eng4 >> 5 & 0x7);
                CanbusFactory.sendParam(117, (eng2 >> 3 & 0x1) << 8 | eng4 >> 4 & 0x1);
                CanbusFactory.sendParam(118, (eng2 >> 2 & 0x1) << 8 | eng4 >> 3 & 0x1);
                CanbusFactory.sendParam(160, (eng1 >> 3 & 0x1) << 8 | eng4 >> 2 & 0x1);
                CanbusFactory.sendParam(119, (eng2 >> 1 & 0x1) << 8 | eng4 >> 1 & 0x1);
                CanbusFactory.sendParam(120, (eng2 >> 0 & 0x1) << 8 | eng4 >> 0 & 0x1);
                break;
            case 100:
                int door1 = (bytes[(2 + length)] & 0xFF);
                int door2 = (bytes[(3 + length)] & 0xFF);
                int door3 = (bytes[(4 + length)] & 0xFF);
                int door4 = (bytes[(5 + length)] & 0xFF);
                int door5 = (bytes[(6 + length)] & 0xFF);
                int door6 = (bytes[(7 + length)] & 0xFF);
                int door7 = (bytes[(18 + length)] & 0xFF);

                int door13 = (bytes[(12 + length)] & 0xFF);
                int door14 = (bytes[(13 + length)] & 0xFF);
                int door15 = (bytes[(14 + length)] & 0xFF);
                int door16 = (bytes[(15 + length)] & 0xFF);
                int door17 = (bytes[(16 + length)] & 0xFF);
                int door18 = (bytes[(17 + length)] & 0xFF);

                // Flags come from bytes 2–7 and their paired fields from bytes 12–17 in the same
                // order: byte 2 with byte 12, byte 3 with byte 13, and so on. Bytes 8 to 11 are
                // not read.
                CanbusFactory.sendParam(196, (door1 >> 7 & 0x1) << 8 | door13 >> 7 & 0x1);
                CanbusFactory.sendParam(197, new int[]{(door2 >> 7 & 0x1) << 8 | door14 >> 7 & 0x1});
                CanbusFactory.sendParam(226, (door2 >> 6 & 0x1) << 8 | door14 >> 5 & 0x3);
                CanbusFactory.sendParam(227, (door2 >> 5 & 0x1) << 8 | door14 >> 3 & 0x3);
                CanbusFactory.sendParam(225, (door2 >> 4 & 0x1) << 8 | door14 >> 2 & 0x1);
                CanbusFactory.sendParam(234, (door2 >> 3 & 0x1) << 8 | door14 >> 1 & 0x1);

                CanbusFactory.sendParam(198, new int[]{(door3 >> 7 & 0x1) << 8 | door15 >> 7 & 0x1});
                CanbusFactory.sendParam(199, (door3 >> 6 & 0x1) << 8 | door15 >> 6 & 0x1);
                CanbusFactory.sendParam(219, (door3 >> 5 & 0x1) << 8 | door15 >> 5 & 0x1);
                CanbusFactory.sendParam(235, (door3 >> 4 & 0x1) << 8 | door15 >> 4 & 0x1);
                CanbusFactory.sendParam(236, (door3 >> 3 & 0x1) << 8 | door15 >> 3 & 0x1);

                CanbusFactory.sendParam(200, new int[]{(door4 >> 7 & 0x1) << 8 | door16 >> 7 & 0x1});
                CanbusFactory.sendParam(201, (door4 >> 6 & 0x1) << 8 | door16 >> 6 & 0x1);
                CanbusFactory.sendParam(202, (door4 >> 5 & 0x1) << 8 | door16 >> 5 & 0x1);
                CanbusFactory.sendParam(203, (door4 >> 4 & 0x1) << 8 | door16 >> 4 & 0x1);
                CanbusFactory.sendParam(204, (door4 >> 3 & 0x1) << 8 | door16 >> 3 & 0x1);
                CanbusFactory.sendParam(205, (door4 >> 2 & 0x1) << 8 | door16 >> 2 & 0x1);
                CanbusFactory.sendParam(206, (door4 >> 1 & 0x1) << 8 | door16 >> 1 & 0x1);

                CanbusFactory.sendParam(207, new int[]{(door5 >> 6 & 0x3) << 8 | door17 >> 6 & 0x3});
                CanbusFactory.sendParam(208, (door5 >> 4 & 0x3) << 8 | door17 >> 4 & 0x3);

                CanbusFactory.sendParam(209, new int[]{(door6 >> 7 & 0x1) << 8 | door18 >> 7 & 0x1});
                CanbusFactory.sendParam(210, (door6 >> 6 & 0x1) << 8 | door18 >> 6 & 0x1);
                CanbusFactory.sendParam(211, (door6 >> 5 & 0x1) << 8 | door18 >> 5 & 0x1);
                // 237–241 come from byte 17 bits 4 to 0 alone, with no flag byte.
                CanbusFactory.sendParam(237, door18 >> 4 & 0x1);
                CanbusFactory.sendParam(238, door18 >> 3 & 0x1);
                CanbusFactory.sendParam(239, door18 >> 2 & 0x1);
                CanbusFactory.sendParam(240, door18 >> 1 & 0x1);
                CanbusFactory.sendParam(241, door18 >> 0 & 0x1);

                // Byte 18 bits 7 to 1 go singly to 242–248. Bit 0 is not read.
                CanbusFactory.sendParam(242, new int[]{door7 >> 7 & 0x1});
                CanbusFactory.sendParam(243, door7 >> 6 & 0x1);
                CanbusFactory.sendParam(244, door7 >> 5 & 0x1);
                CanbusFactory.sendParam(245, door7 >> 4 & 0x1);
                CanbusFactory.sendParam(246, door7 >> 3 & 0x1);
                CanbusFactory.sendParam(247, door7 >> 2 & 0x1);
                CanbusFactory.sendParam(248, door7 >> 1 & 0x1);
                break;
            default:
                break;
        }
    }

    /**
     * Static, so the radio notifiers and the CanbusFactory queue hold one shared instance, and
     * onRelease removes exactly the object onInit added.
     */
    public static Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            sendDisplayText();
        }
    };

    /**
     * Builds a 39-value panel frame and writes it with 227 in front. Indices 0 and 1 hold fixed
     * header values and index 2 holds getDisplayOffset. Character codes go at even indices from 4
     * on, and odd indices stay 0. When sMcuOn is 1 the text follows the active app; otherwise a
     * fixed text is written.
     */
    public static void sendDisplayText() {
        int displayOffset;
        int[] displayData = new int[39];

        for (displayOffset = 0; displayOffset < displayData.length; displayOffset++) {
            displayData[displayOffset] = 0;
        }

        displayData[0] = 37;
        displayData[1] = 149;
        displayData[2] = getDisplayOffset();

        // displayData[2] was already filled above; here it is set again to the same
        // getDisplayOffset result.
        if (DataMain.sMcuOn == 1) {
            displayOffset = getDisplayOffset();
            displayData[2] = displayOffset;

            switch (DataMain.sAppId) {
                case 1:
                    // Radio: bands 65536 to 65538 select one three-code prefix and bands 0 and 1
                    // another, with only the last code differing by band. Any other band leaves
                    // indices 4 to 8 at 0.
                    if (DataRadio.sBand - 65536 == 0) {
                        displayData[4] = 70;
                        displayData[6] = 77;
                        displayData[8] = 49;
                    } else if (1 == DataRadio.sBand - 65536) {
                        displayData[4] = 70;
                        displayData[6] = 77;
                        displayData[8] = 50;
                    } else if (2 == DataRadio.sBand - 65536) {
                        displayData[4] = 70;
                        displayData[6] = 77;
                        displayData[8] = 51;
                    } else if (DataRadio.sBand + 0 == 0) {
                        displayData[4] = 65;
                        displayData[6] = 77;
                        displayData[8] = 49;
                    } else if (1 == DataRadio.sBand + 0) {
                        displayData[4] = 65;
                        displayData[6] = 77;
                        displayData[8] = 50;
                    }

                    displayData[10] = 32;
                    // Bands outside 65536–65538 print four digits, each digit plus 48 giving its
                    // ASCII code. A zero thousands digit is replaced by code 32. Example: sFreq
                    // 1530 gives the digits 1, 5, 3, 0.
                    if ((DataRadio.sBand - 65536 != 0) && (1 != DataRadio.sBand - 65536) && (2 != DataRadio.sBand - 65536)) {
                        if (DataRadio.sFreq / 1000 % 10 == 0)
                            displayData[12] = 32;
                        else {
                            displayData[12] = (DataRadio.sFreq / 1000 % 10 + 48);
                        }
                        displayData[14] = (DataRadio.sFreq / 100 % 10 + 48);
                        displayData[16] = (DataRadio.sFreq / 10 % 10 + 48);
                        displayData[18] = (DataRadio.sFreq % 10 + 48);
                        displayData[20] = 75;
                        displayData[22] = 104;
                        displayData[24] = 122;
                    } else {
                        // Bands 65536–65538 print five digits with a separator code after the
                        // third. Example: sFreq 10150 gives 1, 0, 1, separator, 5, 0. A zero first
                        // digit is replaced by code 32.
                        if (DataRadio.sFreq / 10000 == 0)
                            displayData[12] = 32;
                        else {
                            displayData[12] = (DataRadio.sFreq / 10000 + 48);
                        }

                        displayData[14] = (DataRadio.sFreq / 1000 % 10 + 48);
                        displayData[16] = (DataRadio.sFreq / 100 % 10 + 48);
                        displayData[18] = 46;
                        displayData[20] = (DataRadio.sFreq / 10 % 10 + 48);
                        displayData[22] = (DataRadio.sFreq % 10 + 48);
                        displayData[24] = 77;
                        displayData[26] = 104;
                        displayData[28] = 122;
                    }
                    break;

                case 2:
                case 3:
                    displayData[4] = 66;
                    displayData[6] = 32;
                    displayData[8] = 84;
                    break;

                // DVD: device types 1 to 3 each pick a prefix, and any other type leaves the
                // prefix at 0.
                case 4:
                    if (DataDvd.sDeviceType == 1) {
                        displayData[4] = 68;
                        displayData[6] = 86;
                        displayData[8] = 68;
                    } else if (DataDvd.sDeviceType == 2) {
                        displayData[4] = 83;
                        displayData[6] = 68;
                        displayData[8] = 32;
                    } else if (DataDvd.sDeviceType == 3) {
                        displayData[4] = 85;
                        displayData[6] = 83;
                        displayData[8] = 66;
                    }
                    displayData[10] = 32;
                    // Play time in seconds is split into minutes and seconds, three digits each.
                    // Example: sPlayTime 754 is 12 minutes 34 seconds, written 0, 1, 2, separator,
                    // 0, 3, 4. The seconds' hundreds digit is always 0 because % 60 stays below
                    // 60.
                    displayData[12] = (DataDvd.sPlayTime / 60 / 100 + 48);
                    displayData[14] = (DataDvd.sPlayTime / 60 / 10 % 10 + 48);
                    displayData[16] = (DataDvd.sPlayTime / 60 % 10 + 48);
                    displayData[18] = 58;
                    displayData[20] = (DataDvd.sPlayTime % 60 / 100 + 48);
                    displayData[22] = (DataDvd.sPlayTime % 60 / 10 % 10 + 48);
                    displayData[24] = (DataDvd.sPlayTime % 60 % 10 + 48);
                    break;

                case 5:
                    displayData[4] = 65;
                    displayData[6] = 85;
                    displayData[8] = 88;
                    break;
                // Apps 8 and 9 write the same two-digit minutes and seconds from
                // DataMain.sPlayTime and differ only in the code at index 8. Example: 754 seconds
                // shows 1, 2, separator, 3, 4.
                case 8:
                    displayData[4] = 77;
                    displayData[6] = 80;
                    displayData[8] = 51;
                    displayData[10] = 32;
                    displayData[12] = 32;
                    displayData[14] = (DataMain.sPlayTime / 60 / 10 + 48);
                    displayData[16] = (DataMain.sPlayTime / 60 % 10 + 48);
                    displayData[18] = 58;
                    displayData[20] = (DataMain.sPlayTime % 60 / 10 + 48);
                    displayData[22] = (DataMain.sPlayTime % 60 % 10 + 48);
                    displayData[24] = 32;
                    break;

                case 9:
                    displayData[4] = 77;
                    displayData[6] = 80;
                    displayData[8] = 52;
                    displayData[10] = 32;
                    displayData[12] = 32;
                    displayData[14] = (DataMain.sPlayTime / 60 / 10 + 48);
                    displayData[16] = (DataMain.sPlayTime / 60 % 10 + 48);
                    displayData[18] = 58;
                    displayData[20] = (DataMain.sPlayTime % 60 / 10 + 48);
                    displayData[22] = (DataMain.sPlayTime % 60 % 10 + 48);
                    displayData[24] = 32;
                    break;

                case 13:
                    displayData[4] = 68;
                    displayData[6] = 86;
                    displayData[8] = 68;
                    break;
                default:
                    break;
            }
        } else {
            // MCU not on: a fixed text is written. displayData[2] here is 0 when sMcuOn is 0,
            // since getDisplayOffset returns 0 in that case.
            displayData[2] = getDisplayOffset();
            displayData[4] = 65;
            displayData[6] = 117;
            displayData[8] = 100;
            displayData[10] = 105;
            displayData[12] = 111;
            displayData[14] = 32;
            displayData[16] = 79;
            displayData[18] = 102;
            displayData[20] = 102;
        }

        int[] sendBuffer = new int[40];
        sendBuffer[0] = 227;
        for (int i = 0; i < displayData.length; i++) {
            // Each value is cast to byte and stored in the 40-slot buffer after 227, so values
            // above 127 wrap: the header 149 is stored as -107 and an offset of 255 as -1.
            sendBuffer[(i + 1)] = (byte) displayData[i];
        }

        ToolkitDev.writeMcu(sendBuffer);
    }

    /**
     * Picks the code for slot 2 from sAppId, with radio refined by band and DVD by device type.
     * Ids not listed give 255, and the result becomes 0 whenever sMcuOn is 0. Example: sAppId 1
     * gives 1 with band 65537, 4 with band 1, and 0 with band 5.
     */
    public static int getDisplayOffset() {
        int offset = 0;
        switch (DataMain.sAppId) {
            case 0:
            case 5:
                offset = 12;
                break;
            case 1:
                if ((DataRadio.sBand - 65536 >= 0) && (DataRadio.sBand - 65536 <= 2)) {
                    offset = 1;
                } else if (DataRadio.sBand - 0 <= 1) {
                    offset = 4;
                }
                break;
            case 2:
            case 3:
                offset = 10;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    offset = 6;
                } else if (DataDvd.sDeviceType == 2) {
                    offset = 14;
                } else if (DataDvd.sDeviceType == 3) {
                    offset = 13;
                }
                break;
            case 8:
                offset = 13;
                break;
            case 9:
                offset = 13;
                break;
            case 13:
                offset = 6;
                break;
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            default:
                offset = 255;
        }
        return DataMain.sMcuOn != 0 ? offset : 0;
    }

    /**
     * Added only for lockState 17. It records the latest sHostBackcar in lastSourceState whenever
     * the value changes.
     */
    public Runnable sourceSyncTask = new Runnable() {
        @Override
        public void run() {
            if (CanbusHandler14.this.lastSourceState == DataMain.sHostBackcar) {
                return;
            }

            CanbusHandler14.this.lastSourceState = DataMain.sHostBackcar;
        }
    };

    /**
     * If tempMode is 2 or persist.fyt.temperature is 1, the level is multiplied by 9 and the
     * 0x10000000 bit is or'd in; otherwise it is multiplied by 5. Both paths add 600. Example:
     * level 20 gives 700, or 780 | 0x10000000 = 268436236 in the other unit.
     */
    public static void setTemperature(int temp) {
        int tempUnit = SystemProperties.getInt("persist.fyt.temperature", 0);
        if ((tempMode == 2) || (tempUnit == 1)) {
            temp = (temp * 9 + 600) | 0x10000000;
        } else
            temp = temp * 5 + 600;

        HandlerMain.tempOut(temp);
    }

    /**
     * Writes the same 175 command as cmd case 7, with status first and both other values 0. The
     * callers pass 3 for a left step and 4 for a right step.
     */
    public static void sendStatusCommand(int status, int param) {
        ToolkitDev.writeMcu(227, 3, 175, status, 0, 0);
    }

    /**
     * Undoes each registration made in onInit. It also removes periodicTask and sourceSyncTask,
     * which onInit does not add directly: delayedSendTask posts the first, and only lockState 17
     * adds the second.
     */
    @Override
    public void onRelease() {
        this.statusCache.removeTick();

        EventUtil.NE_GPS_ANGLE.removeNotify(this.steeringUpdateTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusFactory.removeFromQueueJ(refreshRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshRunnable);
        EventRadio.NE_RADIO_BAND.removeNotify(refreshRunnable);
        EventMain.NE_ACC_ON.removeNotify(this.delayedSendTask);
        CanbusKeys.removeTask(this.periodicTask);
        EventMain.NE_BACKCAR.removeNotify(this.sourceSyncTask);
    }

    /**
     * Offers no values to callers and always returns null.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Maps a switch id to a key press sent through cmd case 0. For on/off switches the key is
     * pressed only when the requested state differs from the slot value. Example: {33, 1} with
     * slotValues[10] = 0 sends key 1, while the same request with the slot at 1 sends nothing.
     * Arrays shorter than two are ignored.
     */
    @Override
    public void onSwitchCommand(int[] param) {
        if (param == null) {
            return;
        }

        if (param.length < 2) {
            return;
        }

        // Case 38 reacts only to exactly 1 or 0, while the other on/off cases treat any non-zero
        // value as on.
        switch (param[0]) {
            case 38:
                if (param[1] == 1) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendKeyPress(7);
                    }
                } else if (param[1] == 0)
                    if (CanBusState.slotValues[12] == 1) {
                        sendKeyPress(7);
                    }
                break;

            // Switch 39 steps: -1 presses key 11 and any other value presses key 12. Switches 41
            // and 42 likewise choose 13 or 14, and 15 or 16; cmd swaps these pairs when
            // persist.fyt.reversetemp is set.
            case 39:
                if (param[1] == -1) {
                    sendKeyPress(11);
                } else {
                    sendKeyPress(12);
                }
                break;

            case 41:
                if (param[1] != 0) {
                    sendKeyPress(13);
                } else {
                    sendKeyPress(14);
                }
                break;

            case 42:
                if (param[1] != 0) {
                    sendKeyPress(15);
                } else {
                    sendKeyPress(16);
                }
                break;

            case 33:
                if (param[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        sendKeyPress(1);
                    }
                } else if (CanBusState.slotValues[10] == 1) {
                    sendKeyPress(1);
                }
                break;


            case 36:
                if (param[1] != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        sendKeyPress(5);
                    }
                } else if (CanBusState.slotValues[65] == 1) {
                    sendKeyPress(5);
                }
                break;
            case 37:
                if (param[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        sendKeyPress(6);
                    }
                } else if (CanBusState.slotValues[16] == 1) {
                    sendKeyPress(6);
                }
                break;

            case 35:
                if (param[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        sendKeyPress(4);
                    }
                } else if (CanBusState.slotValues[13] == 1) {
                    sendKeyPress(4);
                }

                break;

            case 34:
                if (param[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendKeyPress(2);
                    }
                } else if (CanBusState.slotValues[11] == 1) {
                    sendKeyPress(2);
                }

                break;
        }
    }

    /**
     * Sends state 1 then state 0 through cmd case 0, so the reversetemp key swap applies here as
     * well.
     */
    public final void sendKeyPress(int keyId) {
        cmd(0, new int[]{keyId, 1}, null, null);
        cmd(0, new int[]{keyId, 0}, null, null);
    }

    /**
     * Returns a new two-element array {8, 8} on each call.
     */
    @Override
    public int[] getTypes() {
        return new int[]{8, 8};
    }

    /**
     * Stores, sends and persists ten settings. The MCU frame carries all ten. The statics,
     * sendParam ids 254–262 and cache keys 1–9 get the other nine in order, so cache key 6 holds
     * the seventh argument. periodicTask reads keys 1–9 back and passes 0 as the sixth argument,
     * which keeps this mapping consistent.
     */
    public final void applyParams(int param1, int param2, int param3, int param4, int param5, int param6, int param7, int param8, int param9, int param10) {
        // 第六个参数只下发，不保存
        CanbusHandler14.param1 = param1;
        CanbusHandler14.param2 = param2;
        CanbusHandler14.param3 = param3;
        CanbusHandler14.param4 = param4;
        CanbusHandler14.param5 = param5;
        CanbusHandler14.param6 = param7;
        CanbusHandler14.param7 = param8;
        CanbusHandler14.param8 = param9;
        CanbusHandler14.param9 = param10;

        ToolkitDev.writeMcu(227, 10, 110, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10);

        CanbusFactory.sendParam(254, CanbusHandler14.param1);
        // sendParam runs every time, but putDelay runs only when the value differs from what
        // statusCache returns for that key, with 0 passed as the default.
        if (this.statusCache.get(1, 0) != CanbusHandler14.param1) {
            this.statusCache.putDelay(1, CanbusHandler14.param1);
        }

        CanbusFactory.sendParam(255, CanbusHandler14.param2);
        if (this.statusCache.get(2, 0) != CanbusHandler14.param2) {
            this.statusCache.putDelay(2, CanbusHandler14.param2);
        }

        CanbusFactory.sendParam(256, CanbusHandler14.param3);
        if (this.statusCache.get(3, 0) != CanbusHandler14.param3) {
            this.statusCache.putDelay(3, CanbusHandler14.param3);
        }

        CanbusFactory.sendParam(257, CanbusHandler14.param4);
        if (this.statusCache.get(4, 0) != CanbusHandler14.param4) {
            this.statusCache.putDelay(4, CanbusHandler14.param4);
        }

        CanbusFactory.sendParam(258, CanbusHandler14.param5);
        if (this.statusCache.get(5, 0) != CanbusHandler14.param5) {
            this.statusCache.putDelay(5, CanbusHandler14.param5);
        }

        CanbusFactory.sendParam(259, CanbusHandler14.param6);
        if (this.statusCache.get(6, 0) != CanbusHandler14.param6) {
            this.statusCache.putDelay(6, CanbusHandler14.param6);
        }

        CanbusFactory.sendParam(260, CanbusHandler14.param7);
        if (this.statusCache.get(7, 0) != CanbusHandler14.param7) {
            this.statusCache.putDelay(7, CanbusHandler14.param7);
        }

        CanbusFactory.sendParam(261, CanbusHandler14.param8);
        if (this.statusCache.get(8, 0) != CanbusHandler14.param8) {
            this.statusCache.putDelay(8, CanbusHandler14.param8);
        }

        CanbusFactory.sendParam(262, CanbusHandler14.param9);
        if (this.statusCache.get(9, 0) != CanbusHandler14.param9)
            this.statusCache.putDelay(9, CanbusHandler14.param9);
    }

    /**
     * Pushes the current slot value for updateCode straight to the callback. Codes below 0 or at
     * 271 and above return without a callback.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        if ((updateCode < 0) || (updateCode >= 271)) {
            return;
        }

        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }

    /**
     * Maps 2, 3, 4, 5 and 6 to 2, 4, 6, 8 and 9, and keeps 255. Any other input, 0 and 1 included,
     * gives 0.
     */
    public static int mapVolumeLevel(int level) {
        switch (level) {
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 6;
            case 5:
                return 8;
            case 6:
                return 9;
            case 255:
                return 255;
        }
        return 0;
    }

    /**
     * Maps 2 to 5 and keeps 255. An input of 1, or any other input, gives 0.
     */
    public static int mapSeatLevel(int level) {
        switch (level) {
            case 1:
                return 0;
            case 2:
                return 5;
            case 255:
                return 255;
        }
        return 0;
    }

    /**
     * Maps 2, 3 and 4 to 3, 6 and 9, and keeps 255. An input of 1, or any other input, gives 0.
     */
    public static int mapFanLevel(int level) {
        switch (level) {
            case 255:
                return 255;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
        }
        return 0;
    }

    /**
     * Maps 1, 2, 3 and 4 to 0, 3, 6 and 9. An input of 0, or any other input, gives 15, so 255 is
     * not passed through unchanged as it is by the other mappers.
     */
    public static int mapTempCode(int level) {
        switch (level) {
            case 0:
                return 15;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
        }
        return 15;
    }

    /**
     * Last tire-warning bit seen in frame 72, used so the screen opens only on a change to 1.
     */
    public int prevFlag = 0;

    /**
     * Starts the tire screen unless it is already on top. The intent is started from the
     * application context, which is why FLAG_ACTIVITY_NEW_TASK is set. Any exception is caught and
     * printed, including a NullPointerException from equals if the top class name is null.
     */
    public final void openTireActivity() {
        try {
            String className = CanbusFactory.getTopActivityClassName();

            if (!className.equals("com.valdetra.carinfo.wc.ziyouguang.Wc_372_TireAct")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.ziyouguang.Wc_372_TireAct");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs left in the current resend burst. periodicTask decrements it, and it goes back to 5
     * when delayedSendTask runs and when a burst ends.
     */
    public byte refreshCountdown = 5;

    /**
     * Every event on EventMain.eventBus restarts the burst. The counter goes back to 5 and
     * periodicTask is posted again, so frequent events keep the resends going.
     */
    public Runnable delayedSendTask = new Runnable() {
        @Override
        public void run() {
            // Posts periodicTask and resets the counter. It is registered on NE_ACC_ON in onInit,
            // so each ACC-on event restarts a full burst.
            CanbusKeys.postTask(CanbusHandler14.this.periodicTask);
            CanbusHandler14.this.refreshCountdown = 5;
        }
    };

    /**
     * Each run counts down first. Starting from 5, the runs that leave 4, 3, 2 and 1 resend. The
     * run that reaches 0 removes the task, resets the counter to 5 and sends nothing. Runs while
     * sAccOn is not 1 still use up the count.
     */
    public Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            CanbusHandler14 handler = CanbusHandler14.this;
            handler.refreshCountdown = ((byte) (handler.refreshCountdown - 1));
            if (CanbusHandler14.this.refreshCountdown <= 0) {
                CanbusKeys.removeTask(CanbusHandler14.this.periodicTask);
                CanbusHandler14.this.refreshCountdown = 5;

                return;
            }

            if (DataMain.sAccOn != 1) {
                return;
            }

            // Replays the cached settings with 0 as the sixth value, which applyParams does not
            // store. Because the values come from the cache, they already match it and no putDelay
            // follows.
            CanbusHandler14.this.applyParams(statusCache.get(1, 0), statusCache.get(2, 0), statusCache.get(3, 0), statusCache.get(4, 0), statusCache.get(5, 0), 0, statusCache.get(6, 0), statusCache.get(7, 0), statusCache.get(8, 0), statusCache.get(9, 0));
            // Then sends command 36 with a value chosen by lockState. Several states share a
            // value: 3, 6 and 7 send 4, and 4 and 5 send 5. States not listed, 17 among them, send
            // nothing here.
            switch (CanBusState.lockState) {
                default:
                    break;
                case 25:
                    ToolkitDev.writeMcu(227, 2, 36, 145, 0);
                    break;
                case 28:
                    ToolkitDev.writeMcu(227, 2, 36, 147, 0);
                    break;
                case 7:
                    ToolkitDev.writeMcu(227, 2, 36, 4, 0);
                    break;
                case 6:
                    ToolkitDev.writeMcu(227, 2, 36, 4, 0);
                    break;
                case 27:
                    ToolkitDev.writeMcu(227, 2, 36, 148, 0);
                    break;
                case 4:
                    ToolkitDev.writeMcu(227, 2, 36, 5, 0);
                    break;
                case 5:
                    ToolkitDev.writeMcu(227, 2, 36, 5, 0);
                    break;
                case 3:
                    ToolkitDev.writeMcu(227, 2, 36, 4, 0);
                    break;
                case 2:
                    ToolkitDev.writeMcu(227, 2, 36, 3, 0);
                    break;
                case 0:
                    ToolkitDev.writeMcu(227, 2, 36, 1, 0);
                    break;
                case 1:
                    ToolkitDev.writeMcu(227, 2, 36, 2, 0);
                    break;
                case 9:
                    ToolkitDev.writeMcu(227, 2, 36, 6, 0);
                    break;
                case 8:
                    ToolkitDev.writeMcu(227, 2, 36, 7, 0);
                    break;
                case 13:
                    ToolkitDev.writeMcu(227, 2, 36, 129, 0);
                    break;
                case 14:
                    ToolkitDev.writeMcu(227, 2, 36, 130, 0);
                    break;
                case 19:
                    ToolkitDev.writeMcu(227, 2, 36, 163, 0);
                    break;
                case 18:
                    ToolkitDev.writeMcu(227, 2, 36, 164, 0);
                    break;
                case 15:
                    ToolkitDev.writeMcu(227, 2, 36, 161, 0);
                    break;
                case 16:
                    ToolkitDev.writeMcu(227, 2, 36, 162, 0);
                    break;
                case 23:
                    ToolkitDev.writeMcu(227, 2, 36, 131, 0);
                    break;
                case 24:
                    ToolkitDev.writeMcu(227, 2, 36, 132, 0);
                    break;
                case 26:
                    ToolkitDev.writeMcu(227, 2, 36, 146, 0);
                    break;
                case 10:
                    ToolkitDev.writeMcu(227, 2, 36, 16, 0);
                    break;
                case 21:
                    ToolkitDev.writeMcu(227, 2, 36, 14, 0);
                    break;
                case 11:
                    ToolkitDev.writeMcu(227, 2, 36, 17, 0);
                    break;
                case 12:
                    ToolkitDev.writeMcu(227, 2, 36, 18, 0);
                    break;
                case 22:
                    ToolkitDev.writeMcu(227, 2, 36, 15, 0);
                    break;
                case 20:
                    ToolkitDev.writeMcu(227, 2, 36, 8, 0);
                    break;
            }
        }
    };

    /**
     * Last GPS heading, brought into the range 0–360 by steeringUpdateTask.
     */
    public float steeringAngle = 0.0F;

    /**
     * sector is the latest 45-degree direction bucket and prevSector the last one sent. Both start
     * at 255, so the first run always sends.
     */
    public int prevSector = 255;
    public int sector = 255;

    /**
     * Runs on each GPS angle notification. It normalizes sGpsAngle and sorts it into eight
     * 45-degree sectors centred on 0, 45, 90 and so on. It writes 227, 2, 157, 1, sector only when
     * the sector changes.
     */
    public Runnable steeringUpdateTask = new Runnable() {
        @Override
        public void run() {
            CanbusHandler14.this.steeringAngle = (DataMain.sGpsAngle);

            // Values above 360 are reduced modulo 360, so 720 becomes 0 and 400 becomes 40.
            // Exactly 360 is kept as is and falls in sector 0.
            if (CanbusHandler14.this.steeringAngle > 360.0) {
                CanbusHandler14.this.steeringAngle %= 360.0F;
            }

            // Negative angles wrap into the upper range: -30 % 360 is -30, and 360 - 30 gives 330,
            // which is sector 7.
            if (CanbusHandler14.this.steeringAngle < 0.0) {
                CanbusHandler14.this.steeringAngle %= 360.0F;
                CanbusHandler14.this.steeringAngle = (360.0F - Math.abs(CanbusHandler14.this.steeringAngle));
            }

            // The boundaries alternate between inclusive and exclusive but leave no gap across
            // 0–360: 22.5 is sector 0, 67.5 and 112.5 are sector 2, and 157.5 is sector 4.
            // Example: 30 degrees is sector 1.
            if ((CanbusHandler14.this.steeringAngle <= 22.5) && (CanbusHandler14.this.steeringAngle >= 0.0) || (CanbusHandler14.this.steeringAngle >= 337.5) && (CanbusHandler14.this.steeringAngle <= 360.0))
                CanbusHandler14.this.sector = 0;
            else if ((CanbusHandler14.this.steeringAngle > 22.5) && (CanbusHandler14.this.steeringAngle < 67.5))
                CanbusHandler14.this.sector = 1;
            else if ((CanbusHandler14.this.steeringAngle >= 67.5) && (CanbusHandler14.this.steeringAngle <= 112.5))
                CanbusHandler14.this.sector = 2;
            else if ((CanbusHandler14.this.steeringAngle > 112.5) && (CanbusHandler14.this.steeringAngle < 157.5))
                CanbusHandler14.this.sector = 3;
            else if ((CanbusHandler14.this.steeringAngle >= 157.5) && (CanbusHandler14.this.steeringAngle <= 202.5))
                CanbusHandler14.this.sector = 4;
            else if ((CanbusHandler14.this.steeringAngle > 202.5) && (CanbusHandler14.this.steeringAngle < 247.5))
                CanbusHandler14.this.sector = 5;
            else if ((CanbusHandler14.this.steeringAngle >= 247.5) && (CanbusHandler14.this.steeringAngle <= 292.5))
                CanbusHandler14.this.sector = 6;
            else if ((CanbusHandler14.this.steeringAngle > 292.5) && (CanbusHandler14.this.steeringAngle < 337.5)) {
                CanbusHandler14.this.sector = 7;
            } else {
                // Only a value that fails every range test, such as NaN, ends up here as 15.
                CanbusHandler14.this.sector = 15;
            }

            if (CanbusHandler14.this.sector != CanbusHandler14.this.prevSector) {
                ToolkitDev.writeMcu(227, 2, 157, 1, CanbusHandler14.this.sector);
                CanbusHandler14.this.prevSector = CanbusHandler14.this.sector;
            }
        }
    };

    public final int state1;
    public final int state2;
    public final int state3;
    public final int state4;
    public final int state5;
    public final int state6;
    public final int state7;
    public final int state8;
    public final int state9;
    /**
     * Sends the local time to the MCU: hour, minute, a 12/24-hour flag, the year as an offset from
     * 2000, the month and the day.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time systemTime = new Time(Time.getCurrentTimezone());
            systemTime.setToNow();

            int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;

            // Time.month counts from 0, so adding 1 gives 1–12. The year is sent as its offset
            // from 2000, cast to a byte.
            byte bYear = (byte) (systemTime.year - 2000);
            byte bMonth = (byte) (systemTime.month + 1);
            byte bDay = (byte) systemTime.monthDay;

            // -53 is the command byte 0xCB as a signed byte. The length value 10 matches the ten
            // values that follow it.
            ToolkitDev.writeMcu(227, 10, -53, 0, (byte) systemTime.hour, (byte) systemTime.minute, 0, 0, is24Hour, bYear, bMonth, bDay, 2);
        }
    };
}
