/*
 * Decodes CAN frames of a second vehicle protocol into climate bits and temperatures,
 * steering-wheel keys, indexed setting values, steering, doors, four raw values and a display
 * name, and sends commands through CommandSender. parseFrame switches on the frame type in
 * data[start] and reads the payload from start + 2 onward, writing most results into numbered
 * slots through CanbusFactory. onInit registers the module callback and queues timeSyncTask, and
 * onRelease removes both. lastCode and selectedIndex carry a held key from its press frame to its
 * release frame.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import app.bus.BusBuffer;
import app.bus.CanResult;
import app.context.EventBus;
import app.core.BusSender;
import app.core.CanbusState;
import app.messaging.CommandSender;
import app.registry.ProtocolBusRegistry;

public class StatusFrameHandler extends BaseModule {
  public int lastCode = 0;
  /**
   * Row of codeTable for the key being held, or 255 after a release. It starts at 0, so a release
   * that comes before any press sends codeTable[0]'s key.
   */
  public int selectedIndex;
  /**
   * {bus code, key} pairs scanned in order; for example, code 3 gives key 18 and code 4 gives key
   * 26. Codes outside 1..5 match no row.
   */
  public int[][] codeTable = {{1, 7}, {2, 8}, {3, 18}, {4, 26}, {5, 12}};
  
  // Sends the current local date and time to the CAN box.
  public Runnable timeSyncTask = new Runnable() {
    @Override
    public void run() {
      Time local = new Time(Time.getCurrentTimezone());
      local.setToNow();
      // Eight bytes are sent: minute, hour, day, month (1-based), two-digit year, then three
      // zeros. There is no seconds or weekday field, and the order starts with the minute.
      CommandSender.send(227, -125, 8, (byte)local.minute, (byte)local.hour, (byte)local.monthDay, (byte)(local.month + 1), (byte)(local.year - 2000), 0, 0, 0);
    }
  };
  

  @Override
  public void onInit() {
    this.settings.packageNames = new String[] { "com.valdetra.canbus" };
    this.settings.showDoor = 1;
    this.settings.showAir = 1;
    // Track display is off here, and no radar flags are set.
    this.settings.showTrack = 0;
    this.settings.cameraMode = 0;
    EventBus.callbacks.register(CanbusState.moduleCallback, 1);
    CanbusFactory.addToQueueJ(this.timeSyncTask);
  }


  @Override
  public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
    // cmd 0 forwards two ints and cmd 1 forwards one, so ints must hold that many elements; other
    // cmd values send nothing.
    switch (cmd) {
      case 0: 
        CommandSender.send(227, -126, 2, ints[0], ints[1]);
        break;
      case 1: 
        CommandSender.send(227, -112, 1, ints[0]);
    }
  }



  @Override
  public CanResult queryState(int state, int[] ints, float[] floats, String[] strings) {
    // No state queries are answered here; every call returns null.
    return null;
  }



  @Override
  public void parseFrame(byte[] data, int start, int frameLen) {
    // Frame types without a case are ignored, and byte start + 1 is never read.
    switch (data[start]) {
      case 16: 
        int[] byte3Value = new int[1];
        // Byte start + 3, high bit first: bit 7 goes to slot 12, bit 6 to slots 65 and 18, bit 5
        // to 16, bit 4 to 20, bit 3 to 19, bit 2 to 13 and bit 0 to 11.
        byte3Value[0] = (data[(start + 3)] >> 7 & 0x1);
        CanbusFactory.setSlotValues(12, byte3Value);
        CanbusFactory.setSlotValue(65, data[(start + 3)] >> 6 & 0x1);
        CanbusFactory.setSlotValue(16, data[(start + 3)] >> 5 & 0x1);
        CanbusFactory.setSlotValue(20, data[(start + 3)] >> 4 & 0x1);
        CanbusFactory.setSlotValue(19, data[(start + 3)] >> 3 & 0x1);
        CanbusFactory.setSlotValue(18, data[(start + 3)] >> 6 & 0x1);
        CanbusFactory.setSlotValue(13, data[(start + 3)] >> 2 & 0x1);
        CanbusFactory.setSlotValue(11, data[(start + 3)] >> 0 & 0x1);
        
        int[] byte4Value = new int[1];
        // Byte start + 4: bit 7 goes to slot 15, bit 6 to slot 14, and the low nibble (0..15) to
        // slot 21.
        byte4Value[0] = (data[(start + 4)] >> 7 & 0x1);
        CanbusFactory.setSlotValues(15, byte4Value);
        CanbusFactory.setSlotValue(14, data[(start + 4)] >> 6 & 0x1);
        CanbusFactory.setSlotValue(21, data[(start + 4)] >> 0 & 0xF);
        
        // Temperatures: 0 and 30 are special values, 1..21 are levels, anything else is invalid.
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
          // When the property is set, left comes from start + 6 and right from start + 5. For
          // example, 0 stores -2, 30 stores -3, 25 stores -1 because it falls outside 1..21, and
          // 18 stores 18.
          int leftTemp = data[(start + 6)] & 0xFF;
          int rightTemp = data[(start + 5)] & 0xFF;
          
          if (leftTemp == 0) {
            CanbusFactory.setSlotValue(27, -2);
          } else if (leftTemp == 30) {
            CanbusFactory.setSlotValue(27, -3);
          } else if ((leftTemp < 1) || (leftTemp > 21)) {
            CanbusFactory.setSlotValue(27, -1);
          } else {
            CanbusFactory.setSlotValue(27, leftTemp);
          }
          if (rightTemp == 0) {
            CanbusFactory.setSlotValue(28, -2);
          } else if (rightTemp == 30) {
            CanbusFactory.setSlotValue(28, -3);
          } else if ((rightTemp < 1) || (rightTemp > 21)) {
            CanbusFactory.setSlotValue(28, -1);
          } else {
            CanbusFactory.setSlotValue(28, rightTemp);
          }
        } else {
          // In the default order, left comes from start + 5 and right from start + 6.
          int leftTemp = data[(start + 5)] & 0xFF;
          int rightTemp = data[(start + 6)] & 0xFF;
          
          if (leftTemp == 0) {
            CanbusFactory.setSlotValue(27, -2);
          } else if (leftTemp == 30) {
            CanbusFactory.setSlotValue(27, -3);
          } else if ((leftTemp < 1) || (leftTemp > 21)) {
            CanbusFactory.setSlotValue(27, -1);
          } else {
            CanbusFactory.setSlotValue(27, leftTemp);
          }
          if (rightTemp == 0) {
            CanbusFactory.setSlotValue(28, -2);
          } else if (rightTemp == 30) {
            CanbusFactory.setSlotValue(28, -3);
          } else if ((rightTemp < 1) || (rightTemp > 21)) {
            CanbusFactory.setSlotValue(28, -1);
          } else {
            CanbusFactory.setSlotValue(28, rightTemp);
          }
        }
        break;
      // Key frame with the same press and release handling as type 32 in ClimateFrameHandler2:
      // action 1 sends the matched key with 0, and action 0 sends the remembered row's key with 1
      // and then resets selectedIndex to 255.
      case 18: int code = data[(start + 2)];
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
      case 82: 
        // Selector n in 1..11 at byte start + 2 writes slot 101 + n with the unsigned value at
        // start + 3; for example, selector 4 writes slot 105. Other selectors are ignored.
        switch (data[(start + 2)] & 0xFF) {
          case 1:  CanbusFactory.setSlotValue(102, data[(start + 3)] & 0xFF); break;
          case 2:  CanbusFactory.setSlotValue(103, data[(start + 3)] & 0xFF); break;
          case 3:  CanbusFactory.setSlotValue(104, data[(start + 3)] & 0xFF); break;
          case 4:  CanbusFactory.setSlotValue(105, data[(start + 3)] & 0xFF); break;
          case 5:  CanbusFactory.setSlotValue(106, data[(start + 3)] & 0xFF); break;
          case 6:  CanbusFactory.setSlotValue(107, data[(start + 3)] & 0xFF); break;
          case 7:  CanbusFactory.setSlotValue(108, data[(start + 3)] & 0xFF); break;
          case 8:  CanbusFactory.setSlotValue(109, data[(start + 3)] & 0xFF); break;
          case 9:  CanbusFactory.setSlotValue(110, data[(start + 3)] & 0xFF); break;
          case 10:  CanbusFactory.setSlotValue(111, data[(start + 3)] & 0xFF); break;
          case 11:  CanbusFactory.setSlotValue(112, data[(start + 3)] & 0xFF);
        } 
        break;
      case 38: 
        // The bytes are passed high-position first (start + 3, then start + 2) along with 32768,
        // false and 10740 unchanged; CanbusFactory does the angle arithmetic.
        CanbusFactory.sendSteerAngleDelta(data[(start + 3)], data[(start + 2)], 32768, false, 10740);
        break;
      case 36: 
        // Masked to 0..255. reverseFlag swaps bits 6 and 7 between slots 1 and 2, and bit 2 goes
        // to slot 0.
        int doorBits = data[(start + 2)] & 0xFF;
        if (CanBusState.reverseFlag == 0) {
          CanbusFactory.setSlotValue(1, doorBits >> 6 & 0x1);
          CanbusFactory.setSlotValue(2, doorBits >> 7 & 0x1);
        } else {
          CanbusFactory.setSlotValue(1, doorBits >> 7 & 0x1);
          CanbusFactory.setSlotValue(2, doorBits >> 6 & 0x1);
        }
        CanbusFactory.setSlotValue(3, doorBits >> 4 & 0x1);
        CanbusFactory.setSlotValue(4, doorBits >> 5 & 0x1);
        CanbusFactory.setSlotValue(5, doorBits >> 3 & 0x1);
        CanbusFactory.setSlotValue(0, doorBits >> 2 & 0x1);
        break;
      case 37: 
        // Four unsigned bytes, start + 2 through start + 5, go to slots 98..101.
        CanbusFactory.setSlotValue(98, data[(start + 2)] & 0xFF);
        CanbusFactory.setSlotValue(99, data[(start + 3)] & 0xFF);
        CanbusFactory.setSlotValue(100, data[(start + 4)] & 0xFF);
        CanbusFactory.setSlotValue(101, data[(start + 5)] & 0xFF);
        break;
      case 48: 
        // frameLen counts from start, so frameLen - 2 takes every byte after the type and the
        // unread byte. The String constructor decodes them with the platform default charset.
        CanbusFactory.setDisplayName(new String(data, start + 2, frameLen - 2));
      }
  }
  
  
  @Override
  public void onRelease()
  {
    // Undoes onInit's registration and queueing, and also removes CanbusState.pendingTask.
    EventBus.callbacks.unregister(CanbusState.moduleCallback);
    BusSender.removeTask(CanbusState.pendingTask);
    CanbusFactory.removeFromQueueJ(this.timeSyncTask);
  }


  @Override
  public void registerCallbackWithMask(BusBuffer buffer, int startSlot, int alwaysNotify)
  {
    // Valid slots are 0..112, which covers the highest slot written (112); other requests are
    // dropped silently.
    if ((startSlot < 0) || (startSlot >= 113)) {
      return;
    }
    // Pushes only the requested slot's current value; alwaysNotify is not read.
    ProtocolBusRegistry.notifyCallback(buffer, startSlot, CanBusState.slotValues[startSlot]);
  }
}
