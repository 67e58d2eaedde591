/*
 * Decodes incoming CAN frames into key events, parameter values, touch points and widget slot
 * updates, and keeps one active flag that is mirrored to the MCU. onInit registers the timer,
 * sound, phone-state, app-switch and camera callbacks, and onRelease removes each of them again.
 * parseFrame chooses a branch from the first byte of the frame, and the data fields start at start
 * + 2. The sound, phone and app-switch callbacks all lead into setActive. setActive sends 227/161
 * only when the flag really changes and DataState.accOn is nonzero.
 */
package app.canbus;

import app.bluetooth.AppState.BtNotifiers;
import app.bluetooth.AppState.BtState;
import app.canbus2.ControlHub.CanbusKeys;
import app.canbus2.ControlHub.CommandPackets;
import app.core.AppContext.AppConfig;
import app.core.AppContext.SystemServices;
import app.input.EventDispatcher.KeyDispatcher2;
import app.ipc.CanbusMessages.ModuleData;
import app.ipc.CanbusMessages.Request;
import app.settings.AppContext2.ChannelTable;
import app.settings.AppContext2.DataState;
import app.settings.AppContext2.MainControl;
import app.sound.CarSettingsBus.EqChannels;
import app.sound.CarSettingsBus.EqState;
import app.util.AudioControl.AppLauncher;
import app.util.AudioControl.ModuleCallbackList;
import app.util.AudioControl.ObjectListener;
import protocol.CanSender.SerialDeviceSetup;
import util.log.LogType;

/**
 * Handler for the com.valdetra.canbus package.
 * Manages CAN bus data reception, steering wheel key mapping and active state control.
 */
public class CanbusAppHandler extends BaseModule {
    /**
     * Unsigned byte 2 of the last key frame (first byte 2); parseFrame picks its case from this
     * value.
     */
    public int cmdId = 0;
    /**
     * Last DataState.currentAppId seen by appIdTask. It is static, so every instance shares it,
     * and its start value of 255 makes the first run count as a change unless the current id is
     * 255.
     */
    public static int appId = 255;
    /**
     * Row of commandMap for the last pressed key. A release frame uses it and then sets it to 255,
     * meaning no key is held. It starts at 0, so a release that arrives before any press uses row
     * 0.
     */
    public int matchIndex;

    // 方控按键映射表：CAN按键码 → 按键码
    public int[][] commandMap = new int[][]{
        {2, 7}, {3, 8}, {4, 5}, {5, 6}, {6, 1}, {7, 55}, {11, 54}, {12, 55}, {14, 3}, {15, 4}, {16, 29},
        {17, 34}, {18, 35}, {19, 32}, {20, 33}, {21, 34}, {22, 32}, {23, 33}, {24, 35}, {25, 80}, {26, 81},
        {27, 16}, {32, 12}, {33, 7}, {34, 8}, {35, 18}, {36, 26}, {37, 13}, {38, 5}, {39, 6}, {40, 0}, {41, 12},
        {42, 7}, {43, 8}, {44, 18}, {45, 1}, {46, 2}, {47, -1}, {48, 2}, {49, 34}, {50, 35}, {51, 32}, {52, 33},
        {53, 29}, {54, 2}, {55, 2}, {56, 68}, {57, 67}, {64, -1}, {65, -1}, {96, 49}, {97, 40}, {98, 41}, {99, 42},
        {100, 43}, {101, 44}, {102, 45}, {103, 46}, {104, 47}, {105, 48},
    };

    // 0x23帧解析出的状态(0或1)
    public int naviState = 0;

    public boolean pending = false;

    // 激活状态标志
    public boolean isActive = false;

    // 启动后重发计数器
    public int retryCount = 0;

    // 蓝牙通话状态检查回调
    public Runnable sourceCheckTask = new Runnable() {
        // Runs on phone-state changes. It acts only while app 13 is current or the car UI package
        // is on top; phone states 3, 4 and 5 set the active flag, and every other value clears it.
        @Override
        public void run() {
            // 只在Canbus或特定包名时处理
            if (DataState.currentAppId != 13 && !AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                return;
            }
            switch (BtState.phoneState) {
                case 3:
                case 4:
                case 5:
                    setActiveState(CanbusAppHandler.this, true);
                    return;
                default:
                    setActiveState(CanbusAppHandler.this, false);
            }
        }
    };

