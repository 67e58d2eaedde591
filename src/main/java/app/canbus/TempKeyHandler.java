/*
 * Decodes status frames by their first byte into numbered CanbusFactory parameters and a display
 * name. sendValues with what 1 forwards two ints to the MCU through sendLevels, after hasMinLength
 * has checked the array, and callback registration replays stored slot values.
 */
package app.canbus;

import android.os.SystemProperties;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class TempKeyHandler extends BaseModule {
  @Override
  public void onInit() {
    settings.packageNames = null;
    settings.enableFlag = 1;
    settings.featureFlag = 0;
    settings.packageFlag = 0;
    settings.auxFlag = 0;
    settings.modeFlag = 0;
    // Issued on every init, after the settings are filled in.
    SerialDeviceSetup.sendMcuData(227, 114, 4, 4, 1, 1, 2);
  }

  @Override
  public void onRelease() {
  }

  public final void sendLevels(int one, int two) {
    // Each level is cast to byte, so only its low 8 bits are sent; 300 goes out as 44.
    SerialDeviceSetup.sendMcuData(227, 113, 2, (byte) one, (byte) two);
  }

  @Override
  public void parseFrame(byte[] data, int offset, int length) {
    int byte0 = data[offset];
    switch (byte0) {
      case 40:
        int byte2 = data[offset + 2];
        int byte3 = data[offset + 3];
        int byte4 = data[offset + 4];
        int byte5 = data[offset + 5];
        CanbusFactory.sendParam(10, byte2 >> 7 & 1);
        CanbusFactory.sendParam(11, byte2 >> 6 & 1);
        CanbusFactory.sendParam(12, byte2 >> 5 & 1);
        CanbusFactory.sendParam(13, byte2 >> 4 & 1);
        CanbusFactory.sendParam(14, byte2 >> 2 & 1);
        CanbusFactory.sendParam(65, byte2 >> 1 & 1);
        CanbusFactory.sendParam(16, byte2 >> 0 & 1);
        CanbusFactory.sendParam(18, byte3 >> 7 & 1);
        CanbusFactory.sendParam(19, byte3 >> 6 & 1);
        CanbusFactory.sendParam(20, new int[] { byte3 >> 5 & 1 });
        // Takes bits 5 to 7 as one 3-bit value that overlaps the single bits sent as 18, 19 and
        // 20; 0xE0 gives 7.
        CanbusFactory.sendParam(77, byte3 >> 5 & 0x7);
        CanbusFactory.sendParam(21, byte3 & 15);

        // Swap the two temperature bytes when the property is set
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
          int tmp = byte5;
          byte5 = byte4;
          byte4 = tmp;
        }

        // Masked to unsigned: 0 and 31 become the markers -2 and -3, 1 to 30 become 37 to 66, and
        // 32 and above send nothing.
        int tempA = byte4 & 255;
        if (tempA == 0) {
          CanbusFactory.sendParam(27, -2);
        } else if (tempA == 31) {
          CanbusFactory.sendParam(27, -3);
        } else if (tempA < 31) {
          CanbusFactory.sendParam(27, new int[] { tempA + 36 });
        }

        // Same mapping as tempA, but into parameter 28.
        int tempB = byte5 & 255;
        if (tempB == 0) {
          CanbusFactory.sendParam(28, -2);
        } else if (tempB == 31) {
          CanbusFactory.sendParam(28, -3);
        } else if (tempB < 31) {
          CanbusFactory.sendParam(28, new int[] { tempB + 36 });
        }
        break;
      case 48:
        // Text after the two header bytes, in the platform default charset; length must be at
        // least 2.
        CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
        break;
    }
  }

  @Override
  public void sendValues(int what, int[] ints, float[] floats, String[] strings) {
    switch (what) {
      case 1:
        if (hasMinLength(ints, 2)) {
          sendLevels(ints[0], ints[1]);
        }
        return;
      default:
        return;
    }
  }

  @Override
  public void registerCallbackWithMask(Request request, int slotId, int mask) {
    // Only slots 0 to 97 are replayed; the mask is ignored.
    if (slotId < 0 || slotId >= 98) {
      return;
    }
    ModuleCallbackList.sendInts(request, slotId, CanBusState.slotValues[slotId]);
  }

  @Override
  public ModuleData queryState(int what, int[] ints, float[] floats, String[] strings) {
    return null;
  }

  public final boolean hasMinLength(int[] ints, int minLength) {
    // A null array counts as too short, so sendLevels is never called with it.
    return ints != null && ints.length >= minLength;
  }
}
