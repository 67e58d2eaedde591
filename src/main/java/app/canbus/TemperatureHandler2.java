/*
 * Decodes a second bus protocol into door, steering, tyre and climate values and sends a set value
 * to the MCU. parseFrame switches on the byte at offset and passes decoded values to CanbusFactory
 * and DisplayController. Tyre frames compare with the previous readings kept in CommandPackets to
 * decide whether to raise the alarm. sendValues alternates between two constant bytes on each
 * call, so the order of calls decides which byte goes out.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.settings.DataState;
import app.canbus2.DisplayController;
import app.util.ModuleCallbackList;

public class TemperatureHandler2 extends BaseModule
{
  /**
   * Two bytes that sendValues alternates, starting with 34.
   */
  public int[] toggleValues = new int[] { 34, 204 };
  public int toggleIndex = 0;

  @Override
  public void onInit()
  {
    // Orientation 1 is portrait: only then is the package list set; otherwise it is null.
    if (App.getInstance().getResources().getConfiguration().orientation == 1)
    {
      this.mCanbusConfig.packageNames = new String[] { "com.valdetra.canbus" };
    }
    else
    {
      this.mCanbusConfig.packageNames = null;
    }
    this.mCanbusConfig.port = 0;
    this.mCanbusConfig.body = 1;
    this.mCanbusConfig.air = 1;
    this.mCanbusConfig.mcu = 0;
  }

  @Override
  public void onRelease()
  {
  }

  @Override
  public void registerCallbackWithMask(Request callback, int module, int mask)
  {
    // Pushes slot values to a subscriber for modules 0 to 96; other numbers are ignored.
    if ((module >= 0) && (module < 97)) {
      ModuleCallbackList.sendInts(callback, module, CanBusState.slotValues[module]);
    }
  }

  /**
   * Every query returns null.
   */
  @Override
  public ModuleData queryState(int cmd, int[] iParam, float[] fParam, String[] sParam)
  {
    return null;
  }

  @Override
  public void sendValues(int cmd, int[] iParam, float[] fParam, String[] sParam)
  {
    // Only command 0 with at least one int is handled.
    if (((cmd != 0)) || ((iParam == null)) || ((iParam.length <= 0))) {
      return;
    }
    // The same packet goes out three times, with iParam[0] and the current toggle byte; e.g. the
    // first call sends 34 three times and the next sends 204.
    SerialDeviceSetup.sendMcuData(227, 51, 5, iParam[0], this.toggleValues[(this.toggleIndex % 2)], 37, 0, 170);
    SerialDeviceSetup.sendMcuData(227, 51, 5, iParam[0], this.toggleValues[(this.toggleIndex % 2)], 37, 0, 170);
    SerialDeviceSetup.sendMcuData(227, 51, 5, iParam[0], this.toggleValues[(this.toggleIndex % 2)], 37, 0, 170);
    this.toggleIndex = ((1 + this.toggleIndex) % 2);
  }

  @Override
  public void parseFrame(byte[] data, int offset, int dataSize)
  {
    // The function code here is the first byte, unlike the handler whose code sits at offset+1.
    switch(data[offset])
    {
    case 36: 
      // Bits 1 and 0 go to params 2 and 1 (swapped when reverseFlag is set); bits 3, 2, 4, 5 go to
      // params 4, 3, 5, 0.
      int value = data[(offset + 2)] & 0xFF;
      if (CanBusState.reverseFlag == 0)
      {
        CanbusFactory.sendParam(2, value >> 1 & 0x1);
        CanbusFactory.sendParam(1, value >> 0 & 0x1);
      }
      else
      {
        CanbusFactory.sendParam(2, value >> 0 & 0x1);
        CanbusFactory.sendParam(1, value >> 1 & 0x1);
      }
      CanbusFactory.sendParam(4, value >> 3 & 0x1);
      CanbusFactory.sendParam(3, value >> 2 & 0x1);
      CanbusFactory.sendParam(5, value >> 4 & 0x1);
      CanbusFactory.sendParam(0, value >> 5 & 0x1);
      break;
    case 38: 
      byte first = data[(offset + 2)];
      byte second = data[(offset + 3)];
      // Bytes 2 and 3 are handed on unchanged for the steering angle.
      CanbusFactory.sendSteerAngleSigned12(first, second, false, 380);
      break;
    case 3: 
      // Bytes 6 to 9 are tyre temperatures and bytes 2 to 5 tyre pressures, each converted by
      // convertTire.
      DisplayController.setTireTemp1(CommandPackets.convertTire(data[(offset + 6)] & 0xFF));
      DisplayController.setTireTemp2(CommandPackets.convertTire(data[(offset + 7)] & 0xFF));
      DisplayController.setTireTemp3(CommandPackets.convertTire(data[(offset + 8)] & 0xFF));
      DisplayController.setTireTemp4(CommandPackets.convertTire(data[(offset + 9)] & 0xFF));
      int a = data[(offset + 2)] & 0xFF;
      int b = data[(offset + 3)] & 0xFF;
      int c = data[(offset + 4)] & 0xFF;
      int d = data[(offset + 5)] & 0xFF;
      // All four pressure bytes at zero clear the alarm; e.g. 0 0 0 0 sends 0 whatever was stored
      // before.
      if ((a == 0) && (b == 0) && (c == 0) && (d == 0))
      {
        DisplayController.setTireAlarm(0);
      }
      else if ((CommandPackets.defaultLevelG != a) || (CommandPackets.defaultLevelH != b) || (CommandPackets.defaultLevelI != c) || (CommandPackets.defaultLevelJ != d))
      {
        // Raise the alarm only when the values changed and alerts are not blocked
        if (DataState.alertBlock == 0)
        {
          DisplayController.setTireAlarm(1);
          CommandPackets.countdownK = 4;
          CanbusKeys.addTimer(CommandPackets.countdownTask);
        }
      }
      // Stored after each frame, so a reading that repeats does not raise the alarm a second time.
      CommandPackets.defaultLevelG = a;
      CommandPackets.defaultLevelH = b;
      CommandPackets.defaultLevelI = c;
      CommandPackets.defaultLevelJ = d;
      DisplayController.setTirePressure1(CommandPackets.convertTire(data[(offset + 2)] & 0xFF));
      DisplayController.setTirePressure2(CommandPackets.convertTire(data[(offset + 3)] & 0xFF));
      DisplayController.setTirePressure3(CommandPackets.convertTire(data[(offset + 4)] & 0xFF));
      DisplayController.setTirePressure4(CommandPackets.convertTire(data[(offset + 5)] & 0xFF));
      break;
    case 85: 
      // Bytes 2 and 3 are the left and right temperatures, byte 4 fan and airflow, byte 6
      // switches, byte 7 extra flags.
      int leftTemp = data[(offset + 2)];
      int rightTemp = data[(offset + 3)];
      int airByte = data[(offset + 4)];
      int extraFlags = data[(offset + 7)];
      int switchFlags = data[(offset + 6)];
      // A system property swaps the two temperatures before they are sent.
      if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
      {
        int tmp = data[(offset + 3)];
        rightTemp = data[(offset + 2)];
        leftTemp = tmp;
      }
      CanbusFactory.sendParam(27, leftTemp & 0xFF);
      CanbusFactory.sendParam(28, rightTemp & 0xFF);
      // Low nibble of byte 4 goes to param 21; the high nibble is the airflow mode.
      CanbusFactory.sendParam(21, airByte & 0xF);
      int blowMode = airByte >> 4 & 0xF;
      CanbusFactory.sendParamArray(77, new int[] { blowMode });
      int blowWindow = 0;
      int blowBody = 0;
      int blowFoot = 0;
      // Modes 1 to 4 and 6 set the window, body and foot outputs; e.g. 2 sets body and foot; any
      // other mode leaves all three at 0.
      switch (blowMode)
      {
      case 1: 
        blowBody = 1;
        break;
      case 2: 
        blowBody = 1;
        blowFoot = 1;
        break;
      case 3: 
        blowFoot = 1;
        break;
      case 4: 
        blowWindow = 1;
        blowFoot = 1;
        break;
      case 6: 
        blowWindow = 1;
      }
      CanbusFactory.sendParam(18, blowWindow);
      CanbusFactory.sendParam(19, blowBody);
      CanbusFactory.sendParam(20, blowFoot);
      // Switch byte bits 0, 1, 2, 5, 6 go to params 13, 11, 14, 65, 16.
      CanbusFactory.sendParam(13, switchFlags >> 0 & 0x1);
      CanbusFactory.sendParam(11, switchFlags >> 1 & 0x1);
      CanbusFactory.sendParam(14, switchFlags >> 2 & 0x1);
      CanbusFactory.sendParam(65, switchFlags >> 5 & 0x1);
      CanbusFactory.sendParam(16, switchFlags >> 6 & 0x1);
      // Bits 0-1 of the extra byte form a 2-bit value for param 12; bit 3 goes to param 38.
      CanbusFactory.sendParam(12, extraFlags >> 0 & 0x3);
      CanbusFactory.sendParam(38, extraFlags >> 3 & 0x1);
      // Byte 9 at zero gives 0; otherwise the value is byte*10+600, so 5 gives 650 and 255 gives
      // 3150.
      int diffV = data[(offset + 9)] & 0xFF;
      int speed = 0;
      if (diffV == 0) {
        speed = 0;
      } else {
        speed = diffV * 10 + 600;
      }
      DisplayController.setSpeedValue(speed);
      break;
    }
  }
}
