/*
 * Decodes frames by their first byte. Key frames go through a code table and become CanbusKeys
 * events. Other frames are unpacked into numbered parameters, a steering angle or a display name
 * through CanbusFactory. A release frame reuses the key remembered from the last matched press.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.ModuleCallbackList;

/**
 * Handler for simple CAN bus protocol. Parses key events and forwards them
 * to CanbusKeys, and publishes parameter updates from the other frames.
 */
public class SimpleKeyHandler extends BaseModule {
  public int currentCode = 0;
  /**
   * Row of the last nonzero code found in codeTable; it starts at 0, so a release before any press
   * sends key 7.
   */
  public int lastIndex;
  /**
   * Each row is {key code from the frame, key id passed to CanbusKeys.sendKey}.
   */
  public int[][] codeTable = { { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 }, { 5, 18 }, { 6, 12 }, { 7, 2 } };

  @Override
  public void onInit() {
    settings.packageNames = null;
    settings.enableFlag = 1;
    settings.featureFlag = 1;
    settings.packageFlag = 0;
    settings.modeFlag = 0;
  }

  @Override
  public void onRelease() {
  }

  @Override
  public void parseFrame(byte[] data, int offset, int length) {
    int byte0 = data[offset + 0];
    switch (byte0) {
      case 32: {
        if (!CanBusState.isEnabled()) return;
        int byte2 = data[offset + 2];
        int byte3 = data[offset + 3];
        currentCode = byte2 & 255;
        // Linear search; with no match, i ends equal to codeTable.length and lastIndex keeps its
        // earlier row.
        int i = 0;
        while (true) {
          if (i < codeTable.length) {
            int n2 = codeTable[i][0];
            if (currentCode == n2) {
              if (currentCode != 0) {
                lastIndex = i;
              }
              break;
            }
            ++i;
            continue;
          }
          break;
        }
        // A nonzero byte3 sends the matched key with 0, and a zero byte3 sends the last matched
        // key with 1; code 5 followed by a release sends key 18 both times.
        if ((byte3 & 255) != 0) {
          if (i < codeTable.length) {
            int keyId = codeTable[i][1];
            CanbusKeys.sendKey(keyId, 0);
          }
        } else if (i <= codeTable.length) {
          int keyId = codeTable[lastIndex][1];
          CanbusKeys.sendKey(keyId, 1);
        }
        break;
      }
      case 38:
        CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 0x21C);
        break;
      case 36:
        int byte5 = data[offset + 3];
        // reverseFlag swaps which of bits 0 and 1 feeds parameters 1 and 2; for 0x05 unswapped,
        // parameter 1 is 1, 2 is 0 and 3 is 1.
        if (CanBusState.reverseFlag == 0) {
          CanbusFactory.sendParam(1, byte5 & 1);
          CanbusFactory.sendParam(2, byte5 >> 1 & 1);
        } else {
          CanbusFactory.sendParam(1, byte5 >> 1 & 1);
          CanbusFactory.sendParam(2, byte5 & 1);
        }
        CanbusFactory.sendParam(3, byte5 >> 2 & 1);
        CanbusFactory.sendParam(4, byte5 >> 3 & 1);
        CanbusFactory.sendParam(5, byte5 >> 4 & 1);
        CanbusFactory.sendParam(0, byte5 >> 5 & 1);
        break;
      case 48:
        // Text after the two header bytes, decoded with the platform default charset.
        CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
        break;
      case 33:
        int byte1 = data[offset + 2];
        int byte2 = data[offset + 3];
        int byte3 = data[(offset + 4)];
        int byte4 = data[(offset + 5)];
        
        CanbusFactory.sendParam(10, byte1 >> 7 & 1);
        CanbusFactory.sendParam(11, byte1 >> 6 & 1);
        CanbusFactory.sendParam(12, byte1 >> 5 & 1);
        CanbusFactory.sendParam(13, byte1 >> 4 & 1);
        CanbusFactory.sendParam(16, byte1 >> 3 & 1);
        CanbusFactory.sendParam(65, byte1 >> 1 & 1);
        CanbusFactory.sendParam(18, byte2 >> 7 & 1);
        CanbusFactory.sendParam(19, byte2 >> 6 & 1);
        CanbusFactory.sendParam(20, byte2 >> 5 & 1);
        CanbusFactory.sendParam(21, byte2 & 15);
        
        // Signed byte: 0 and 31 become the markers -2 and -3, and 1 to 17 become 36 to 52. Other
        // values send nothing, including the negatives that come from raw bytes of 128 and up.
        switch (byte3) {
            case 0:
                CanbusFactory.sendParam(27, -2);
                break;
            default:
                if (byte3 < 1 || byte3 > 17) {
                    break;
                }
                CanbusFactory.sendParam(27, byte3 + 35);
                break;
            case 31:
                CanbusFactory.sendParam(27, -3);
                break;
        }
    }
  }

  @Override
  public void sendValues(int what, int[] ints, float[] floats, String[] strings) {
    
    return;
  }

  @Override
  public void registerCallbackWithMask(Request request, int slotId, int mask) {
    // Only slots 0 to 96 are replayed; the mask is not consulted.
    if (slotId < 0 || slotId >= 97) {
      return;
    }
    ModuleCallbackList.sendInts(request, slotId, CanBusState.slotValues[slotId]);
  }

  @Override
  public ModuleData queryState(int what, int[] ints, float[] floats, String[] strings) {
    return null;
  }
}