    // 启动定时重发任务
    public Runnable startTimerTask = new Runnable() {
        // Posts timerTask and then resets the resend counter to 5; timerTask removes itself once
        // the counter runs out.
        @Override
        public void run() {
            CanbusKeys.postTask(CanbusAppHandler.this.timerTask);
            retryCount = 5;
        }
    };
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented before it is tested. Starting from 5, the runs that reach
            // 4, 3, 2 and 1 send, and the fifth run reaches 0 and stops the task. The counter is
            // then left at 6 until startTimerTask resets it.
            retryCount--;  
            if (retryCount > 0) {
                // The current accOn value is always sent; the second command follows only while
                // accOn is 1.
                SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                if (DataState.accOn == 1) {
                    SerialDeviceSetup.sendMcuData(227, 241, 1, 113);
                }
            } else {
                CanbusKeys.removeTask(CanbusAppHandler.this.timerTask);
                retryCount = 6;
            }
        }
    };

    public Runnable appIdTask = new Runnable() {
        @Override
        public void run() {
            // Acts only when the app id differs from the one last recorded.
            int appIdPrev = appId;
            int currentAppId = DataState.currentAppId;
            if (appIdPrev != currentAppId) {
                // Leaving app 13 clears the active flag. Switching to 13 does not set it here;
                // that is left to the sound and phone callbacks.
                if (currentAppId != 13) {
                    SystemServices.getLogger().log(LogType.CANBUS, "DataMain.sAppId 22222222222222 = " + DataState.currentAppId);
                    SystemServices.getLogger().log(LogType.CANBUS, "appId_prev 3333333333333 = " + appIdPrev);
                    if (isActive) {
                        setActiveState(CanbusAppHandler.this, false);
                    }
                }
                // Recorded on every change, so a later run with the same id does nothing.
                appId = DataState.currentAppId;
            }
        }
    };

    public Runnable cameraTask = new Runnable() {
        @Override
        public void run() {
            // Sends the same command as sendValues id 0, with a fixed argument of 2.
            SerialDeviceSetup.sendMcuData(227, 162, 1, 2);
        }
    };

    public int naviSoundOn = 0;

    public Runnable naviSoundTask = new Runnable() {
        @Override
        public void run() {
            // naviSoundOn gets a copy of queueLength on every run, before the app check.
            naviSoundOn = EqState.queueLength;
            SystemServices.getLogger().log(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= " + EqState.queueLength);
            if (DataState.currentAppId == 13) {
                int soundVal = EqState.queueLength;
                // Only 0 and 1 act. 0 clears the flag unless DataState.naviFlag is nonzero, 1 sets
                // it, and other values leave it as it is.
                if (soundVal == 0) {
                    if (DataState.naviFlag == 0) {
                        setActiveState(CanbusAppHandler.this, false);
                    }
                } else if (soundVal == 1) {
                    setActiveState(CanbusAppHandler.this, true);
                }
            } else if (isActive) {
                setActiveState(CanbusAppHandler.this, false);
            }
        }
    };

    /**
     * Compared with EqState.tempTrack on each event, so only real changes are handled.
     */
    public int lastMode = 0; // 上次的EqState.tempTrack

    public boolean paused = false;

    public boolean muted = false;

    // 音频模式变化监听
    private ObjectListener soundModeListener = new ObjectListener() {
        @Override
        public void onEvent(Object data) {
            if (lastMode != EqState.tempTrack) {
                // lastMode is updated before the phone-state check. A change that arrives during
                // phone states 3 to 5 is therefore used up and is not handled again after the
                // call.
                lastMode = EqState.tempTrack;
                // 蓝牙通话中不处理
                switch (BtState.phoneState) {
                    case 3:
                    case 4:
                    case 5:
                        return;
                    default:
                        if (DataState.currentAppId != 13) {
                            if (isActive) {
                                setActiveState(CanbusAppHandler.this, false);
                            }
                            return;
                        }
                        // tempTrack 0 clears the flag only while queueLength is also 0, and 1 sets
                        // it; other values do nothing.
                        int soundVal = EqState.tempTrack;
                        if (soundVal == 0) {
                            if (EqState.queueLength == 0) {
                                setActiveState(CanbusAppHandler.this, false);
                            }
                        } else if (soundVal == 1) {
                            setActiveState(CanbusAppHandler.this, true);
                        }
                }
            }
        }
    };

    // ============ 模块初始化 ============
    @Override
    public void onInit() {
        // 注册启动定时任务
        ChannelTable.EventBus.add(startTimerTask, 1);

        // 配置模块设置
        settings.packages = new String[]{"com.valdetra.canbus"};
        // Apart from packages, every setting is fixed: clear and sendX are 1 and the rest are 0.
        settings.clear = 1;
        settings.sendX = 1;
        settings.length = 0;
        settings.sequence = 0;
        settings.type = 0;
        settings.timing = 0;
        settings.sleep = 0;
        settings.repeat = 0;
        settings.holdTime = 0;
        settings.priority = 0;

        // 注册导航声音回调
        EqChannels.timerT.add(naviSoundTask, 1);

        // 注册音频模式变化监听
        EqChannels.spanQueue.add(soundModeListener);

        // 注册通话状态变化
        BtNotifiers.phoneStateNotifier.add(sourceCheckTask, 1);

        // 注册APP切换
        ChannelTable.channelA.add(appIdTask, 1);

        // cameraTask is registered with 0 as the second argument, while the other callbacks pass
        // 1.
        ChannelTable.channelD.add(cameraTask, 0);

    }

    // ============ 发送数据到CAN ============
    @Override
    public void sendValues(int id, int[] intParams, float[] floatParams, String[] strParams) {
        // Only ids 0, 1 and 6 act, and any other id is ignored. Id 1 reads two elements of
        // intParams and ids 0 and 6 read one, so the array must be at least that long.
        switch (id) {
            case 0:
                SerialDeviceSetup.sendMcuData(227, 162, 1, intParams[0]);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 164, 2, intParams[0], intParams[1]);
                break;
            case 6:
                // Id 6 is passed on as callback 1001 only while CanBusState.stepD is 1.
                if (CanBusState.stepD == 1) {
                    ModuleCallbackList.dispatchInt(CanBusState.widgetSlots, 1001, intParams[0]);
                }
                break;
        }
    }

    // ============ 解析CAN数据帧 ============
    @Override
    public void parseFrame(byte[] data, int start, int length) {
        // Key frame: byte 2 is the key code and byte 3 the press value. The press value serves as
        // a repeat count for the step keys and as press or release for the other keys.
        if (data[start] == 2) {
            byte crcByte3 = data[start + 3];
            byte crcByte = data[start + 2];
            this.cmdId = crcByte & 255;
            // This local index hides the field. It ends equal to commandMap.length when the code
            // is not in the table, and the field changes only on a match.
            int matchIndex = 0;
            while (matchIndex < commandMap.length) {
                if (this.cmdId == commandMap[matchIndex][0]) {
                    if (this.cmdId != 0) {
                        this.matchIndex = matchIndex;
                    }
                    break;
                }
                matchIndex++;
            }
            switch (this.cmdId) {
                case 25:
                    // Codes 25 and 26 press key 30 or 31 once per count in byte 3, then release it
                    // once. For example, byte 3 = 3 gives three presses and one release, and 0
                    // gives only the release.
                    for (int i = 0; i < (crcByte3 & 255); i++) {
                        CanbusKeys.sendKey(30, 0);
                    }
                    CanbusKeys.sendKey(30, 1);
                    return;
                case 26:
                    for (int i2 = 0; i2 < (crcByte3 & 255); i2++) {
                        CanbusKeys.sendKey(31, 0);
                    }
                    CanbusKeys.sendKey(31, 1);
                    return;
                // Codes 33/42 and 34/43 are also rows of commandMap. They are handled here with
                // the same counted pattern for keys 7 and 8, so their table rows are not used.
                case 33:
                case 42:
                    for (int i3 = 0; i3 < (crcByte3 & 255); i3++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                    return;
                case 34:
                case 43:
                    for (int i3 = 0; i3 < (crcByte3 & 255); i3++) {
                        CanbusKeys.sendKey(8, 0);
                    }
                    CanbusKeys.sendKey(8, 1);
                    return;
                // Code 47 is dropped before the default path.
                case 47:
                    return;
                case 64:
                    // Only press value 1 acts: 614 is dispatched when com.valdetra.fourcamera2 is
                    // on top, and 601 otherwise.
                    if ((crcByte3 & 255) == 1) {
                        if (AppLauncher.isTopPackage("com.valdetra.fourcamera2")) {
                            KeyDispatcher2.getInstance().dispatch(614);
                            return;
                        } else {
                            KeyDispatcher2.getInstance().dispatch(601);
                            return;
                        }
                    }
                    return;
                default:
                    // A nonzero press value presses the key mapped for this code. An unmapped code
                    // leaves the local index at commandMap.length, sends nothing and keeps the
                    // remembered row.
                    int pressType = crcByte3 & 255;
                    if (pressType != 0) {
                        if (matchIndex < commandMap.length) {
                            CanbusKeys.sendKey(commandMap[matchIndex][1], 0); //按下
                        }
                        return;
                    }
                    // 按键松开
                    if (pressType == 0) {
                        int taskIdx = this.matchIndex;
                        if (taskIdx < commandMap.length && taskIdx != 255) {
                            CanbusKeys.sendKey(commandMap[taskIdx][1], 1); //松开
                        }
                        this.matchIndex = 255;
                    }
            }
        } else if (data[start + 0] == 113) {
            // Frame 113 builds a display string. It starts with byte 3 and then byte 2. Bytes 4 to
            // 6 each follow as tens digit then units digit, with "_20" before byte 4 and "_"
            // before the others. Bytes 8 to 10 follow "_V"; for example, 1, 0 and 3 give "_V103".
            // Bytes are signed here, so values above 127 print as negative numbers.
            String displayName = "" + ((int) data[start + 2]);
            CanbusFactory.setDisplayName((("" + ((int) data[start + 3])) + displayName)
                    + ("_20" + (data[start + 4] / 10) + "" + (data[start + 4] % 10))
                    + ("_" + (data[start + 5] / 10) + "" + (data[start + 5] % 10))
                    + ("_" + (data[start + 6] / 10) + "" + (data[start + 6] % 10))
                    + ("_V" + ((int) data[start + 8]) + ((int) data[start + 9]) + ((int) data[start + 10]))
            );
        } else if (data[start + 0] == 104) {
            // Frame 104: bytes 6 to 9 go to levels A to D and bytes 2 to 5 go to values A to D.
            // Each passes through encodePercent as an unsigned byte.
            MainControl.setLevelA(CommandPackets.encodePercent(data[start + 6] & 255));
            MainControl.setLevelB(CommandPackets.encodePercent(data[start + 7] & 255));
            MainControl.setLevelC(CommandPackets.encodePercent(data[start + 8] & 255));
            MainControl.setLevelD(CommandPackets.encodePercent(data[start + 9] & 255));
            int levelE = data[start + 2] & 255;
            int levelF = data[start + 3] & 255;
            int levelG = data[start + 4] & 255;
            int levelH = data[start + 5] & 255;
            // All four bytes at 255 set link state 0. Otherwise, any change from the previous
            // frame's bytes sets link state 1 and starts an 8-count countdown, but only while
            // naviState is 0. An unchanged frame sets nothing.
            if (levelE == 255 && levelF == 255 && levelG == 255 && levelH == 255) {
                MainControl.setLinkState(0);
            } else if ((CommandPackets.defaultLevelG != levelE || CommandPackets.defaultLevelH != levelF || CommandPackets.defaultLevelI != levelG || CommandPackets.defaultLevelJ != levelH) && naviState ==0) {
                MainControl.setLinkState(1);
                CommandPackets.countdownK = 8;
                CanbusKeys.postTask(CommandPackets.countdownTask);
            }
            // Stored after the comparison, so the next frame is compared with this one, an all-255
            // frame included.
            CommandPackets.defaultLevelG = levelE;
            CommandPackets.defaultLevelH = levelF;
            CommandPackets.defaultLevelI = levelG;
            CommandPackets.defaultLevelJ = levelH;
            MainControl.setValueA(CommandPackets.encodePercent(data[start + 2] & 255));
            MainControl.setValueB(CommandPackets.encodePercent(data[start + 3] & 255));
            MainControl.setValueC(CommandPackets.encodePercent(data[start + 4] & 255));
            MainControl.setValueD(CommandPackets.encodePercent(data[start + 5] & 255));
        } else if (data[start + 0] == 41) {
            // Frame 41 passes on the raw signed byte 3. Bit 0 of byte 2 set gives flag 0, and
            // clear gives 1.
            byte steerAngle = data[start + 3];
            int steerFlag = 1;
            if ((data[start + 2] & 1) == 1) {
                steerFlag = 0;
            }
            CanbusFactory.sendSteerAngleRaw(steerAngle, 0, steerFlag, 50);
        } else if (data[start + 0] == 36) {
            // Frame 36 sends bytes 2, 3 and 5 to widget slots 26, 1 and 24. Slot 5 gets a
            // little-endian 16-bit value from byte 6 (low) and byte 7 (high); for example, 0x34
            // and 0x12 give 0x1234 = 4660.
            int byteA2 = data[start + 2] & 255;
            int byteB2 = data[start + 3] & 255;
            int byteC2 = data[start + 5] & 255;
            int shortVal = (data[start + 6] & 255) | (((data[start + 7] << 8) & 65280));
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{26, byteA2}, (float[]) null, (String[]) null);
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, byteB2}, (float[]) null, (String[]) null);
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{24, byteC2}, (float[]) null, (String[]) null);
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{5, shortVal}, (float[]) null, (String[]) null);
        } else if (data[start + 0] == 35) {
            // Frame 35 (the 0x23 frame): bits 0 and 1 of byte 5 go to params 1 and 2, swapped when
            // CanBusState.reverseFlag is nonzero. Bits 2 to 5 go to params 3, 4, 5 and 0.
            int byteDu35 = data[start + 5] & 255;
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(2, (byteDu35 >> 1) & 1);
                CanbusFactory.sendParam(1, (byteDu35 >> 0) & 1);
            } else {
                CanbusFactory.sendParam(2, (byteDu35 >> 0) & 1);
                CanbusFactory.sendParam(1, (byteDu35 >> 1) & 1);
            }
            CanbusFactory.sendParam(4, (byteDu35 >> 3) & 1);
            CanbusFactory.sendParam(3, (byteDu35 >> 2) & 1);
            CanbusFactory.sendParam(5, (byteDu35 >> 4) & 1);
            CanbusFactory.sendParam(0, (byteDu35 >> 5) & 1);
            CanbusFactory.sendSteerAngleDelta(data[start + 4], 0, 128, true, 127);
            int val3 = data[start + 3] & 255;
            // Bits 1, 0 and 2 of byte 3 are passed in that order.
            CommandPackets.handleButtons((val3 >> 1) & 1, (val3 >> 0) & 1, (val3 >> 2) & 1);
            int byteDu4 = data[start + 2] & 255;
            int navStateVal = 0;
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{3, (byteDu4 >> 2) & 1}, (float[]) null, (String[]) null);
            // The high nibble of byte 2 maps 0 to 3 onto slot 4 values 4 down to 1. Only nibble 1
            // sets navStateVal; nibbles above 3 send nothing and leave it at 0.
            switch ((byteDu4 >> 4) & 15) {
                case 0:
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{4, 4}, (float[]) null, (String[]) null);
                    navStateVal = 0;
                    break;
                case 1:
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{4, 3}, (float[]) null, (String[]) null);
                    navStateVal = 1;
                    break;
                case 2:
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{4, 2}, (float[]) null, (String[]) null);
                    navStateVal = 0;
                    break;
                case 3:
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{4, 1}, (float[]) null, (String[]) null);
                    navStateVal = 0;
                    break;
            }
            // The MCU is told only when naviState changes and only while lockedFlag is 0. The sent
            // value is inverted: 0 for state 1 and 1 for state 0. naviState is updated even while
            // locked, so a change made then is not sent later.
            if (this.naviState != navStateVal) {
                this.naviState = navStateVal;
                if (DataState.lockedFlag == 0) {
                    if (navStateVal == 1) {
                        SerialDeviceSetup.sendMcuData(227, 163, 1, 0);
                    } else if (navStateVal == 0) {
                        SerialDeviceSetup.sendMcuData(227, 163, 1, 1);
                    }
                }
            }
            int byteDu5 = data[start + 3] & 255;
            int val1 = (byteDu5 >> 0) & 1;
            int val2 = (byteDu5 >> 1) & 1;
            int val4 = (byteDu5 >> 2) & 1;
            int val3_2 = (byteDu5 >> 3) & 1;
            int val7 = (byteDu5 >> 4) & 1;
            // The bits of byte 3 are reordered: bit 0 goes to bit 4, bit 1 to 3, bit 2 to 0, bit 3
            // to 5, bit 5 to 6 and bit 4 to 7. For example, byte 3 = 0x05 (bits 0 and 2) gives 16
            // | 1 = 17.
            int packedVal = ((val1 << 4) & 16) | ((val2 << 3) & 8) | ((val3_2 << 5) & 32) | (((byteDu5 >> 5) & 1) << 6) | ((val7 << 7) & 128) | (val4 << 0);
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, packedVal}, (float[]) null, (String[]) null);
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{10, (byteDu5 >> 7) & 1}, (float[]) null, (String[]) null);
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{12, (byteDu5 >> 6) & 1}, (float[]) null, (String[]) null);
            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{27, (byteDu4 >> 3) & 1}, (float[]) null, (String[]) null);
            CanbusFactory.sendParam(98, (byteDu4 >> 3) & 1);
        } else if (data[start + 0] == 64) {
            // Frame 64: byte 2 is the point count. It is a signed byte, so a negative count gives
            // no points.
            byte val78 = data[start + 2];
            byte val79 = byteAt(data, start + 3);
            byte val80 = byteAt(data, start + 4);
            byte val81 = byteAt(data, start + 5);
            byte val82 = byteAt(data, start + 6);
            byte val83 = byteAt(data, start + 7);
            byte val84 = byteAt(data, start + 8);
            byte val85 = byteAt(data, start + 9);
            byte val86 = byteAt(data, start + 10);
            byte val87 = byteAt(data, start + 11);
            byte val88 = byteAt(data, start + 12);
            byte val89 = byteAt(data, start + 13);
            byte val90 = byteAt(data, start + 14);
            byte val91 = byteAt(data, start + 15);
            byte val92 = byteAt(data, start + 16);
            byte val93 = byteAt(data, start + 17);
            byte val94 = byteAt(data, start + 18);
            byte val95 = byteAt(data, start + 19);
            byte val96 = byteAt(data, start + 20);
            byte val97 = byteAt(data, start + 21);
            byte val98 = byteAt(data, start + 22);
            byte val99 = byteAt(data, start + 23);
            byte val100 = byteAt(data, start + 24);
            byte val101 = byteAt(data, start + 25);
            byte val102 = byteAt(data, start + 26);
            byte val103 = byteAt(data, start + 27);
            // 每个点占5字节: 状态, X高, X低, Y高, Y低
            int frameEnd = Math.min(data.length, start + length);
            // The loop stops at the count, or when a point's last byte would reach the frame end.
            // For example, point 1 reads its state at start + 8, X from start + 9 and 10, and Y
            // from start + 11 and 12.
            for (int i5 = 0; i5 < val78 && start + 7 + (i5 * 5) < frameEnd; i5++) {
                CanBusState.helperHub.setTouchPoint(i5, ((data[start + 4 + (i5 * 5)] << 8) & 65280) | (data[start + 5 + (i5 * 5)] & 255), ((data[start + 6 + (i5 * 5)] << 8) & 65280) | (data[start + 7 + (i5 * 5)] & 255));
                CanBusState.helperHub.setTouchState(data[start + 3 + (i5 * 5)], val78);
            }
        } else if (data[start + 0] == 26) {
            // Frame 26: the bits of byte 2 go to params 10, 11, 62, 16, 65 and 12, with bits 3 and
            // 4 together as a two-bit value for param 13. The two nibbles of byte 3 go to params
            // 21 and 25.
            int byteA1 = data[start + 2] & 255;
            int valVehSt = data[start + 3] & 255;
            int bM = data[start + 4] & 255;
            int byteC = data[start + 5] & 255;
            int byteD = data[start + 6] & 255;
            CanbusFactory.sendParam(10, (byteA1 >> 0) & 1);
            CanbusFactory.sendParam(11, (byteA1 >> 1) & 1);
            CanbusFactory.sendParam(62, (byteA1 >> 2) & 1);
            CanbusFactory.sendParam(13, (byteA1 >> 3) & 3);
            CanbusFactory.sendParam(16, (byteA1 >> 5) & 1);
            CanbusFactory.sendParam(65, (byteA1 >> 6) & 1);
            CanbusFactory.sendParam(12, (byteA1 >> 7) & 1);
            CanbusFactory.sendParam(21, (valVehSt >> 0) & 15);
            CanbusFactory.sendParam(25, (valVehSt >> 4) & 15);
            int val18 = 0;
            int val19 = 0;
            int val20 = 0;
            int val49 = 0;
            // The low nibble of byte 4 works as three flags: bit 0 to param 19, bit 1 to 18 and
            // bit 2 to 20, so 6 sets 18 and 20. 15 sets only param 49, and 8 to 14 clear all four.
            switch (bM & 15) {
                case 1:
                    val19 = 1;
                    break;
                case 2:
                    val18 = 1;
                    break;
                case 3:
                    val18 = 1;
                    val19 = 1;
                    break;
                case 4:
                    val20 = 1;
                    break;
                case 5:
                    val19 = 1;
                    val20 = 1;
                    break;
                case 6:
                    val18 = 1;
                    val20 = 1;
                    break;
                case 7:
                    val18 = 1;
                    val19 = 1;
                    val20 = 1;
                    break;
                case 15:
                    val49 = 1;
                    break;
                default:
                    break;
            }
            CanbusFactory.sendParam(18, val18);
            CanbusFactory.sendParam(19, val19);
            CanbusFactory.sendParam(20, val20);
            CanbusFactory.sendParam(49, val49);
            int val22 = 0;
            int val23 = 0;
            int val24 = 0;
            int val50 = 0;
            // The high nibble repeats the same pattern for params 23, 22, 24 and 50.
            switch ((bM >> 4) & 15) {
                case 1:
                    val23 = 1;
                    break;
                case 2:
                    val22 = 1;
                    break;
                case 3:
                    val22 = 1;
                    val23 = 1;
                    break;
                case 4:
                    val24 = 1;
                    break;
                case 5:
                    val23 = 1;
                    val24 = 1;
                    break;
                case 6:
                    val22 = 1;
                    val24 = 1;
                    break;
                case 7:
                    val22 = 1;
                    val23 = 1;
                    val24 = 1;
                    break;
                case 15:
                    val50 = 1;
                    break;
                default:
                    break;
            }
            CanbusFactory.sendParam(22, val22);
            CanbusFactory.sendParam(23, val23);
            CanbusFactory.sendParam(24, val24);
            CanbusFactory.sendParam(50, val50);
            // Bytes 5 and 6 map to params 27 and 28. 0 gives -2 and 63 gives -3. Values 2 to 37
            // give value*5+135, so 2 gives 145 and 37 gives 320. 1, 255 and any other value give
            // -1.
            switch (byteC) {
                case 0:
                    CanbusFactory.sendParam(27, -2);
                    break;
                case 63:
                    CanbusFactory.sendParam(27, -3);
                    break;
                case 255:
                    CanbusFactory.sendParam(27, -1);
                    break;
                default:
                    if (byteC > 1 && byteC <= 37) {
                        CanbusFactory.sendParam(27, (byteC * 5) + 135);
                        break;
                    } else {
                        CanbusFactory.sendParam(27, -1);
                        break;
                    }
            }
            switch (byteD) {
                case 0:
                    CanbusFactory.sendParam(28, -2);
                    break;
                case 63:
                    CanbusFactory.sendParam(28, -3);
                    break;
                case 255:
                    CanbusFactory.sendParam(28, -1);
                    break;
                default:
                    if (byteD > 1 && byteD <= 37) {
                        CanbusFactory.sendParam(28, (byteD * 5) + 135);
                        break;
                    } else {
                        CanbusFactory.sendParam(28, -1);
                        break;
                    }
            }
            // Byte 7 splits into four two-bit fields for params 29 to 32. Bits 0 to 3 of byte 8 go
            // to params 34, 80, 79 and 53. Params 29 and 34 are passed as one-element arrays.
            CanbusFactory.sendParam(29, new int[]{(data[start + 7] >> 0) & 3});
            CanbusFactory.sendParam(30, (data[start + 7] >> 2) & 3);
            CanbusFactory.sendParam(31, (data[start + 7] >> 4) & 3);
            CanbusFactory.sendParam(32, (data[start + 7] >> 6) & 3);
            CanbusFactory.sendParam(34, new int[]{(data[start + 8] >> 0) & 1});
            CanbusFactory.sendParam(80, (data[start + 8] >> 1) & 1);
            CanbusFactory.sendParam(79, (data[start + 8] >> 2) & 1);
            CanbusFactory.sendParam(53, (data[start + 8] >> 3) & 1);
        }
    }

    // ============ 模块释放 ============
    @Override
    public void onRelease() {
        // Removes every callback that onInit registered. timerTask is removed too, in case
        // startTimerTask posted it and it has not yet stopped itself.
        ChannelTable.EventBus.remove(startTimerTask);
        CanbusKeys.removeTask(timerTask);
        EqChannels.timerT.remove(naviSoundTask);
        BtNotifiers.phoneStateNotifier.remove(sourceCheckTask);
        ChannelTable.channelA.remove(appIdTask);
        ChannelTable.channelD.remove(cameraTask);
        EqChannels.spanQueue.remove(soundModeListener);
    }

    // ============ 查询状态 ============
    @Override
    public ModuleData queryState(int id, int[] intParams, float[] floatParams, String[] strParams) {
        // No state is reported; every query returns null.
        return null;
    }

    // ============ 激活/停用控制 ============
    public final void setActive(boolean active) {
        // While accOn is 0 the call is dropped without updating isActive, so the same request made
        // after accOn turns nonzero is still sent.
        if (DataState.accOn == 0) return;
        // Sends only on a change, so repeated calls from the several callbacks produce one MCU
        // message.
        if (this.isActive == active) return;
        this.isActive = active;
        if (active) {
            SerialDeviceSetup.sendMcuData(227, 161, 1, 1);
        } else {
            SerialDeviceSetup.sendMcuData(227, 161, 1, 0);
        }
    }

    /**
     * Static wrapper that the anonymous callbacks call.
     */
    public static void setActiveState(CanbusAppHandler handler, boolean active) {
        handler.setActive(active);
    }

    /**
     * Returns 0 for an index past the end of the array instead of throwing.
     */
    private static byte byteAt(byte[] data, int idx) {
        return idx < data.length ? data[idx] : 0;
    }

    @Override
    public void registerCallbackWithMask(Request request, int id, int mask) {
        // Ids 0 to 98 get their current slotValues entry at once. The mask is not used, and other
        // ids get nothing.
        if (id >= 0 && id < 99) {
            ModuleCallbackList.sendInts(request, id, CanBusState.slotValues[id]);
        }
    }
}
