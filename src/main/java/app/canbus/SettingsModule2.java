/*
 * Links a second CAN protocol to vehicle-side state in both directions. parseFrame picks a branch
 * from the first byte and turns frames into a display name, numbered parameters, key presses and a
 * media state. Listeners added in onInit forward navigation sound, app id, left-right light,
 * engine start and phone state changes to the MCU through ToolkitDev.writeMcu with 0xe3. The
 * constructor builds the settings store and every Runnable. onInit restores the two mode settings
 * and attaches the listeners, and onRelease detaches them and cancels the repeat task. mediaState,
 * set by sub-type 26 of frame -95, gates the 0x6b command in cmd and the logic in onGearChanged.
 */
package app.canbus;

import module.bt.EventBt;import com.valdetra.ipc.IModuleCallback;

import com.valdetra.ipc.ModuleObject;

import module.canbus.DataCanbus;
import module.main.DataMain;
import util.ModuleCallbackList;

import app.DataApp;
import module.main.EventMain;

import dev.ToolkitDev;
import app.canbus2.ControlHub;
import module.bt.DataBt;
import module.sound.DataSound;
import module.sound.EventSound;
import util.JumpPage;
import util.SharedPreferencesHelper;

// 车机设置模块（CAN协议帧解析与设置同步）
//类名：SettingsModule2，父类：BaseModule
public class SettingsModule2 extends BaseModule {
    public final int stateOn = 1;
    public final int stateOff = 2;
    // 原始按键值
    public int rawState = 0;
    // CAN按键值与按键码映射表
    public int[][] controlKeys = {{23, 3}, {24, 4}};
    // 模式设置值
    public static int modeSettingOne;
    public static int modeSettingTwo;

    // 设置项缓存
    public SharedPreferencesHelper settingStore;
    // 上次状态标记（用于检测变化）
    public int lastFlag;
    // 帧0xA1/0x1A上报的状态值
    public int mediaState;
    public int reportIdList;
    // 上次上报值（用于去重）
    public int reportVal;
    // 当前激活的设置项索引
    public int activeIndex = 255;
    // 监听回调：值变化时上报
    public Runnable onValueChanged;
    public Runnable onSettingUpdate;
    public Runnable onModeChanged;
    public Runnable onModeSwitch;

    // 上次的挡位状态（用于检测变化）
    public int lastGear;
    // 是否已发送0x6B指令
    public boolean warningShown;
    public Runnable onGearChanged;
    // 重复发送的剩余次数
    public byte countdown;
    public Runnable onSettingsTimeout;
    public Runnable onCountdownExpired;

