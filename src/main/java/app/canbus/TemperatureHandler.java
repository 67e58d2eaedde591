/*
 * Decodes another vehicle's bus frames into seat and air parameters, outside temperature, eight
 * radar distances and a 12-bit decoded value, and writes level frames back to the vehicle.
 * parseFrame picks a branch by the first frame byte and reads its data from offset + 2. cmd passes
 * type-0 values to sendLevel, which alternates between the two entries of codes through toggle, so
 * consecutive calls use different codes. Here the driver side comes from
 * DataCanbus.sDriverOnRight, and the range register accepts is one smaller than in ClimateHandler.
 */
package app.canbus;

import module.canbus.HandlerCanbus;import com.valdetra.ipc.IModuleCallback;

import com.valdetra.ipc.ModuleObject;

import module.canbus.DataCanbus;
import dev.ToolkitDev;
import util.ModuleCallbackList;

import module.main.HandlerMain;

import android.os.SystemProperties;

import app.App;

public class TemperatureHandler extends BaseModule {

    /** 发送帧中交替使用的两个码值 */
    public int[] codes = new int[]{0x22, 0xcc};
    /** 切换标志，用于交替使用 codes 中的两个值 */
    public int toggle = 0;

    /**
     * 将两个字节解码为数值，高字节第 3 位置位时数值按 2048 偏移。
     *
     * @param low 低字节
     * @param high 高字节
     * @return 解码后的值
     */
    public static int decodeTemperature(int low, int high) {
        // The mask keeps the low four bits of high as bits 8 to 11, so bit 3 of high becomes the
        // 2048 bit, and subtracting 2048 removes that flag. With low 22 and high 0x08, combined is
        // 2070. That gives 22 / 11 + 35 = 37 when frameCount is 1, and 20 - 22 / 20 = 19
        // otherwise. All division truncates.
        int combined = low | ((high << 8) & 3840);
        if (CanBusState.frameCount == 1) {
            if (((high >> 3) & 1) == 1) {
                return ((combined - 2048) / 11) + 35;
            } else {
                return 35 - (combined / 11);
            }
        } else if (((high >> 3) & 1) == 1) {
            return 20 - ((combined - 2048) / 20);
        } else {
            return (combined / 20) + 20;
        }
    }

