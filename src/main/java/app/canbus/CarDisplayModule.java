/*
 * Decodes incoming CAN frames into camera switching, key presses, numbered parameters, callback
 * values, light updates and a display name, and pushes a cached setting back to the serial device.
 * parseFrame picks a branch from the byte at offset+1 and checks with hasBytes that each byte it
 * reads is present. The static camera fields are shared by every instance: cameraFlag, set from
 * frame 17, gates the four-camera event raised from frame -24. onInit hooks disarmTask to the
 * event bus, and disarmTask schedules periodicTask, which resends the cached setting plus a
 * car-type command before cancelling itself. onRelease undoes the registration and any pending
 * schedule.
 */
package app.canbus;

import android.os.SystemProperties;
import app.input.EventDispatcher;
import app.ipc.CanbusMessages;
import app.canbus2.ControlHub;
import app.settings.AppContext2;
import app.util.AudioControl;
import protocol.CanSender;

// 车身显示模块（CAN协议帧解析）
// 类名：CarDisplayModule，父类：BaseModule
public class CarDisplayModule extends BaseModule {
    // 帧0x11中的标志位（为0时才打开四路摄像头）
    public static int cameraFlag = 0;
    // 上次摄像头值（用于变化检测）
    public static int lastCameraValue = 0;
    // 是否已通知FourCamera2显示
    public static boolean fourCamNotified = false;
    // 当前设置值
    public static int currentSetting = 0;
    public final int zeroValue = 0;
    // 当前激活的按键映射下标（255=无）
    public int activeIdx;

