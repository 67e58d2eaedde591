/*
 * Reads fixed-size climate frames from the FYTA UART ring buffer and turns them into slot values
 * and an outside temperature. When CanBusState is enabled, onInit sets up the buffer and posts
 * pollTask, and onRelease removes the task under the same check. Each run calls onPoll, which
 * matches header and trailer, copies the frame into UartTempBuffer and calls parseFrame on it.
 * register replays cached values for keys 0 to 97; get and cmd do nothing.
 */
package app.canbus;
import module.canbus.analysis.CanbusTypeFYTA;
import app.canbus2.CanbusKeys;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import module.main.HandlerMain;

import android.os.SystemProperties;
import app.canbus2.ControlHub;

// platform: android
public class CanbusModuleDelta
    extends BaseModule {

  // --- 模块生命周期 ---
  @Override
  public void onInit() {
    settings.packages = null;
    settings.type = 0;
    settings.priority = 1;
    settings.enabled = 1;
    settings.extra = 0;

    if (CanBusState.isEnabled()) {
      CanbusTypeFYTA.init();
      ControlHub.CanbusKeys.postTask(pollTask);
    }
  }

  @Override
  public void onRelease() {
    if (CanBusState.isEnabled()) {
      ControlHub.CanbusKeys.removeTask(pollTask);
    }
  }

  // --- 定时轮询 ---
  public Runnable pollTask =
      new Runnable() {
        @Override
        public void run() {
          onPoll();
        }
      };

  // 帧格式：0x55 开头、0xAA 结尾，共 8 字节
  @Override
  public void onPoll() {
    // With fewer than 8 buffered bytes there is no whole frame yet, so the poll returns and
    // retries on its next run.
    if (CanbusTypeFYTA.UartRecNumRead() < 8) {
      return;
    }
    if (CanbusTypeFYTA.UartRecPosNRead(0) == 0x55 && (CanbusTypeFYTA.UartRecPosNRead(7) & 0xFF) == 0xAA) {
      byte len = 0;
      // Copies buffer positions 0 to 6 into UartTempBuffer[1..7]. The loop exits with len 7, so
      // index 0 gets 6 and the read pointer moves 8 bytes, past the trailer.
      while (len < 7) {
        byte[] buffer = CanbusTypeFYTA.UartTempBuffer;
        byte idx = (byte) (len + 1);
        buffer[idx] = CanbusTypeFYTA.UartRecPosNRead(len);
        len = idx;
      }
      CanbusTypeFYTA.UartTempBuffer[0] = (byte) (len - 1);
      CanbusTypeFYTA.UartReceivePointerStart =
          (CanbusTypeFYTA.UartReceivePointerStart + len + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
      // The header ends up at index 1, so parseFrame's data[offset + 2] is the first byte after
      // it.
      parseFrame(CanbusTypeFYTA.UartTempBuffer, 0, len + 1);
    } else {
      // On a mismatch only one byte is dropped, so a later poll can find a 0x55 further on.
      CanbusTypeFYTA.UartReceivePointerStart =
          (CanbusTypeFYTA.UartReceivePointerStart + 1) % CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
    }
  }

  // --- 解析 ---
  @Override
  public void parseFrame(byte[] data, int offset, int length) {
    if (data[offset + 1] != 0x55) {
      return;
    }
    int temp1 = data[offset + 2] & 0xFF;
    int temp2 = data[offset + 3] & 0xFF;
    // 检查反转标志，交换 temp1 和 temp2 的值
    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
      temp1 = data[offset + 3] & 0xFF;
      temp2 = data[offset + 2] & 0xFF;
    }

    // 解析第一个温度值，并进行相应的处理
    if (temp1 == 34) {
      // 34 and 66 map to -2 and -3, and 35 to 65 pass through. Any other value sends nothing for
      // slot 27; slot 28 below follows the same rule.
      CanbusFactory.sendParam(27, -2);
    } else if (temp1 == 66) {
      CanbusFactory.sendParam(27, -3);
    } else if (temp1 > 34 && temp1 < 66) {
      CanbusFactory.sendParam(27, temp1);
    }

    // 解析第二个温度值，并进行相应的处理
    if (temp2 == 34) {
      CanbusFactory.sendParam(28, -2);
    } else if (temp2 == 66) {
      CanbusFactory.sendParam(28, -3);
    } else if (temp2 > 34 && temp2 < 66) {
      CanbusFactory.sendParam(28, temp2);
    }

    // 低 4 位，最大为 7
    int tmp = data[offset + 4] & 0xFF;
    // Example: 0x2C leaves 12 in the low nibble, which is capped to 7.
    tmp &= 0x0F;
    if (tmp > 7) {
      tmp = 7;
    }
    CanbusFactory.sendParam(21, tmp);

    tmp = data[offset + 5] & 0xFF;
    tmp &= 0x07;
    // The low three bits pick a combination for slots 19, 18 and 20. For example, 2 sets 18 and
    // 20, while 0 and 5 to 7 clear all three.
    switch (tmp) {
      case 1:
        CanbusFactory.sendParam(19, 0);
        CanbusFactory.sendParam(18, 1);
        CanbusFactory.sendParam(20, 0);
        break;

      case 2:
        CanbusFactory.sendParam(19, 0);
        CanbusFactory.sendParam(18, 1);
        CanbusFactory.sendParam(20, 1);
        break;

      case 3:
        CanbusFactory.sendParam(19, 0);
        CanbusFactory.sendParam(18, 0);
        CanbusFactory.sendParam(20, 1);
        break;

      case 4:
        CanbusFactory.sendParam(19, 1);
        CanbusFactory.sendParam(18, 0);
        CanbusFactory.sendParam(20, 0);
        break;

      default:
        CanbusFactory.sendParam(19, 0);
        CanbusFactory.sendParam(18, 0);
        CanbusFactory.sendParam(20, 0);
        break;
    }

    tmp = data[offset + 6] & 0xFF;
    // Each bit of byte 6 goes to its own slot. Slot 12 is sent twice, first from bit 2 inverted
    // and then from bit 3.
    CanbusFactory.sendParam(13, (tmp >> 0) & 0x01);
    CanbusFactory.sendParam(11, (tmp >> 1) & 0x01);

    CanbusFactory.sendParam(12, (tmp & 0x04) != 0 ? 0 : 1);
    CanbusFactory.sendParam(12, (tmp & 0x08) == 0 ? 0 : 1);

    CanbusFactory.sendParam(14, (tmp >> 4) & 0x01);
    CanbusFactory.sendParam(65, (tmp >> 5) & 0x01);

    CanbusFactory.sendParam(16, (tmp >> 6) & 0x01);
    CanbusFactory.sendParam(53, (tmp >> 7) & 0x01);

    if (CanBusState.isEnabled()) {
      int outsideTempBase;
      // Uses the raw byte 2, read before the reverse swap. From 0x80 up the result is 1000 + 10
      // per step, so 0x85 gives 1050. Below that it is 1000 - (128 - value) * 10, so 0x78 gives
      // 920.
      int sampleIndex = data[offset + 2] & 0xFF;
      if (sampleIndex >= 0x80) {
        outsideTempBase = sampleIndex & 0x7F;
        outsideTempBase = outsideTempBase * 10 + 1000;
      } else {
        outsideTempBase = 128 - sampleIndex;
        outsideTempBase = outsideTempBase & 0xFF;
        outsideTempBase *= 10;
        outsideTempBase = 1000 - outsideTempBase;
      }
      // Only results above 600 are reported; in the lower branch that means raw values above 88,
      // and 0x58 gives exactly 600, which is dropped.
      if (outsideTempBase > 600) {
        HandlerMain.tempOut(outsideTempBase);
      }
    }
  }

  // --- 推送车辆状态 ---
  @Override
  public void register(
      IModuleCallback regReq, int key, int extra) {
    if (key < 0 || key >= 98) {
      return;
    }
    ModuleCallbackList.update(regReq, key, CanBusState.slotValues[key]);
  }

  @Override
  public ModuleObject get(
      int key, int[] dataInt, float[] dataFloat, String[] dataStr) {
    return null;
  }

  @Override
  public void cmd(int cmd, int[] putInt, float[] putFloat, String[] putStr) {}
}
