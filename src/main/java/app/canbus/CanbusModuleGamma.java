/*
 * Decodes frames for one vehicle, switching on data[offset] itself rather than the byte after it.
 * Type 1 carries steering-wheel keys, type 2 carries climate and status bits with the outside
 * temperature, and type 10 carries a capped level and a radar flag. Keys go through codeTable, and
 * currentCode and lastIndex are kept between frames to pair each press with its release.
 * registerCallbackWithMask replays slots 0 to 99; sendValues and queryState do nothing.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.util.AudioControl;

// platform: android
public class CanbusModuleGamma
    extends BaseModule {
  public int currentCode = 0, lastIndex;
  // 按键映射：{CAN 键码, sendKey 键值}
  public int[][] codeTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {9, 18}, {10, 26}, {11, 12}};

  @Override
  public void onInit() {
    // 配置模块基础属性：优先级、启用状态、关联包名等
    settings.packages = null;
    settings.type = 0;
    settings.priority = 1;
    settings.enabled = 1;
    settings.extra = 0;
  }

  @Override
  public void sendValues(int command, int[] putInt, float[] floatValue, String[] stringValue) {
    // 此模块不向 CAN 总线发送数据
  }

  @Override
  public void parseFrame(byte[] data, int offset, int length) {
    int tmpValue;
    // 根据 CAN 帧第一个字节的值分发解析逻辑
    switch (data[offset]) {
      case 0x01:
        if (!CanBusState.isEnabled()) {
          return;
        }
        // Press or release comes from byte 3, not from a zero code: a nonzero byte 3 presses the
        // matched row, and zero releases the row in lastIndex. The lookup runs on release frames
        // too, so a release that repeats a known code moves lastIndex to that row first.
        currentCode = data[offset + 2] & 0xFF;
        int z;
        for (z = 0; z < codeTable.length; z++) {
          if (currentCode == codeTable[z][0]) {
            if (currentCode != 0) {
              lastIndex = z;
            }
            break;
          }
        }
        if ((data[offset + 3] & 0xFF) != 0) {
          if (z < codeTable.length) {
            ControlHub.CanbusKeys.sendKey(codeTable[z][1], 0);
          }
        } else {
          if (lastIndex < codeTable.length && lastIndex != 255) {
            ControlHub.CanbusKeys.sendKey(codeTable[lastIndex][1], 1);
          }
          lastIndex = 255;
        }
        break;

      case 0x02:
        {
          byte tmpArg2 = data[offset + 2];
          byte tmpArg3 = data[offset + 3];
          // Byte 2 bits 7, 6, 5, 3 and 1 go to slots 10, 11, 12, 13 and 65.
          CanbusFactory.sendParam(10, (tmpArg2 >> 7) & 0x01);
          CanbusFactory.sendParam(11, (tmpArg2 >> 6) & 0x01);
          if ((tmpArg2 & 0x20) != 0) {
            CanbusFactory.sendParam(12, 1);
          } else {
            CanbusFactory.sendParam(12, 0);
          }
          CanbusFactory.sendParam(13, (tmpArg2 >> 3) & 0x01);
          CanbusFactory.sendParam(65, (tmpArg2 >> 1) & 0x01);

          int gearTmp = tmpArg3 >> 4 & 0x0F;
          int gearVal;
          int gearLevel;
          int gearRaw;
          // Only the even values 2 to 12 are listed. Each sets slot 19 from bit 3, slot 18 from
          // bit 2 and slot 20 from bit 1 of the nibble, so 6 (0110) gives 0, 1, 1. All other
          // values clear the three slots.
          switch (gearTmp) {
            case 2:
              gearLevel = 0;
              gearVal = 0;
              gearRaw = 1;
              break;
            case 4:
              gearLevel = 0;
              gearVal = 1;
              gearRaw = 0;
              break;
            case 6:
              gearLevel = 0;
              gearVal = 1;
              gearRaw = 1;
              break;
            case 8:
              gearLevel = 1;
              gearVal = 0;
              gearRaw = 0;
              break;
            case 10:
              gearLevel = 1;
              gearVal = 0;
              gearRaw = 1;
              break;
            case 12:
              gearLevel = 1;
              gearVal = 1;
              gearRaw = 0;
              break;
            default:
              gearLevel = 0;
              gearVal = 0;
              gearRaw = 0;
              break;
          }
          CanbusFactory.sendParam(19, gearLevel);
          CanbusFactory.sendParam(18, gearVal);
          CanbusFactory.sendParam(20, gearRaw);
          // The low five bits of byte 3, so bit 4 also belongs to the nibble used above.
          CanbusFactory.sendParam(21, tmpArg3 & 0x1F);

          byte tmpArg4 = data[offset + 4];
          byte tmpArg5 = data[offset + 5];

          // 系统属性要求时交换左右温度字节
          if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            tmpArg4 = data[offset + 5];
            tmpArg5 = data[offset + 4];
          }

          // Matches on the signed byte: 127 sends -1, 0 sends -2 and 0xFF (-1) sends -3. Anything
          // else sends its low nibble plus 17, so 0x05 gives 22 and 0x3F gives 32.
          switch (tmpArg4) {
            case 127:
              CanbusFactory.sendParam(27, -1);
              break;
            case 0:
              CanbusFactory.sendParam(27, -2);
              break;
            case -1:
              CanbusFactory.sendParam(27, -3);
              break;
            default:
              tmpValue = (tmpArg4 & 15) + 17;
              CanbusFactory.sendParam(27, tmpValue > 32 ? 32 : tmpValue);
              break;
          }
          // Slot 28 uses the same coding for the second temperature byte.
          switch (tmpArg5) {
            case 127:
              CanbusFactory.sendParam(28, -1);
              break;
            case 0:
              CanbusFactory.sendParam(28, -2);
              break;
            case -1:
              CanbusFactory.sendParam(28, -3);
              break;
            default:
              tmpValue = (tmpArg5 & 15) + 17;
              CanbusFactory.sendParam(28, tmpValue > 32 ? 32 : tmpValue);
              break;
          }

          if (CanBusState.isEnabled()) {
            int outTemp = data[offset + 7] & 0xFF;
            // 最高位为符号位，以 1000 为零点、步长 10
            if ((outTemp & 0x80) != 0) {
              // Example: 0x85 gives 1000 - 50 = 950 and 0x05 gives 1050. Unlike the other
              // outside-temperature paths, there is no 600 cutoff here.
              outTemp = 1000 - ((outTemp & 0x7F) * 10);
            } else {
              outTemp = 1000 + (outTemp * 10);
            }
            AppContext.AirControl.setOutsideTemp(outTemp);
          }
          break;
        }

      case 0x0A:
        {
          // Low nibble of byte 2, capped at 10, so 0x0C sends 10.
          int brakeVal = data[offset + 2] & 0x0F;
          CanbusFactory.sendParam(98, brakeVal > 10 ? 10 : brakeVal);
          // Bit 0 of byte 3 always reaches slot 99, but it switches the radar state only while
          // CanBusState is enabled.
          CanbusFactory.sendParam(99, new int[] {(data[offset + 3] & 0x01) == 0 ? 0 : 1});
          if (CanBusState.isEnabled()) {
            if ((data[offset + 3] & 0x01) != 0) {
              CanbusFactory.setRadarState(1);
            } else {
              CanbusFactory.setRadarState(0);
            }
          }
          break;
        }
    }
  }

  @Override
  public void registerCallbackWithMask(
      CanbusMessages.Request regReq, int key, int extra) {
    // 注册回调时推送对应槽位的整数数据
    if (key >= 0 && key < 100) {
      AudioControl.ModuleCallbackList.sendInts(regReq, key, CanBusState.slotValues[key]);
    }
  }

  @Override
  public CanbusMessages.ModuleData queryState(
      int flags, int[] intParams, float[] floatParams, String[] strParams) {
    // 此模块不提供状态查询
    return null;
  }

  @Override
  public void onRelease() {
    // 模块释放时的清理逻辑。当前无资源需要释放
  }
}
