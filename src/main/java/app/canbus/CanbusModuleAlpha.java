/*
 * Decodes one vehicle's CAN frames and sends its UI commands to the MCU. parseFrame switches on
 * the type byte at IndexKey + 1, and cmd maps command codes to ToolkitDev.writeMcu calls. register
 * replays a cached slot value to a new listener. Steering-wheel frames go through codeTable, and
 * currentCode and lastIndex keep press state between calls so a later release frame can name the
 * key that was pressed. Several branches do nothing unless CanBusState.isEnabled() is true.
 */
package app.canbus;
import module.canbus.analysis.TypeTemperture;
import module.canbus.analysis.TypeRzcData;
import app.canbus2.CanbusKeys;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import module.main.HandlerMain;

import dev.ToolkitDev;
import app.canbus2.ControlHub;

// platform: android
public class CanbusModuleAlpha
    extends BaseModule {
  /**
   * lastIndex holds the table row of the key last pressed, or 255 once it has been released. It
   * starts at 255, so a release before any press reports nothing.
   */
  public int currentCode = 0, lastIndex = 255;
  // 按键映射：{CAN 键码, sendKey 键值}
  public int[][] codeTable =
      new int[][] {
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
        {47, 62}
      };

  @Override
  public void onInit() {
    // 初始化模块配置：声明关联包名、类型、启用状态及默认参数
    settings.packages = new String[] {"com.valdetra.canbus"};
    settings.type = 1;
    settings.priority = 0;
    settings.enabled = 1;
    settings.option = 0;
    settings.extra = 0;
  }

  @Override
  public ModuleObject get(
      int slotIndex, int[] intParams, float[] floatParams, String[] stringParams) {
    // 查询模块状态数据，此模块不提供
    return null;
  }

  /**
   * Every handled command needs at least one int parameter and returns silently when intParams is
   * null or empty. Any other command sends nothing.
   */
  @Override
  public void cmd(
      int cmd, int[] intParams, float[] floatParams, String[] stringParams) {
    byte level;

    // 根据 cmd 类型发送对应 MCU 命令
    switch (cmd) {
      case 0x01:
        if (intParams == null || intParams.length <= 0) return;
        // Any nonzero value is turned into 1 and written back into the caller's array, so 5 goes
        // out as 1.
        if (intParams[0] != 0) intParams[0] = 1;
        ToolkitDev.writeMcu(227, 5, -128, 1, (byte) intParams[0]);
        break;

      case 0x31:
        if (intParams == null || intParams.length <= 0) return;
        // Only 0, 1 and 2 pass through; anything else, such as 7 or -1, is sent as level 0.
        if (intParams[0] == 0) {
          level = 0;
        } else if (intParams[0] == 1) {
          level = 1;
        } else if (intParams[0] == 2) {
          level = 2;
        } else {
          level = 0;
        }
        ToolkitDev.writeMcu(227, 6, -126, level, 0, 0);
        break;

      case 0x18:
        if (intParams == null || intParams.length <= 0) return;
        // Stays 0 unless the parameter is 1, 2 or 3, so an input of 4 still sends a write,
        // carrying 0.
        byte innerTemp = 0;
        if (intParams[0] == 1) innerTemp = 0x33;
        else if (intParams[0] == 2) innerTemp = 0x34;
        else if (intParams[0] == 3) innerTemp = 0x35;
        ToolkitDev.writeMcu(227, 4, 61, innerTemp);
        break;

      case 0x35:
        if (intParams == null || intParams.length <= 0) return;
        // The cast keeps only the low 8 bits, so 300 goes out as 44.
        ToolkitDev.writeMcu(227, 4, -113, (byte) intParams[0]);
        break;

      default:
        // 其他 cmd 不发送
        break;
    }
  }

  @Override
  public void register(
      IModuleCallback request,
      int slotIndex,
      int mask) {
    // 注册回调：发送槽位当前值
    if (slotIndex >= 0
        && slotIndex
            < 166) { // 范围检查
      // Slots outside 0 to 165 get no callback.
      ModuleCallbackList.update(
          request, slotIndex, CanBusState.slotValues[slotIndex]);
    }
  }

  // 解析 CAN 帧
  @Override
  public void parseFrame(
      byte[] message, int IndexKey, int alpha) {
    // Payload bytes start at IndexKey + 2; frame types not listed here are ignored.
    switch (message[IndexKey + 1]) {
      case 2: // 方向盘
        int keyCode = message[IndexKey + 2] & 0xFF;
        // Codes 32 and 55 update widget slots 115 and 116 and return before the enabled check and
        // the table lookup, so they act even when CanBusState is disabled and never change
        // lastIndex.
        if (keyCode == 32) {
          CanBusState.widgetSlots[115].update(115, new int[] {1}, null, null);
          return;
        }
        if (keyCode == 55) {
          CanBusState.widgetSlots[116].update(116, new int[] {1}, null, null);
          return;
        }
        if (!CanBusState.isEnabled()) return;
        this.currentCode = message[IndexKey + 2] & 0xFF;
        int z;
        // Linear search: on a match z is the row and lastIndex keeps it, otherwise z ends at
        // codeTable.length. Example: code 16 matches {16, 2}, so key 2 is sent as pressed.
        for (z = 0; z < this.codeTable.length; z++) {
          if (this.currentCode == this.codeTable[z][0]) {
            if (this.currentCode != 0) {
              this.lastIndex = z;
            }
            break;
          }
        }
        // A nonzero code is a press (sendKey argument 0). Code 0 is a release: it reports the
        // remembered row with argument 1 and then resets lastIndex to 255. An unknown nonzero code
        // sends nothing and leaves lastIndex as it was.
        if (this.currentCode != 0) {
          if (z < this.codeTable.length)
            ControlHub.CanbusKeys.sendKey(this.codeTable[z][1], 0);
        } else {
          if (this.lastIndex < this.codeTable.length && this.lastIndex != 255)
            ControlHub.CanbusKeys.sendKey(this.codeTable[this.lastIndex][1], 1);
          this.lastIndex = 255;
        }
        break;
      case 41:
        CanbusFactory.sendSteerAngleSigned16(
            message[IndexKey + 2] & 0xFF, message[IndexKey + 3] & 0xFF, false, 5450);
        break;
      case 48:
        if (!CanBusState.isEnabled()) return;
        // Rear sensors read bytes 5 to 7 and front sensors bytes 2 to 4. Each middle pair
        // (rml/rmr, fml/fmr) is given the same byte, so both middle markers show one distance.
        HandlerMain.radarRl(
            TypeRzcData.CarGetRadarDistance(
                message[IndexKey + 5])); // 风扇档位
        HandlerMain.radarRml(
            TypeRzcData.CarGetRadarDistance(
                message[IndexKey + 6]));
        HandlerMain.radarRmr(
            TypeRzcData.CarGetRadarDistance(
                message[IndexKey + 6]));
        HandlerMain.radarRr(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 7])); // 主驾驶温度
        HandlerMain.radarFl(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 2])); // 副驾驶温度
        HandlerMain.radarFml(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 3]));
        HandlerMain.radarFmr(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 3]));
        HandlerMain.radarFr(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 4]));
        break;
      case 50:
        if (!CanBusState.isEnabled()) return;
        // This type has the rear bytes first, at 3 to 5, and the front bytes at 6 to 8. The middle
        // pairs again share a byte.
        HandlerMain.radarRl(
            TypeRzcData.CarGetRadarDistance(
                message[IndexKey + 3])); // 风扇档位
        HandlerMain.radarRml(
            TypeRzcData.CarGetRadarDistance(
                message[IndexKey + 4]));
        HandlerMain.radarRmr(
            TypeRzcData.CarGetRadarDistance(
                message[IndexKey + 4]));
        HandlerMain.radarRr(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 5])); // 主驾驶温度
        // 短帧只带前半部分
        if (alpha <= 7) return;
        // Reached only when alpha, the frame length, is 8 or more; with alpha 7 the reads at
        // offsets 6 to 8 are skipped.
        HandlerMain.radarFl(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 6])); // 副驾驶温度
        HandlerMain.radarFml(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 7]));
        HandlerMain.radarFmr(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 7]));
        HandlerMain.radarFr(
            TypeRzcData.CarGetRadarDistance(message[IndexKey + 8]));
        break;
      case 51:
        // Each value is a big-endian 16-bit number built from two unsigned bytes, so 0x01 0x2C
        // gives 300. Slot 98 (bytes 6 and 7) is read first but sent last, after 102 and 103.
        int leftVal = ((message[IndexKey + 6] & 255) << 8 | message[IndexKey + 7] & 255);
        CanbusFactory.sendParam(
            102,
            (message[IndexKey + 2] & 0xFF) << 8 | message[IndexKey + 3] & 0xFF);
        CanbusFactory.sendParam(
            103,
            new int[] {(message[IndexKey + 4] & 255) << 8 | message[IndexKey + 5] & 255});
        CanbusFactory.sendParam(98, leftVal);
        break;
      case 52:
        // Same pairing as type 51: bytes 2-3 go to slot 104, 4-5 to slot 99, and 6-7 to slot 100.
        CanbusFactory.sendParam(
            104,
            (message[IndexKey + 2] & 0xFF) << 8 | message[IndexKey + 3] & 0xFF);
        CanbusFactory.sendParam(
            99,
            (message[IndexKey + 4] & 0xFF) << 8 | message[IndexKey + 5] & 0xFF);
        CanbusFactory.sendParam(
            100,
            new int[] {(message[IndexKey + 6] & 0xFF) << 8 | message[IndexKey + 7] & 0xFF});
        break;
      case 53:
        CanbusFactory.sendParam(
            101,
            (message[IndexKey + 2] & 0xFF) << 8 | message[IndexKey + 3] & 0xFF);
        CanbusFactory.sendParam(
            105,
            (message[IndexKey + 4] & 0xFF) << 8 | message[IndexKey + 5] & 0xFF);
        CanbusFactory.sendParam(
            106, new int[] {(message[IndexKey + 6] & 255) << 8 | message[IndexKey + 7] & 255});
        break;
      case 54: // 温度
        if (!CanBusState.isEnabled()) return;
        // The signed byte is passed without masking, so 0xF6 arrives as -10.
        TypeTemperture.temperture(message[IndexKey + 2]);
        break;
      case 55:
      case 57:
      case 58:
        // Types 55, 57 and 58 share one layout: bytes 2 and 3, unsigned, go to slots 145 and 114.
        int value1 = (message[IndexKey + 2] & 255);
        int value12 = (message[IndexKey + 3] & 255);
        CanbusFactory.sendParam(145, value1);
        CanbusFactory.sendParam(114, value12);
        break;
      case 56:
        // Kept signed: the shifts sign-extend, but each is masked with & 1. Example: 0xA4 with
        // reverseFlag 0 sends bit 7 = 1 to slot 1, bit 6 = 0 to slot 2, bit 5 = 1 to slot 3 and
        // bit 2 = 1 to slot 0.
        byte alpha56 = message[IndexKey + 2];
        // reverseFlag 决定第 7、6 位分别对应槽位 1 还是 2
        if (CanBusState.reverseFlag == 0) {
          CanbusFactory.sendParam(1, alpha56 >> 7 & 1);
          CanbusFactory.sendParam(2, alpha56 >> 6 & 1);
        } else {
          CanbusFactory.sendParam(1, alpha56 >> 6 & 1);
          CanbusFactory.sendParam(2, alpha56 >> 7 & 1);
        }
        CanbusFactory.sendParam(3, alpha56 >> 5 & 1);
        CanbusFactory.sendParam(4, alpha56 >> 4 & 1);
        CanbusFactory.sendParam(5, alpha56 >> 3 & 1);
        CanbusFactory.sendParam(0, alpha56 >> 2 & 1);
        // The low two bits go to slot 164 (0 to 3) and bit 3 to slot 108.
        int alphaTmp = message[IndexKey + 3];
        CanbusFactory.sendParam(164, alphaTmp & 0x03);
        CanbusFactory.sendParam(108, alphaTmp >> 3 & 0x01);
        break;
    }
  }

  @Override
  public void onRelease() {
    // 无需释放资源
  }
}