    @Override
    public void onInit() {
        // 仅竖屏时设置包名
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.packages = new String[]{"com.valdetra.canbus"};
        } else {
            this.settings.packages = null;
        }
        this.settings.kind = 1;
        this.settings.level = 1;
        this.settings.zone = 1;
        this.settings.option = 1;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int type, int[] values, float[] floats, String[] strings) {
        // Only type 0 acts, and it uses values[0] alone.
        if (type == 0 && intsOk(values, 1)) {
            sendLevel(values[0]);
        }
    }

    /**
     * 连续发送三次相同的帧，之后切换 codes 中使用的码值。
     *
     * @param value 档位值
     */
    public final void sendLevel(int value) {
        // All three writes use the same code, because toggle changes only after them. The first
        // call uses 0x22, the next 0xcc, and then the codes alternate.
        ToolkitDev.writeMcu(0xe3, 0x33, 5, value, codes[toggle % 2], 0x25, 0, 0xaa);
        ToolkitDev.writeMcu(0xe3, 0x33, 5, value, codes[toggle % 2], 0x25, 0, 0xaa);
        ToolkitDev.writeMcu(0xe3, 0x33, 5, value, codes[toggle % 2], 0x25, 0, 0xaa);
        // Pre-increment and then modulo, so toggle goes 0 to 1 and 1 to 0.
        this.toggle = ++this.toggle % 2;
    }

    @Override
    public void register(IModuleCallback callback, int command, int mask) {
        // Valid commands run from 0 to 0x61 inclusive and index CanBusState.slotValues directly.
        if (command < 0 || command >= 0x62) {
            return;  // 超出范围直接返回
        }
        // 将当前状态值推送给回调
        ModuleCallbackList.update(callback, command, CanBusState.slotValues[command]);
    }

    @Override
    public ModuleObject get(int type, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            // Bits 2 to 5 always feed parameters 3, 4, 5 and 0. sDriverOnRight decides which of
            // bits 0 and 1 goes to parameter 1 and which to parameter 2.
            case 0x24: {
                int s1 = data[offset + 2];
                CanbusFactory.sendParam(0, (s1 >> 5) & 1);
                CanbusFactory.sendParam(5, (s1 >> 4) & 1);
                CanbusFactory.sendParam(4, (s1 >> 3) & 1);
                CanbusFactory.sendParam(3, (s1 >> 2) & 1);
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (s1 >> 0) & 1);
                    CanbusFactory.sendParam(2, (s1 >> 1) & 1);
                } else {
                    CanbusFactory.sendParam(1, (s1 >> 1) & 1);
                    CanbusFactory.sendParam(2, (s1 >> 0) & 1);
                }
                break;
            }
            case 0x41:
                // Each pair is read big-endian, so 0x12 followed by 0x34 sends 4660.
                CanbusFactory.sendParam(1032, ((data[offset + 2] << 8) & 65280) + (data[offset + 3] & 255));
                CanbusFactory.sendParam(1031, ((data[offset + 4] << 8) & 65280) + (data[offset + 5] & 255));
                break;
            case 0x55: {
                byte b0 = data[offset + 2];
                byte b1 = data[offset + 3];
                byte b2 = data[offset + 4];
                byte b3 = data[offset + 5];
                byte b4 = data[offset + 6];
                byte b5 = data[offset + 7];
                byte leftTemp = b0;
                byte rightTemp = b1;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = b1;
                    rightTemp = b0;
                }
                int leftValue = leftTemp & 255;
                // Values 36 to 64 are sent as they are, and values below 10 send -1. Values 10 to
                // 35 and 65 or more send nothing, so the parameter keeps its previous value.
                if (leftValue > 35 && leftValue < 65) {
                    CanbusFactory.sendParam(27, leftValue);
                } else if (leftValue < 10) {
                    CanbusFactory.sendParam(27, -1);
                }
                int rightValue = rightTemp & 255;
                if (rightValue > 35 && rightValue < 65) {
                    CanbusFactory.sendParam(28, rightValue);
                } else if (rightValue < 10) {
                    CanbusFactory.sendParam(28, -1);
                }


                int f1 = b2 & 15;
                CanbusFactory.sendParam(21, f1);

                int mode = (b2 >> 4) & 15;
                // 高 4 位为模式值，按模式值映射为三个开关量
                boolean blowDash = false;
                boolean blowFoot = false;
                boolean blowWind = false;
                // Mode 1 sets dash. Mode 2 sets dash and foot, mode 3 sets foot, mode 4 sets foot
                // and wind, and mode 6 sets wind. Modes 0, 5 and 7 to 15 leave all three false.
                if (mode != 1) {
                    if (mode == 2) {
                        blowDash = true;
                        blowFoot = true;
                    } else if (mode == 3) {
                        blowFoot = true;
                    } else if (mode != 4) {
                        if (mode == 6) {
                            blowWind = true;
                        }
                    } else {
                        blowFoot = true;
                        blowWind = true;
                    }
                } else {
                    blowDash = true;
                }
                CanbusFactory.sendParam(19, blowDash ? 1 : 0);
                CanbusFactory.sendParam(20, blowFoot ? 1 : 0);
                CanbusFactory.sendParam(18, blowWind ? 1 : 0);
                // Parameter 15 always has the same value as parameter 18.
                CanbusFactory.sendParam(15, blowWind ? 1 : 0);
                CanbusFactory.sendParam(77, mode);

                CanbusFactory.sendParam(29, b3 & 3);
                CanbusFactory.sendParam(30, (b3 >> 4) & 3);
                CanbusFactory.sendParam(13, b4 & 1);
                CanbusFactory.sendParam(11, (b4 >> 1) & 1);
                // Parameter 14 takes the inverse of bit 2.
                CanbusFactory.sendParam(14, (((b4 >> 2) & 1) == 1) ? 0 : 1);
                CanbusFactory.sendParam(16, (b4 >> 6) & 1);
                // Parameter 12 is 1 only when the low two bits of b5 are exactly 01, so a value of
                // 3 gives 0.
                CanbusFactory.sendParam(12, ((b5 >> 0) & 3) == 1 ? 1 : 0);

                int temp = data[offset + 9] & 255;
                if (temp == 255) {
                    // 255 表示无效值
                    HandlerMain.tempOut(0);
                } else {
                    // Scales by 10 and adds 600, so byte 40 gives 1000.
                    HandlerMain.tempOut((temp * 10) + 600);
                }
                break;
            }
            case 0x03:
                // Each of the eight radar bytes, bytes 2 to 9, goes through mapLevelCode, front
                // sensors first and then rear.
                HandlerMain.radarFl(this.mapLevelCode(data[offset + 2] & 255));
                HandlerMain.radarFml(this.mapLevelCode(data[offset + 3] & 255));
                HandlerMain.radarFmr(this.mapLevelCode(data[offset + 4] & 255));
                HandlerMain.radarFr(this.mapLevelCode(data[offset + 5] & 255));

                HandlerMain.radarRl(this.mapLevelCode(data[offset + 6] & 255));
                HandlerMain.radarRml(this.mapLevelCode(data[offset + 7] & 255));
                HandlerMain.radarRmr(this.mapLevelCode(data[offset + 8] & 255));
                HandlerMain.radarRr(this.mapLevelCode(data[offset + 9] & 255));
                break;
            case 0x26:
                // Byte 2 is the low byte and byte 3 the high byte for decodeTemperature.
                HandlerCanbus.handguij(decodeTemperature(data[offset + 2] & 255, data[offset + 3] & 255));
                break;
            default:
                break;
        }
    }

    /**
     * Maps 1, 2, 3 and 4 to 0, 3, 6 and 9. Every other value, 0 and 255 included, maps to 10.
     */
    public int mapLevelCode(int raw) {
        switch (raw) {
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
            default:
                return 10;
        }
    }
}