    // 按键映射（CAN按键值 -> 按键码）
    public int[][] controlMap = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {12, 2}};
    // 当前按键值
    public int controlValue = 255;

    // 设置值缓存
    public AudioControl.PrefIntStringCache settingStore = new AudioControl.PrefIntStringCache(getClass().getSimpleName(), 32);

    // 定时回调：倒计时内重复发送设置同步指令，结束后取消
    public Runnable periodicTask = () -> {
        // Pre-decrement: with countdown reset to 5 the sends happen at 4, 3, 2 and 1, so four
        // rounds, and the fifth run reaches the cancel branch.
        this.countdown--;
        if (this.countdown > 0) {
            // Sends only while DataState.accOn is 1, but ticks with any other value still use up
            // the countdown.
            if (DataState.accOn == 1) {
                // Re-applies the value cached in slot 0 (default 0), which also resends param 7
                // and the matching 0xe3 command.
                applyCameraSetting(settingStore.loadInt(0, 0));
                // 按车型发送对应指令
                switch (CarConfig.carType) {
                    case 2884028:
                    case 10224059:
                        CanSender.SerialDeviceSetup.sendCommand(0xe3, 2, 36, 1, 50);
                        break;
                    case 10289595:
                        CanSender.SerialDeviceSetup.sendCommand(0xe3, 2, 106, 3, 50);
                        break;
                    case 10355131:
                        CanSender.SerialDeviceSetup.sendCommand(0xe3, 2, 106, 5, 50);
                        break;
                    case 65980:
                        CanSender.SerialDeviceSetup.sendCommand(0xe3, 2, 106, 4, 50);
                        break;
                    case 131516:
                        CanSender.SerialDeviceSetup.sendCommand(0xe3, 2, 106, 6, 50);
                        break;
                    case 444:
                        CanSender.SerialDeviceSetup.sendCommand(0xe3, 2, 106, 2, 50);
                        break;
                }
            }
        } else {
            // Stops its own repeats and restores 5 so the next schedule starts a full round.
            ControlHub.CanbusKeys.cancel(this.periodicTask);
            this.countdown = 5;
        }
    };
    // 启动定时回调并重置倒计时
    public Runnable disarmTask = () -> {
        // Resetting countdown to 5 also restarts a round that is still running, giving it another
        // four sends.
        ControlHub.CanbusKeys.schedule(this.periodicTask);
        this.countdown = 5;
    };
    // 倒计时
    public int countdown = 0;

    /**
     * The settings store is registered first; onRelease later releases it, removes disarmTask and
     * cancels periodicTask, reversing these steps.
     */
    @Override
    public void onInit() {
        settingStore.register();
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.kind = 1;
        settings.group = 0;
        settings.order = 0;
        settings.sticky = 1;
        settings.locked = 0;
        settings.delay = 0;
        AppContext2.ChannelTable.EventBus.addListener(disarmTask, 1);
    }

    /**
     * Command 0 takes ints[0] as the new setting; null or empty arrays and every other command are
     * ignored.
     */
    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            case 0:
                if (ints != null && ints.length > 0) {
                    applyCameraSetting(ints[0]);
                }
                break;
        }
    }

    // 解析CAN协议帧
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // At least two bytes are required because the frame type is read at offset+1.
        if (!hasBytes(data, offset, length, 2)) {
            return;
        }
        // Bytes are signed, so case -24 matches 0xE8 and -16 matches 0xF0.
        switch (data[offset + 1]) {
            case -24:
                if (!hasBytes(data, offset, length, 6)) {
                    break;
                }
                // Acts only when byte 5 changes, so repeated frames do not repeat the calls.
                // Example: values 0, 1, 1, 0 trigger on the first 1 and on the final 0 only.
                if (lastCameraValue != data[offset + 5]) {
                    lastCameraValue = data[offset + 5];
                    // Car type 2884028 skips the 360-camera check and always uses setArmBackCar;
                    // other types use it only when isCamera360Enabled is false.
                    if (CarConfig.carType == 2884028) {
                        if (lastCameraValue == 1) {
                            CanbusUtil.setArmBackCar(1);
                        } else {
                            CanbusUtil.setArmBackCar(0);
                        }
                    } else if (CanbusUtil.isCamera360Enabled()) {
                        if (lastCameraValue == 1) {
                            // Event 591 goes out only if the fourcamera2 package is not on top,
                            // the persist property is false and cameraFlag from frame 17 is 0;
                            // fourCamNotified records that it was sent.
                            if (!AudioControl.AppLauncher.isTopPackage("com.valdetra.fourcamera2") && !SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false) && cameraFlag == 0) {
                                fourCamNotified = true;
                                EventDispatcher.getInstance().dispatch(591);
                            }
                        } else {
                            // Any change to a value other than 1 sends event 614 only if 591 was
                            // sent before, then clears the flag.
                            if (fourCamNotified) {
                                EventDispatcher.getInstance().dispatch(614);
                            }
                            fourCamNotified = false;
                        }
                    } else if (lastCameraValue == 1) {
                        CanbusUtil.setArmBackCar(1);
                    } else {
                        CanbusUtil.setArmBackCar(0);
                    }
                }
                break;
            case 17:
                if (!hasBytes(data, offset, length, 10)) {
                    break;
                }
                // Bit 2 of byte 2; example: byte 2 = 0x04 gives 1, which blocks event 591 in frame
                // -24.
                cameraFlag = (data[offset + 2] >> 2) & 1;
                // Masked with 255 so a byte such as -1 becomes 255 rather than a negative key
                // value.
                this.controlValue = data[offset + 4] & 255;
                int k = 0;
                // 查找按键值对应的映射下标
                while (k < this.controlMap.length) {
                    if (this.controlValue == this.controlMap[k][0]) {
                        if (this.controlValue != 0) {
                            this.activeIdx = k;
                        }
                        break;
                    }
                    k++;
                }
                // A nonzero key with nonzero byte 5 is a press sent with 0. Example: key 3 with
                // byte 5 = 1 finds row 2 and sends code 12 with 0.
                if ((this.controlValue != 0) && (data[offset + 5] & 255) != 0) {
                    // A key value missing from controlMap presses nothing.
                    if (k < this.controlMap.length) {
                        ControlHub.CanbusKeys.sendKey(this.controlMap[k][1], 0);
                    }
                } else {
                    // Otherwise, if byte 5 is 0 and activeIdx is not 255, the remembered row's
                    // code is sent with 1; activeIdx then becomes 255 in either case.
                    if (this.activeIdx != 255 && (data[offset + 5] & 255) == 0) {
                        ControlHub.CanbusKeys.sendKey(this.controlMap[this.activeIdx][1], 1);
                    }
                    this.activeIdx = 255;
                }
                // With rightHand 0, bit 6 of byte 6 feeds param 1 and bit 7 feeds param 2;
                // otherwise the two are swapped.
                if (CarConfig.rightHand == 0) {
                    CanbusUtil.sendParam(1, (data[offset + 6] >> 6) & 1);
                    CanbusUtil.sendParam(2, (data[offset + 6] >> 7) & 1);
                } else {
                    CanbusUtil.sendParam(1, (data[offset + 6] >> 7) & 1);
                    CanbusUtil.sendParam(2, (data[offset + 6] >> 6) & 1);
                }
                // Bits 4, 5 and 3 of byte 6 feed params 3, 4 and 5 on either side.
                CanbusUtil.sendParam(3, (data[offset + 6] >> 4) & 1);
                CanbusUtil.sendParam(4, (data[offset + 6] >> 5) & 1);
                CanbusUtil.sendParam(5, (data[offset + 6] >> 3) & 1);
                CanbusUtil.sendSteerAngleSigned16(data[offset + 9] & 255, data[offset + 8] & 255, true, 540);
                // Bit 7 of byte 2 is inverted: set sends {10, 0}, clear sends {10, 1}, both under
                // id 1049.
                if (((data[offset + 2] >> 7) & 1) == 1) {
                    AudioControl.ModuleCallbackList.dispatchAll(CarConfig.callbacks, 1049, new int[]{10, 0}, null, null);
                } else {
                    AudioControl.ModuleCallbackList.dispatchAll(CarConfig.callbacks, 1049, new int[]{10, 1}, null, null);
                }
                // First value 3 carries bit 3 of byte 2, and first value 1 carries byte 3 as 0 to
                // 255.
                AudioControl.ModuleCallbackList.dispatchAll(CarConfig.callbacks, 1049, new int[]{3, (data[offset + 2] >> 3) & 1}, null, null);
                AudioControl.ModuleCallbackList.dispatchAll(CarConfig.callbacks, 1049, new int[]{1, data[offset + 3] & 255}, null, null);
                break;
            case 24:
                if (!hasBytes(data, offset, length, 4)) {
                    break;
                }
                // Builds a mask: bit 6 of byte 3 moves to bit 4, bit 7 to bit 3, and bit 0 of
                // DataState.lightMode to bit 6. Example: byte 3 = 0xC0 with lightMode 1 gives 16 |
                // 8 | 64 = 88.
                int hb = ((data[offset + 3] >> 6) & 1) << 4;
                AudioControl.ModuleCallbackList.dispatchAll(CarConfig.callbacks, 1049, new int[]{11, hb & 16 | (((data[offset + 3] >> 7) & 1) << 3) & 8 | (DataState.lightMode << 6) & 64}, null, null);
                AudioControl.ModuleCallbackList.dispatchAll(CarConfig.callbacks, 1049, new int[]{12, (data[offset + 2] >> 2) & 1}, null, null);
                // The persist property only chooses which method gets bits 7, 6 and 3 of byte 3;
                // the default 0 picks updateLights.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    ControlHub.CommandPackets.updateLights((data[offset + 3] >> 7) & 1, (data[offset + 3] >> 6) & 1, (data[offset + 3] >> 3) & 1);
                    break;
                } else {
                    ControlHub.CommandPackets.updateLightsAlt((data[offset + 3] >> 7) & 1, (data[offset + 3] >> 6) & 1, (data[offset + 3] >> 3) & 1);
                    break;
                }
            case 65:
                if (!hasBytes(data, offset, length, 10)) {
                    break;
                }
                // Byte 2 drives both front setters and byte 5 both rear setters through
                // encodeDirection.
                AppContext2.MainControl.setFrontLeft(ControlHub.CommandPackets.encodeDirection(data[offset + 2] & 255));
                AppContext2.MainControl.setFrontRight(ControlHub.CommandPackets.encodeDirection(data[offset + 2] & 255));
                AppContext2.MainControl.setRearLeft(ControlHub.CommandPackets.encodeDirection(data[offset + 5] & 255));
                AppContext2.MainControl.setRearRight(ControlHub.CommandPackets.encodeDirection(data[offset + 5] & 255));
                int newG = data[offset + 6] & 255;
                int newH = data[offset + 7] & 255;
                int newI = data[offset + 8] & 255;
                int newJ = data[offset + 9] & 255;
                // Bytes 6 to 9 all at 255 set link state 0.
                if (newG == 255 && newH == 255 && newI == 255 && newJ == 255) {
                    AppContext2.MainControl.setLinkState(0);
                } else {
                    // Otherwise any difference from the stored levels, while connectionState is 0,
                    // sets link state 1 and schedules countdownTask with countdownK at 4; an
                    // identical repeat starts nothing.
                    if (ControlHub.CommandPackets.defaultLevelG != newG || ControlHub.CommandPackets.defaultLevelH != newH || ControlHub.CommandPackets.defaultLevelI != newI || ControlHub.CommandPackets.defaultLevelJ != newJ) {
                        if (DataState.connectionState == 0) {
                            AppContext2.MainControl.setLinkState(1);
                            ControlHub.CommandPackets.countdownK = 4;
                            ControlHub.CanbusKeys.schedule(ControlHub.CommandPackets.countdownTask);
                        }
                    }
                }
                // The stored levels are updated in every case, including all 255, so the next
                // frame is compared with this one.
                ControlHub.CommandPackets.defaultLevelG = newG;
                ControlHub.CommandPackets.defaultLevelH = newH;
                ControlHub.CommandPackets.defaultLevelI = newI;
                ControlHub.CommandPackets.defaultLevelJ = newJ;
                // Byte 6 feeds both top setters and byte 9 both bottom setters, reusing bytes
                // compared above.
                AppContext2.MainControl.setTopLeft(ControlHub.CommandPackets.encodeDirection(data[offset + 6] & 255));
                AppContext2.MainControl.setTopRight(ControlHub.CommandPackets.encodeDirection(data[offset + 6] & 255));
                AppContext2.MainControl.setBottomLeft(ControlHub.CommandPackets.encodeDirection(data[offset + 9] & 255));
                AppContext2.MainControl.setBottomRight(ControlHub.CommandPackets.encodeDirection(data[offset + 9] & 255));
                break;
            case -16:
                // The name runs from offset+2 to the end of the frame, so the full declared length
                // must be present; a length of 2 yields an empty name. Decoding uses the platform
                // default charset.
                if (length < 2 || !hasBytes(data, offset, length, length)) {
                    break;
                }
                CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }

    @Override
    public void onRelease() {
        settingStore.release();
        AppContext2.ChannelTable.EventBus.removeListener(disarmTask);
        ControlHub.CanbusKeys.cancel(periodicTask);
    }

    // 发送设置值并写入缓存
    public final void applyCameraSetting(int value) {
        // Sends the value as param 7 and an 0xe3 command, updates the static currentSetting, and
        // writes slot 0 only when it differs from the cached value.
        CanbusUtil.sendParam(7, value);
        CanSender.SerialDeviceSetup.sendCommand(0xe3, 3, 106, 1, 1, value);
        currentSetting = value;
        if (settingStore.loadInt(0, 0) != currentSetting) {
            settingStore.setCachedInt(0, currentSetting);
        }
    }

    // 检查帧内是否包含指定字节数
    private static boolean hasBytes(byte[] data, int offset, int length, int count) {
        // count must fit both the declared length and the array after offset; comparing with
        // data.length - offset avoids the int overflow that offset + count could cause.
        return data != null && offset >= 0 && count <= length && count <= data.length - offset;
    }

    // 向请求方发送指定槽位的当前值
    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int opId, int mask) {
        // Only op ids 0 to 7 get a reply from CarConfig.slotValues; others are ignored.
        if (opId >= 0 && opId < 8) {
            AudioControl.ModuleCallbackList.sendInts(request, opId, CarConfig.slotValues[opId]);
        }
    }

    // 查询接口：本模块不返回数据
    @Override
    public CanbusMessages.Response queryValues(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
