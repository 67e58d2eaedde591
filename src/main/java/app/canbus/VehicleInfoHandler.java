/*
 * Decodes CAN frames of a third protocol into a version label, steering-wheel keys, two blocks of
 * raw values, a steering value and packed status bits, and sends commands through
 * ToolkitDev.writeMcu. parseFrame switches on the frame type in data[start] and reads the payload
 * from start + 2 onward, writing most results into numbered slots through CanbusFactory. onInit
 * sends one startup message and hooks CanbusState.repeatStartTask to the ACC-on event; onRelease
 * removes that hook and cancels CanbusState.repeatTask. BusSender and CanbusState here come from
 * app.canbus2.
 */
package app.canbus;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.EventMain;
import module.main.HandlerMain;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class VehicleInfoHandler extends BaseModule {
  public int lastCode = 0;
  /**
   * Starts at 255, the "nothing held" marker, so a release that comes before any press sends no
   * key.
   */
  public int selectedIndex = 255;
  /**
   * {bus code, key} pairs scanned in order, so the first match wins, and several codes share a key
   * (129 and 20 both give 7). Because lastCode is masked to 0..255, codes of 128 and up such as
   * 145 can match. Code 32 maps to -1, which is passed on unchanged.
   */
  public int[][] codeTable = {{2, 5}, {3, 3}, {4, 4}, {7, 29}, {8, 6}, {16, 2}, {17, 2}, {18, 68}, {19, 67}, {20, 7}, {21, 8}, {22, 12}, {23, 4}, {24, 3}, {31, 13}, {129, 7}, {130, 8}, {80, 18}, {32, -1}, {33, 5}, {35, 18}, {48, 18}, {25, 7}, {26, 8}, {34, 11}, {145, 40}, {146, 41}, {147, 42}, {148, 43}, {149, 44}, {150, 45}, {151, 3}, {152, 4}, {153, 21}, {154, 14}, {155, 5}, {156, 3}, {157, 4}, {158, 55}, {159, 1}, {160, 2}, {161, 54}, {162, 29}, {163, 6}, {164, 12}, {165, 62}, {166, 5}, {176, 18}, {177, 26}, {178, 6}, {179, 1}, {180, 1}, {181, 24}, {182, 54}, {183, 55}, {184, 5}, {185, 34}, {186, 35}, {187, 32}, {188, 33}, {189, 29}, {190, 31}, {191, 30}};
  

  @Override
  public void onInit()
  {
    this.settings.packageNames = new String[] { "com.valdetra.canbus" };
    // Door, air, radar and tire displays are off; only track display is on.
    this.settings.showDoor = 0;
    this.settings.showAir = 0;
    this.settings.showRadar = 0;
    this.settings.tireMode = 0;
    this.settings.showTrack = 1;
    this.settings.cameraMode = 0;
    // Paired with removeNotify in onRelease.
    EventMain.NE_ACC_ON.addNotify(CanbusState.repeatStartTask, 1);
    // Sent once during init, before any frame has been parsed.
    ToolkitDev.writeMcu(227, 202, 1, 1);
  }


  @Override
  public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
    // cmd 0 needs two ints, cmd 1 needs four and cmd 2 needs two; other values send nothing.
    switch (cmd) {
      case 0: 
        ToolkitDev.writeMcu(227, 128, 2, ints[0], ints[1]);
        break;
      case 1: 
        ToolkitDev.writeMcu(227, 144, 4, ints[0], ints[1], ints[2], ints[3]);
        break;
      case 2: 
        ToolkitDev.writeMcu(227, 135, 2, ints[0], ints[1]);
    }
  }


  @Override
  public ModuleObject get(int state, int[] ints, float[] floats, String[] strings)
  {
    // No state queries are answered here; every call returns null.
    return null;
  }


  @Override
  public void parseFrame(byte[] data, int start, int frameLen)
  {
    // Frame types without a case are ignored, and byte start + 1 is never read.
    switch (data[start]) {
      case 113: 
        // Date fields are BCD encoded.
        int year = (data[(start + 4)] >> 4 & 0xF) * 10 + (data[(start + 4)] & 0xF);
        // Each nibble is one decimal digit, so byte 0x12 gives 1 * 10 + 2 = 12. Month and day are
        // not zero-padded, so month 3 prints as 3.
        int month = (data[(start + 5)] >> 4 & 0xF) * 10 + (data[(start + 5)] & 0xF);
        int day = (data[(start + 6)] >> 4 & 0xF) * 10 + (data[(start + 6)] & 0xF);
        // The label is a fixed prefix with "20", then the two-digit year, month and day, then
        // bytes start + 8..start + 10 printed as signed decimals with no separator; for example,
        // 1, 0, 2 gives V102.
        CanbusFactory.setDisplayName("Toyota_Proace_20" + year + "_" + month + "_" + day + " V" + data[(start + 8)] + data[(start + 9)] + data[(start + 10)]);
        break;
      // Key frame: byte start + 2 is the code and start + 3 the action. Action 1 sends the matched
      // key with 0, action 0 sends the remembered row's key with 1 and resets selectedIndex to
      // 255, and other actions send nothing.
      case 32: int code = data[(start + 2)];
        int action = data[(start + 3)];
        this.lastCode = (code & 0xFF);
        int index = 0;
        // Look up the reported button code in the key table.
        while (index < this.codeTable.length) {
          if (this.lastCode == this.codeTable[index][0]) {
            if (this.lastCode != 0) {
              this.selectedIndex = index;
            }
            break;
          }
          index++;
        }
        
        if ((action & 0xFF) == 1) {
          if (index < this.codeTable.length) {
            BusSender.sendKey(this.codeTable[index][1], 0);
          }
        } else if ((action & 0xFF) == 0) {
          if ((this.selectedIndex < this.codeTable.length) && (this.selectedIndex != 255)) {
            BusSender.sendKey(this.codeTable[this.selectedIndex][1], 1);
          }
          this.selectedIndex = 255;
        }
        break;
      case 74: 
        // Twenty-one unsigned bytes, start + 2 through start + 22, go to slots 31..51, so the
        // frame must reach start + 22.
        CanbusFactory.setSlotValue(31, data[(start + 2)] & 0xFF);
        CanbusFactory.setSlotValue(32, data[(start + 3)] & 0xFF);
        CanbusFactory.setSlotValue(33, data[(start + 4)] & 0xFF);
        CanbusFactory.setSlotValue(34, data[(start + 5)] & 0xFF);
        CanbusFactory.setSlotValue(35, data[(start + 6)] & 0xFF);
        CanbusFactory.setSlotValue(36, data[(start + 7)] & 0xFF);
        CanbusFactory.setSlotValue(37, data[(start + 8)] & 0xFF);
        CanbusFactory.setSlotValue(38, data[(start + 9)] & 0xFF);
        CanbusFactory.setSlotValue(39, data[(start + 10)] & 0xFF);
        CanbusFactory.setSlotValue(40, data[(start + 11)] & 0xFF);
        CanbusFactory.setSlotValue(41, data[(start + 12)] & 0xFF);
        CanbusFactory.setSlotValue(42, data[(start + 13)] & 0xFF);
        CanbusFactory.setSlotValue(43, data[(start + 14)] & 0xFF);
        CanbusFactory.setSlotValue(44, data[(start + 15)] & 0xFF);
        CanbusFactory.setSlotValue(45, data[(start + 16)] & 0xFF);
        CanbusFactory.setSlotValue(46, data[(start + 17)] & 0xFF);
        CanbusFactory.setSlotValue(47, data[(start + 18)] & 0xFF);
        CanbusFactory.setSlotValue(48, data[(start + 19)] & 0xFF);
        CanbusFactory.setSlotValue(49, data[(start + 20)] & 0xFF);
        CanbusFactory.setSlotValue(50, data[(start + 21)] & 0xFF);
        CanbusFactory.setSlotValue(51, data[(start + 22)] & 0xFF);
        break;
      case 54: 
        // Bit 7 is the direction, the low 7 bits the magnitude.
        int angle = (data[(start + 2)] & 0xFF) & 0x7F;
        angle = (data[(start + 2)] & 0xFF) >> 7 != 0 ? 1000 - angle * 10 : 1000 + angle * 10;
        
        HandlerMain.tempOut(angle);
        break;
      case 55: 
        // Twenty-one unsigned bytes, start + 2 through start + 22, go to slots 10..30.
        CanbusFactory.setSlotValue(10, data[(start + 2)] & 0xFF);
        CanbusFactory.setSlotValue(11, data[(start + 3)] & 0xFF);
        CanbusFactory.setSlotValue(12, data[(start + 4)] & 0xFF);
        CanbusFactory.setSlotValue(13, data[(start + 5)] & 0xFF);
        CanbusFactory.setSlotValue(14, data[(start + 6)] & 0xFF);
        CanbusFactory.setSlotValue(15, data[(start + 7)] & 0xFF);
        CanbusFactory.setSlotValue(16, data[(start + 8)] & 0xFF);
        CanbusFactory.setSlotValue(17, data[(start + 9)] & 0xFF);
        CanbusFactory.setSlotValue(18, data[(start + 10)] & 0xFF);
        CanbusFactory.setSlotValue(19, data[(start + 11)] & 0xFF);
        CanbusFactory.setSlotValue(20, data[(start + 12)] & 0xFF);
        CanbusFactory.setSlotValue(21, data[(start + 13)] & 0xFF);
        CanbusFactory.setSlotValue(22, data[(start + 14)] & 0xFF);
        CanbusFactory.setSlotValue(23, data[(start + 15)] & 0xFF);
        CanbusFactory.setSlotValue(24, data[(start + 16)] & 0xFF);
        CanbusFactory.setSlotValue(25, data[(start + 17)] & 0xFF);
        CanbusFactory.setSlotValue(26, data[(start + 18)] & 0xFF);
        CanbusFactory.setSlotValue(27, data[(start + 19)] & 0xFF);
        CanbusFactory.setSlotValue(28, data[(start + 20)] & 0xFF);
        CanbusFactory.setSlotValue(29, data[(start + 21)] & 0xFF);
        CanbusFactory.setSlotValue(30, data[(start + 22)] & 0xFF);
        
        break;
      case 56: 
        // Byte start + 3: bit 7 goes to slot 1, bit 3 to slot 58, bit 2 to slot 2 and bit 1 to
        // slot 3. Byte start + 4 is not read.
        int[] byte3Value = new int[1];
            byte3Value[0] = (data[(start + 3)] >> 7 & 0x1);
            CanbusFactory.setSlotValues(1, byte3Value);
            CanbusFactory.setSlotValue(58, data[(start + 3)] >> 3 & 0x1);
            CanbusFactory.setSlotValue(2, data[(start + 3)] >> 2 & 0x1);
            CanbusFactory.setSlotValue(3, data[(start + 3)] >> 1 & 0x1);
            int[] byte5Value = new int[1];
            // Two-bit fields of byte start + 5 (values 0..3): bits 7-6 go to slot 4 and bits 5-4
            // to slot 5. The & 0x3 mask drops the sign extension of the signed byte.
            byte5Value[0] = (data[(start + 5)] >> 6 & 0x3);
            CanbusFactory.setSlotValues(4, byte5Value);
            CanbusFactory.setSlotValue(5, data[(start + 5)] >> 4 & 0x3);


            int[] byte6Value = new int[1];
            // Byte start + 6: bit 6 goes to slot 57 and the low nibble (0..15) to slot 8.
            byte6Value[0] = (data[(start + 6)] >> 6 & 0x1);
            CanbusFactory.setSlotValues(57, byte6Value);
            CanbusFactory.setSlotValue(8, data[(start + 6)] >> 0 & 0xf);
            int[] byte7Value = new int[1];
            // Byte start + 7: bits 7-6 go to slot 6, and bit 3 goes to slot 7.
            byte7Value[0] = (data[(start + 7)] >> 6 & 0x3);


            CanbusFactory.setSlotValues(6, byte7Value);
            CanbusFactory.setSlotValue(7, data[(start + 7)] >> 3 & 0x1);

            int[] byte8Value = new int[1];
            // Byte start + 8: bit 7 goes to slot 52, bits 6-5 to slot 53, and bits 4, 3 and 2 to
            // slots 54, 55 and 56.
            byte8Value[0] = (data[(start + 8)] >> 7 & 0x1);
            CanbusFactory.setSlotValues(52, byte8Value);
            CanbusFactory.setSlotValue(53, data[(start + 8)] >> 5 & 0x3);


            CanbusFactory.setSlotValue(54, data[(start + 8)] >> 4 & 0x1);
            CanbusFactory.setSlotValue(55, data[(start + 8)] >> 3 & 0x1);
            CanbusFactory.setSlotValue(56, data[(start + 8)] >> 2 & 0x1);

        break;
    }
  }


  @Override
  public void onRelease()
  {
    // Undoes the ACC-on hook added in onInit, and also removes CanbusState.repeatTask from
    // BusSender.
    EventMain.NE_ACC_ON.removeNotify(CanbusState.repeatStartTask);
    BusSender.removeTask(CanbusState.repeatTask);
  }


  @Override
  public void register(IModuleCallback callback, int startSlot, int alwaysNotify)
  {
    // Valid slots are 0..58, which covers the highest slot written (58); other requests are
    // dropped silently.
    if ((startSlot < 0) || (startSlot >= 59)) {
      return;
    }
    // Sends only the requested slot's current value through ModuleCallbackList.update;
    // alwaysNotify is not read.
    ModuleCallbackList.update(callback, startSlot, CanBusState.slotValues[startSlot]);
  }
}