    // 构造：初始化缓存实例与回调
    public SettingsModule2() {
        // 创建缓存（模块名，容量）
        settingStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        lastFlag = 0;
        mediaState = 0;
        reportIdList = 0;
        reportVal = 0;
        // Sends the navigation sound state as 0x69 item 19 only when it differs from the last
        // value sent; reportVal starts at 0, so an initial 0 is not sent.
        onValueChanged = () -> {
            int value = DataSound.sNaviSoundOn;
            if (reportVal != value) {
                reportVal = value;
                ToolkitDev.writeMcu(0xe3, 0x69, 2, 19, value);
            }
        };
        // Runs on engine start and sends DataMain.updatedSetting as 0x6c every time, with no
        // change check.
        onSettingUpdate = () -> ToolkitDev.writeMcu(0xe3, 0x6c, 1, DataMain.updatedSetting);
        onModeChanged = () -> {
            int value;
            // Phone states 3, 4 and 5 map to 3, 2 and 1, anything else to 0, and the result is
            // always sent as 0x63 item 0.
            switch (DataBt.sPhoneState) {
                case 3:
                    value = 3;
                    break;
                case 4:
                    value = 2;
                    break;
                case 5:
                    value = 1;
                    break;
                default:
                    value = 0;
                    break;
            }
            ToolkitDev.writeMcu(0xe3, 0x63, 2, 0, value);
        };
        onModeSwitch = () -> {
            // App ids not listed send nothing; ids 8 and 10 both send 1.
            switch (DataMain.sAppId) {
                case 2:
                    ToolkitDev.writeMcu(0xe3, 0x67, 1, 3);
                    break;
                case 3:
                    ToolkitDev.writeMcu(0xe3, 0x67, 1, 4);
                    break;
                case 5:
                    ToolkitDev.writeMcu(0xe3, 0x67, 1, 6);
                    break;
                case 6:
                    ToolkitDev.writeMcu(0xe3, 0x67, 1, 9);
                    break;
                case 8:
                    ToolkitDev.writeMcu(0xe3, 0x67, 1, 1);
                    break;
                case 9:
                    ToolkitDev.writeMcu(0xe3, 0x67, 1, 2);
                    break;
                case 10:
                    ToolkitDev.writeMcu(0xe3, 0x67, 1, 1);
                    break;
                default:
                    break;
            }
        };
        // 初始化运行时状态
        lastGear = 0;
        warningShown = false;
        onGearChanged = () -> {
            int gear = DataMain.sLeftRightlight;
            // Sends only when DataMain.sLeftRightlight changes, as 0x69 item 19.
            if (lastGear != gear) {
                lastGear = gear;
                ToolkitDev.writeMcu(0xe3, 0x69, 2, 19, gear);
                // With mediaState 2 and the value now 1, sends the six-value 0x6b command and sets
                // warningShown. With mediaState 1, value 0 and warningShown set, clears it and
                // sends 0x69 item 18 with 2. Other cases send only item 19.
                if (mediaState == 2 && DataMain.sLeftRightlight == 1) {
                    warningShown = true;
                    ToolkitDev.writeMcu(0xe3, 0x6b, 6, 2, 0, 10, 0, 10, 0);
                } else if (mediaState == 1 && DataMain.sLeftRightlight == 0 && warningShown) {
                    warningShown = false;
                    ToolkitDev.writeMcu(0xe3, 0x69, 2, 18, 2);
                }
            }
        };
        // Starting at 5 gives four sends per round, as counted in onCountdownExpired.
        countdown = 5;
        // Runs on the ACC-on event: schedules the repeat task and resets the counter, so a new
        // event restarts a full round.
        onSettingsTimeout = () -> {
            ControlHub.CanbusKeys.schedule(onCountdownExpired);
            countdown = 5;
        };
        // 倒计时内重复发送，结束后取消
        onCountdownExpired = () -> {
            // Pre-decrement: from 5 the two commands go out at 4, 3, 2 and 1, and the fifth run
            // cancels.
            if (--countdown > 0) {
                ToolkitDev.writeMcu(0xe3, 0x61, 1, 1);
                ToolkitDev.writeMcu(0xe3, 0x68, 2, 1, 0);
            } else {
                // Restores 5 after cancelling so the next schedule begins a full round.
                ControlHub.CanbusKeys.cancel(onCountdownExpired);
                countdown = 5;
            }
        };
    }

