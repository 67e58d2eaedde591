/*
 * Decodes incoming CAN frames by the type byte just after offset. Radar distances go to
 * HandlerMain, a display-name string and five status bits go to CanbusFactory, and steering-wheel
 * keys plus the steering angle go to BusSender and CanbusFactory. onInit registers mCarDisNormal
 * with a queue and with radio frequency and band notifications, and onRelease undoes those three
 * registrations. Key frames share selectedIndex across calls, so a release frame reports the key
 * taken from the preceding press.
 */
package app.canbus;
import module.canbus.analysis.TypeWC2_Data;
import module.radio.EventRadio;
import util.ModuleCallbackList;
import module.bt.DataBt;

import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;

public class CanbusProtocolV2 extends BaseModule {

  public int keyCode;
  public int emptyIndex = 255;
  /**
   * 255 means no key is held; a press sets it and a release consumes it and resets it to 255.
   */
  public int selectedIndex = 255;
  /**
   * Codes 3 and 4 both map to 12. Codes 5 and 6 may be replaced at press time depending on
   * DataBt.sPhoneState.
   */
  public int[][] keyMap = {
    {1, 7},
    {2, 8},
    {3, 12},
    {8, 3},
    {9, 4},
    {10, 2},
    {6, 26},
    {5, 18},
    {4, 12}
  };

  @Override
  public void onInit() {
    this.settings.packageNames = null;
    this.settings.mode = 1;
    this.settings.flagF = 0;
    this.settings.flagG = 0;
    this.settings.flagO = 0;
    CanbusFactory.addToQueueJ(TypeWC2_Data.mCarDisNormal);
    EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
    EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
  }

  @Override
  public void parseFrame(byte[] buffer, int offset, int length) {
    // Java bytes are signed, so frame types above 127 are compared as negative values, such as
    // -16.
    byte status = buffer[offset + 1];
    if (status == 65) {
      if (CanBusState.isEnabled()) {
        HandlerMain.radarRl(mapPrimarySource(buffer[offset + 2] & 0xFF));
        HandlerMain.radarRml(mapSecondarySource(buffer[offset + 3] & 0xFF));
        HandlerMain.radarRmr(mapSecondarySource(buffer[offset + 4] & 0xFF));
        HandlerMain.radarRr(mapPrimarySource(buffer[offset + 5] & 0xFF));
        HandlerMain.radarFl(mapPrimarySource(buffer[offset + 6] & 0xFF));
        HandlerMain.radarFml(mapPrimarySource(buffer[offset + 6] & 0xFF));
        HandlerMain.radarFmr(mapPrimarySource(buffer[offset + 9] & 0xFF));
        HandlerMain.radarFr(mapPrimarySource(buffer[offset + 9] & 0xFF));
      }
    } else if (status == -16) {
      // The two header bytes are excluded, and the rest is decoded with the platform default
      // charset.
      CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
    } else if (status == 18) {
      byte info0 = buffer[offset + 4];
      // reverseFlag swaps which of bits 7 and 6 feed parameters 1 and 2; with info0 = 0x80, flag 0
      // sends 1 to parameter 1, otherwise to parameter 2.
      if (CanBusState.reverseFlag == 0) {
        CanbusFactory.sendParam(1, info0 >> 7 & 1);
        CanbusFactory.sendParam(2, info0 >> 6 & 1);
      } else {
        CanbusFactory.sendParam(1, info0 >> 6 & 1);
        CanbusFactory.sendParam(2, info0 >> 7 & 1);
      }
      CanbusFactory.sendParam(3, info0 >> 5 & 1);
      CanbusFactory.sendParam(4, info0 >> 4 & 1);
      CanbusFactory.sendParam(5, info0 >> 3 & 1);
    } else if (status == 17) {
      if (CanBusState.isEnabled()) {
        byte info0 = buffer[offset + 4];
        byte info1 = buffer[offset + 5];
        this.keyCode = info0 & 0xFF;
        // Find the key mapping entry for the received key code
        int i = 0;
        // If no entry matches, i ends equal to keyMap.length, which later checks treat as
        // unmapped; keyCode 9 stops at i = 4.
        while (i < this.keyMap.length && this.keyCode != this.keyMap[i][0]) {
          i++;
        }
        // A code of 0 or an unmapped code leaves any earlier selection in place.
        if (this.keyCode != 0 && i < this.keyMap.length) {
          this.selectedIndex = i;
        }
        // A nonzero second byte marks a press; zero marks a release.
        if ((info1 & 0xFF) != 0) {
          if (i < this.keyMap.length) {
            // Code 5 is sent as 13 unless phone state is 4, and code 6 is sent as 12 outside
            // states 3 to 5.
            if (this.keyMap[i][0] == 5 && DataBt.sPhoneState != 4) {
              BusSender.sendKey(13, 0);
            } else if (this.keyMap[i][0] == 6
                && (DataBt.sPhoneState < 3 || DataBt.sPhoneState > 5)) {
              BusSender.sendKey(12, 0);
            } else {
              BusSender.sendKey(this.keyMap[i][1], 0);
            }
          }
        } else {
          // Key released: report release of the last pressed key
          if (this.selectedIndex < this.keyMap.length && this.selectedIndex != 255) {
            // The release flag 1 pairs with the press flag 0.
            BusSender.sendKey(this.keyMap[this.selectedIndex][1], 1);
          }
          this.selectedIndex = 255;
        }
        // Every enabled key frame also forwards the steering angle, whether a key was pressed or
        // released.
        int byte8 = buffer[offset + 8] & 0xFF;
        int byte9 = buffer[offset + 9] & 0xFF;
        CanbusFactory.sendSteerAngleSigned16(byte9, byte8, true, 540);
      }
    }
  }

  @Override
  public void cmd(int index, int[] values, float[] floats, String[] texts) {}

  @Override
  public ModuleObject get(
      int index, int[] values, float[] floats, String[] texts) {
    return null;
  }

  /**
   * Raw 1 gives 3, 2 gives 8, and anything else, including 0, gives 15.
   */
  public static int mapPrimarySource(int i) {
    switch (i) {
      case 1:
        return 3;
      case 2:
        return 8;
      default:
        return 15;
    }
  }

  /**
   * Raw values 1 to 4 give 2, 4, 6 and 8, and anything else gives 15.
   */
  public static int mapSecondarySource(int i) {
    switch (i) {
      case 1:
        return 2;
      case 2:
        return 4;
      case 3:
        return 6;
      case 4:
        return 8;
      default:
        return 15;
    }
  }

  @Override
  public void onRelease() {
    CanbusFactory.removeFromQueueJ(TypeWC2_Data.mCarDisNormal);
    EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
    EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
  }

  @Override
  public void register(IModuleCallback callback, int updateCode, int update) {
    // The bounds check keeps the slotValues index in range, so codes outside 0 to 96 are ignored.
    if (updateCode >= 0 && updateCode < 97) {
      ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }
  }
}
