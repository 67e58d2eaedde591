/*
 * Decodes three frame types chosen by the byte at i + 1: 0x73 carries climate and status bits with
 * the outside temperature, 0x72 carries steering-wheel keys, and 0xF0 carries a display name. Key
 * presses are throttled through repeatCount and repeatTask. A press is sent only while the count
 * is 0; the posted task then counts its runs and clears the count after more than five, and a
 * release clears it at once. registerCallbackWithMask replays slots 0 to 97.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.util.AudioControl;

// platform: android
public class CanbusModuleZeta
    extends BaseModule {
  public int currentCode = 0, lastIndex;
  // 按键映射：{CAN 键码, sendKey 键值}
  public int[][] codeTable = {{1, 7}, {2, 8}, {3, 12}, {10, 5}, {13, 32}, {14, 33}};
  public byte repeatCount = 0;
  // 运行超过 5 次后自行移除并清零计数
  public Runnable repeatTask =
      new Runnable() {
        @Override
        public void run() {
          // After a press sets the count to 1, runs raise it to 2 through 6. The run that reaches
          // 6 removes the task and resets the count to 0, which lets the next press through.
          if (++repeatCount > 5) {
            ControlHub.CanbusKeys.removeTask(repeatTask);
            repeatCount = 0;
          }
        }
      };

  @Override
  public void onInit() {
    settings.packages = null;
    settings.type = 0;
    settings.priority = 1;
    settings.enabled = 1;
    settings.extra = 0;
  }

  @Override
  public CanbusMessages.ModuleData queryState(
      int slotIndex, int[] intParams, float[] floatParams, String[] stringParams) {
    return null;
  }

  @Override
  public void sendValues(int cmd, int[] vals, float[] floatVals, String[] strVals) {}

  @Override
  public void parseFrame(byte[] message, int i, int j) {
    switch (message[i + 1]) {
      case 0x73:
        byte flagA = message[i + 2];
        byte flagB = message[i + 3];
        CanbusFactory.sendParam(10, (flagA >> 6) & 0x01);
        // Bits 5-4 become three levels: 3 gives 2, 1 or 2 give 1, and 0 stays 0.
        byte sl = (byte) ((flagA >> 4) & 0x03);
        if (sl == 0x03) {
          sl = 2;
        } else if (sl > 0) {
          sl = 1;
        }
        CanbusFactory.sendParam(12, sl);
        CanbusFactory.sendParam(13, (flagA >> 3) & 0x01);

        // Two bits, 7 and 6, so slot 11 gets 0 to 3.
        CanbusFactory.sendParam(11, (flagB >> 6) & 0x03);
        CanbusFactory.sendParam(16, (flagB >> 5) & 0x01);
        CanbusFactory.sendParam(65, (flagB >> 4) & 0x01);

        {
          switch (message[i + 4]) {
            case (byte) 0xFF:
              CanbusFactory.sendParam(27, -3);
              break;
            case 0x00:
              CanbusFactory.sendParam(27, -1);
              break;
            case 0x01:
              CanbusFactory.sendParam(27, -2);
              break;
            default:
              // 低 7 位乘 10，最高位表示额外的 5
              CanbusFactory.sendParam(27, (message[i + 4] & 0x7F) * 10 + (message[i + 4] >> 7 & 0x01) * 5);
              break;
          }
        }

        // Byte 6 bits 6, 5 and 4 go to slots 20, 19 and 18, and its low nibble goes to slot 21.
        CanbusFactory.sendParam(20, (message[i + 6] >> 6) & 0x01);
        CanbusFactory.sendParam(19, (message[i + 6] >> 5) & 0x01);
        CanbusFactory.sendParam(18, (message[i + 6] >> 4) & 0x01);
        CanbusFactory.sendParam(21, message[i + 6] & 0x0F);

        if (CanBusState.isEnabled()) {
          int outTemp = message[i + 8] & 0x7F;
          // 以 40 为零点换算，1000 为基准、步长 10
          if (outTemp >= 40) {
            // Example: 45 gives 1050 and 30 gives 900. Raw 0 gives exactly 600, which the check
            // below drops, so only 1 to 127 are reported.
            outTemp = (outTemp - 40) * 10 + 1000;
          } else {
            outTemp = (40 - outTemp) * 10;
            outTemp = 1000 - outTemp;
          }
          if (outTemp > 600) {
            AppContext.AirControl.setOutsideTemp(outTemp);
          }
        }
        break;

      case 0x72: // 方向盘
        if (!CanBusState.isEnabled()) {
          return;
        }
        // The key code is at byte 4, and code 0 means release.
        currentCode = message[i + 4] & 0xFF;
        int z;
        for (z = 0; z < codeTable.length; z++) {
          if (currentCode == codeTable[z][0]) {
            if (currentCode != 0) {
              lastIndex = z;
            }
            break;
          }
        }
        if (currentCode != 0) {
          if (z < codeTable.length) {
            // While repeatCount is nonzero, further presses, even of other keys, are ignored,
            // although the lookup above still moves lastIndex.
            if (repeatCount == 0) {
              ++repeatCount;
              ControlHub.CanbusKeys.sendKey(codeTable[z][1], 0);
              ControlHub.CanbusKeys.postTask(repeatTask);
            }
          }
        } else {
          if (lastIndex < codeTable.length && lastIndex != 255) {
            ControlHub.CanbusKeys.sendKey(codeTable[lastIndex][1], 1);
            ControlHub.CanbusKeys.removeTask(repeatTask);
            repeatCount = 0;
          }
          lastIndex = 255;
        }
        break;

      case (byte) 0xF0: // 名称字符串
        // j is used as the frame length; the name is bytes 2 to j - 1, decoded with the platform
        // default charset.
        int start = i + 2;
        int length = j - 2;
        String DXXName = new String(message, start, length);
        CanbusFactory.setDisplayName(DXXName);
        break;
    }
  }

  @Override
  public void registerCallbackWithMask(
      CanbusMessages.Request regReq, int type, int extra) {
    // Types outside 0 to 97 return without a callback.
    if (type < 0 || type >= 98) {
      return;
    }
    AudioControl.ModuleCallbackList.sendInts(regReq, type, CanBusState.slotValues[type]);
  }

  @Override
  public void onRelease() {}
}