    // 初始化：注册监听、设置初始值
    @Override
    public void onInit() {
        // 模块注册参数（包名/类型/组/顺序等）
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.kind = 1;
        settings.group = 0;
        settings.order = 0;
        settings.autoStart = 0;
        settings.sticky = 0;
        settings.retries = 1;
        // 注册缓存
        settingStore.addTick();
        // 初始化模式设置值
        applyModeOne(settingStore.get(1, 0));
        applyModeTwo(settingStore.get(2, 0));
        // 注册监听（状态变化时执行对应Runnable）
        EventMain.NE_ACC_ON.addNotify(onSettingsTimeout, 1);
        EventSound.NE_NAVI_SOUND_ON.addNotify(onValueChanged, 1);
        EventMain.NE_APP_ID.addNotify(onModeSwitch, 1);
        EventMain.NE_LEFTRIGHT_LIGHT.addNotify(onGearChanged, 1);
        EventMain.NE_ENGINE_START.addNotify(onSettingUpdate, 1);
        EventBt.NE_PHONE_STATE.addNotify(onModeChanged, 1);
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            case 0:
                // Needs at least two ints. Items 23 and 22 go through the apply methods so they
                // are also cached; any other item is sent straight as 0x6a without caching.
                if (ints != null && ints.length > 1) {
                    if (ints[0] == 23) {
                        applyModeOne(ints[1]);
                    } else if (ints[0] == 22) {
                        applyModeTwo(ints[1]);
                    } else {
                        ToolkitDev.writeMcu(0xe3, 0x6a, 2, ints[0], ints[1]);
                    }
                }
                break;
            case 1:
                if (ints != null && ints.length > 1) {
                    // Command 1 sends any item and value as 0x69 without caching.
                    ToolkitDev.writeMcu(0xe3, 0x69, 2, ints[0], ints[1]);
                }
                break;
            case 2:
                // Command 2 needs four ints and is dropped unless mediaState is 2; the four values
                // go inside 0x6b, followed by 0.
                if (ints != null && ints.length > 3 && this.mediaState == 2) {
                    ToolkitDev.writeMcu(0xe3, 0x6b, 6, 2, ints[0], ints[1], ints[2], ints[3], 0);
                    break;
                }
        }
    }

    // 解析CAN协议帧
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The type here is the first byte, unlike CarDisplayModule, which reads it at offset+1.
        if (!hasBytes(data, offset, length, 1)) {
            return;
        }
        switch (data[offset]) {
            case 0x11:
                if (!hasBytes(data, offset, length, 4)) {
                    break;
                }
                // Only sub-bytes 1, 2 or 3 at offset+2 are handled. Slot 13 of DataCanbus.MCLS is
                // updated only when byte 3 changes: 1 if it is 1, otherwise 0.
                if (data[offset + 2] == 1 || data[offset + 2] == 2 || data[offset + 2] == 3) {
                    int flag = data[offset + 3];
                    if (this.lastFlag != flag) {
                        this.lastFlag = flag;
                        if (this.lastFlag == 1) {
                            ModuleCallbackList.update(DataCanbus.MCLS, 13, new int[]{1}, null, null);
                            break;
                        } else {
                            ModuleCallbackList.update(DataCanbus.MCLS, 13, new int[]{0}, null, null);
                            break;
                        }
                    }
                }
                break;
            case 0x12:
                // Same layout as the name frame in CarDisplayModule: the text runs from offset+2
                // to the declared length.
                if (length < 2 || !hasBytes(data, offset, length, length)) {
                    break;
                }
                CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 0x13:
                if (!hasBytes(data, offset, length, 11)) {
                    break;
                }
                // Three unsigned bytes feed params 8, 12 and 7; 11 bytes are needed because byte
                // 10 is read.
                CanbusUtil.sendParam(8, data[offset + 2] & 255);
                CanbusUtil.sendParam(12, data[offset + 3] & 255);
                CanbusUtil.sendParam(7, data[offset + 10] & 255);
                break;
            // -95 is 0xA1 as a signed byte; the sub-type is byte 2, and sub-types not listed are
            // ignored.
            case -95:
                if (!hasBytes(data, offset, length, 4)) {
                    break;
                }
                switch (data[offset + 2] & 255) {
                    case 16:
                        // Param 12 is also written by frame 0x13, so whichever frame arrives last
                        // sets it.
                        CanbusUtil.sendParam(12, (data[offset + 3] >> 3) & 1);
                        break;
                    case 18:
                        int voice = data[offset + 3] & 255;
                        // With the driver on the left, bits 5 and 4 feed params 2 and 1; on the
                        // right they are swapped. Example: voice 0x20 on the left sets param 2 to
                        // 1 and param 1 to 0.
                        if (DataCanbus.sDriverOnRight == 0) {
                            CanbusUtil.sendParam(2, (voice >> 5) & 1);
                            CanbusUtil.sendParam(1, (voice >> 4) & 1);
                        } else {
                            CanbusUtil.sendParam(2, (voice >> 4) & 1);
                            CanbusUtil.sendParam(1, (voice >> 5) & 1);
                        }
                        CanbusUtil.sendParam(4, (voice >> 7) & 1);
                        CanbusUtil.sendParam(3, (voice >> 6) & 1);
                        CanbusUtil.sendParam(5, (voice >> 2) & 1);
                        CanbusUtil.sendParam(0, (voice >> 3) & 1);
                        break;
                    case 23:
                        // This sub-type also reads byte 4, so five bytes are needed.
                        if (!hasBytes(data, offset, length, 5)) {
                            break;
                        }
                        int j = 0;
                        byte value = data[offset + 3];
                        byte state = data[offset + 4];
                        this.rawState = value & 255;
                        // 查找按键值对应的映射下标
                        while (j < this.controlKeys.length) {
                            if (this.rawState == this.controlKeys[j][0]) {
                                if (this.rawState != 0) {
                                    this.activeIndex = j;
                                }
                                break;
                            }
                            j++;
                        }
                        // State 1 is a press sent with 0, and state 0 releases the remembered row
                        // with 1 and sets activeIndex to 255. Any other state does nothing.
                        // Example: value 24 with state 1 sends code 4 with 0.
                        if ((state & 255) == 1) {
                            if (j < this.controlKeys.length) {
                                ControlHub.CanbusKeys.sendKey(this.controlKeys[j][1], 0);
                                break;
                            }
                        } else if ((state & 255) == 0) {
                            // Checking the bound and 255 keeps the release from indexing outside
                            // controlKeys.
                            if (this.activeIndex < this.controlKeys.length && this.activeIndex != 255) {
                                ControlHub.CanbusKeys.sendKey(this.controlKeys[this.activeIndex][1], 1);
                            }
                            this.activeIndex = 255;
                            break;
                        }
                        break;
                    case 26:
                        // Stores mediaState for cmd and onGearChanged and reports it as param 9.
                        // At 2 it opens the car video activity unless an app with that prefix is
                        // already on top.
                        this.mediaState = data[offset + 3] & 255;
                        CanbusUtil.sendParam(9, this.mediaState);
                        if (this.mediaState == 2 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                            break;
                        }
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        // Reverses onInit step by step and also cancels any pending repeat round.
        settingStore.removeTick();
        EventMain.NE_ACC_ON.removeNotify(onSettingsTimeout);
        ControlHub.CanbusKeys.cancel(onCountdownExpired);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(onValueChanged);
        EventMain.NE_APP_ID.removeNotify(onModeSwitch);
        EventMain.NE_LEFTRIGHT_LIGHT.removeNotify(onGearChanged);
        EventMain.NE_ENGINE_START.removeNotify(onSettingUpdate);
        EventBt.NE_PHONE_STATE.removeNotify(onModeChanged);
    }

    // 应用第一组模式设置
    public final void applyModeOne(int value) {
        // Sends param 10, sets the static field and sends 0x6a item 23. Slot 1 is written with
        // putDelay only when it changes, so the restore in onInit does not rewrite the stored
        // value.
        CanbusUtil.sendParam(10, value);
        modeSettingOne = value;
        ToolkitDev.writeMcu(0xe3, 0x6a, 2, 23, modeSettingOne);
        if (settingStore.get(1, 0) != modeSettingOne) {
            settingStore.putDelay(1, modeSettingOne);
        }
    }

    // 应用第二组模式设置
    public final void applyModeTwo(int value) {
        // Same steps as applyModeOne, using param 11, item 22 and slot 2.
        CanbusUtil.sendParam(11, value);
        modeSettingTwo = value;
        ToolkitDev.writeMcu(0xe3, 0x6a, 2, 22, modeSettingTwo);
        if (settingStore.get(2, 0) != modeSettingTwo) {
            settingStore.putDelay(2, modeSettingTwo);
        }
    }

    // 检查帧内是否包含指定字节数
    private static boolean hasBytes(byte[] data, int offset, int length, int count) {
        // Same bounds rule as in CarDisplayModule: count must fit the declared length and the
        // array after offset.
        return data != null && offset >= 0 && count <= length && count <= data.length - offset;
    }

    // 向请求方发送指定槽位的当前值
    @Override
    public void register(IModuleCallback request, int opId, int mask) {
        // Op ids 0 to 13 get a reply from DataCanbus.DATA; others are ignored.
        if (opId >= 0 && opId < 14) {
            ModuleCallbackList.update(request, opId, DataCanbus.DATA[opId]);
        }
    }

    // 查询接口：本模块不返回数据
    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
