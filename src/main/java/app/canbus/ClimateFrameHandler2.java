/*
 * Decodes incoming CAN frames for one vehicle protocol into radar, steering-wheel key, climate,
 * door, parking and steering updates, and sends outgoing commands through CommandSender.
 * parseFrame switches on the frame type in data[start] and reads the payload from start + 2
 * onward, writing most results into numbered slots through CanbusFactory.setSlotValue. onInit
 * registers the module callback and queues timeSyncTask, and onRelease undoes both, so the two
 * calls must be paired. lastCode and selectedIndex keep their values between frames, so a release
 * frame can finish the key that an earlier press frame started.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import app.bus.BusBuffer;
import app.bus.CanResult;
import app.context.EventBus;
import app.context.SoundControl;
import app.context.SourceState;
import app.core.BusSender;
import app.core.CanbusState;
import app.messaging.CommandSender;
import app.registry.ProtocolBusRegistry;

public class ClimateFrameHandler2 extends BaseModule {
  /**
   * Unsigned button code from the most recent key frame (type 32); it stays 0 until such a frame
   * arrives.
   */
  public int lastCode = 0;
  /**
   * Row of codeTable for the key being held; it is set on a press whose code is found and nonzero,
   * and reset to 255 after a release. It has no initializer and so starts at 0, which means a
   * release that comes before any press sends codeTable[0]'s key.
   */
  public int selectedIndex;
  /**
   * Pairs of {button code from the bus, key value passed to BusSender.sendKey}. The lookup scans
   * column 0 in order, so the first match wins; for example, code 5 maps to key 12.
   */
  public int[][] codeTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 12}, {6, 13}, {7, 2}, {8, 18}};
  
  // Sends the current local date, time and weekday to the CAN box.
  public Runnable timeSyncTask = new Runnable() {
    @Override
    public void run() {
      // Built from the default time zone, so the fields read below are local wall-clock values.
      Time local = new Time(Time.getCurrentTimezone());
      local.setToNow();
      // Time.month is 0-based, so it is shifted to 1..12, and the year is sent as its offset from
      // 2000 (2000 + n becomes n). The weekday 0..6 is ORed with 0xC0 to set its top two bits, so
      // day 3 is sent as 0xC3.
      CommandSender.send(227, 118, 7, (byte)(local.year - 2000), (byte)(local.month + 1), (byte)local.monthDay, (byte)local.hour, (byte)local.minute, (byte)local.second, (byte)(local.weekDay | 0xC0));
    }
  };
  

  @Override
  public void onInit()
  {
    // Paired with the unregister call in onRelease.
    EventBus.callbacks.register(CanbusState.moduleCallback, 1);
    // onRelease removes the task again using this same Runnable instance, which is why
    // timeSyncTask is held in a field.
    CanbusFactory.addToQueueJ(this.timeSyncTask);
    // Settings tell the shared UI what this protocol supports: door, air, track and radar displays
    // are on, and the radar and camera modes are 0.
    this.settings.packageNames = new String[] { "com.valdetra.canbus" };
    this.settings.showDoor = 1;
    this.settings.showAir = 1;
    this.settings.showTrack = 1;
    this.settings.showRadar = 1;
    this.settings.radarMode = 0;
    this.settings.cameraMode = 0;
  }

  @Override
  public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
    // cmd selects the outgoing message, and both cases forward ints[0] and ints[1] unchanged, so
    // ints must hold at least two elements. Any other cmd value sends nothing.
    switch (cmd) {
      case 0: 
        CommandSender.send(227, 224, 2, ints[0], ints[1]);
        break;
      case 1: 
        CommandSender.send(227, 117, 2, ints[0], ints[1]);
    }
  }

  @Override
  public CanResult queryState(int state, int[] ints, float[] floats, String[] strings) {
    // No state queries are answered here; every call returns null, so callers must handle a null
    // result.
    return null;
  }

  @Override
  public void parseFrame(byte[] data, int start, int frameLen) {
    // data[start] is the frame type, byte start + 1 is never read, and the payload begins at start
    // + 2; types without a case are ignored. In type 29 the four rear sensor bytes are read as
    // unsigned values 0..255.
    switch (data[start]) { case 29: int rearLeft = data[(start + 2)] & 0xFF;
      int rearLeftMid = data[(start + 3)] & 0xFF;
      int rearRightMid = data[(start + 4)] & 0xFF;
      int rearRight = data[(start + 5)] & 0xFF;
      
      // Show the radar view when any rear sensor value changes.
      if ((rearLeft == 0) && (rearLeftMid == 0) && (rearRightMid == 0) && (rearRight == 0)) {
        // When all four sensors are 0, the radar is hidden whatever the previous values were.
        SoundControl.setRadarVisible(0);
      } else if (((CanbusState.lastRearLeft != rearLeft) || (CanbusState.lastRearLeftMid != rearLeftMid) || (CanbusState.lastRearRightMid != rearRightMid) || (CanbusState.lastRearRight != rearRight)) && 
        (SourceState.backCarState == 0)) {
        // The radar is shown only when at least one value differs from the last frame and
        // backCarState is 0. In that case radarCountdown is set to 4 before radarTimeoutTask is
        // posted. Unchanged nonzero values leave the visibility as it was.
        SoundControl.setRadarVisible(1);
        CanbusState.radarCountdown = 4;
        BusSender.postTask(CanbusState.radarTimeoutTask);
      }
      
      // These values are stored after the comparison above, so the next frame is compared against
      // this one; storing them first would make every frame look unchanged.
      CanbusState.lastRearLeft = rearLeft;
      CanbusState.lastRearLeftMid = rearLeftMid;
      CanbusState.lastRearRightMid = rearRightMid;
      CanbusState.lastRearRight = rearRight;
      // The raw bytes are read again and converted by CanbusState.toRadarLevel before they go to
      // SoundControl.
      SoundControl.setRearLeftRadar(CanbusState.toRadarLevel(data[(start + 2)] & 0xFF));
      SoundControl.setRearLeftMidRadar(CanbusState.toRadarLevel(data[(start + 3)] & 0xFF));
      SoundControl.setRearRightMidRadar(CanbusState.toRadarLevel(data[(start + 4)] & 0xFF));
      SoundControl.setRearRightRadar(CanbusState.toRadarLevel(data[(start + 5)] & 0xFF)); break;
    case 30: 
      // Front sensors are only forwarded; unlike type 29, there is no change tracking and no
      // visibility change.
      SoundControl.setFrontLeftRadar(CanbusState.toRadarLevel(data[(start + 2)] & 0xFF));
      SoundControl.setFrontLeftMidRadar(CanbusState.toRadarLevel(data[(start + 3)] & 0xFF));
      SoundControl.setFrontRightMidRadar(CanbusState.toRadarLevel(data[(start + 4)] & 0xFF));
      SoundControl.setFrontRightRadar(CanbusState.toRadarLevel(data[(start + 5)] & 0xFF)); break;
    // Key frame: byte start + 2 is the button code and start + 3 is the action, where 1 means
    // press and 0 means release. Other action values only update lastCode and selectedIndex.
    case 32: int code = data[(start + 2)];
      int action = data[(start + 3)];
      this.lastCode = (code & 0xFF);
      int index = 0;
      // Look up the reported button code in the key table.
      while (index < this.codeTable.length) {
        // If no row matches, index ends equal to codeTable.length. For example, code 9 leaves
        // index at 8, so a press sends nothing.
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
          // A press sends the matched key with 0 as the second argument; the row was already
          // remembered in selectedIndex for the release.
          BusSender.sendKey(this.codeTable[index][1], 0);
        }
      } else if ((action & 0xFF) == 0) {
        // A release sends the remembered row's key with 1 as the second argument, then sets
        // selectedIndex to 255 as the "nothing held" marker, so a second release sends nothing.
        if ((this.selectedIndex < this.codeTable.length) && (this.selectedIndex != 255)) {
          BusSender.sendKey(this.codeTable[this.selectedIndex][1], 1);
        }
        this.selectedIndex = 255;
      }
      break;
    case 39: 
      // Thirteen unsigned bytes, start + 2 through start + 14, go to slot 98 and then to slots
      // 114..125, so the frame must reach start + 14.
      CanbusFactory.setSlotValue(98, data[(start + 2)] & 0xFF);
      CanbusFactory.setSlotValue(114, data[(start + 3)] & 0xFF);
      CanbusFactory.setSlotValue(115, data[(start + 4)] & 0xFF);
      CanbusFactory.setSlotValue(116, data[(start + 5)] & 0xFF);
      CanbusFactory.setSlotValue(117, data[(start + 6)] & 0xFF);
      CanbusFactory.setSlotValue(118, data[(start + 7)] & 0xFF);
      CanbusFactory.setSlotValue(119, data[(start + 8)] & 0xFF);
      CanbusFactory.setSlotValue(120, data[(start + 9)] & 0xFF);
      CanbusFactory.setSlotValue(121, data[(start + 10)] & 0xFF);
      CanbusFactory.setSlotValue(122, data[(start + 11)] & 0xFF);
      CanbusFactory.setSlotValue(123, data[(start + 12)] & 0xFF);
      CanbusFactory.setSlotValue(124, data[(start + 13)] & 0xFF);
      CanbusFactory.setSlotValue(125, data[(start + 14)] & 0xFF);
      break;
    case 40: 
      // Byte start + 2 is read bit by bit, high bit first, into slots 10, 11, 12, 53, 13, 14, 15
      // and 16. Shifting the signed byte works because & 0x1 keeps only the wanted bit after sign
      // extension.
      int[] byte2Value = new int[1];
      byte2Value[0] = (data[(start + 2)] >> 7 & 0x1);
      CanbusFactory.setSlotValues(10, byte2Value);
      CanbusFactory.setSlotValue(11, data[(start + 2)] >> 6 & 0x1);
      CanbusFactory.setSlotValue(12, data[(start + 2)] >> 5 & 0x1);
      CanbusFactory.setSlotValue(53, data[(start + 2)] >> 4 & 0x1);
      CanbusFactory.setSlotValue(13, data[(start + 2)] >> 3 & 0x1);
      CanbusFactory.setSlotValue(14, data[(start + 2)] >> 2 & 0x1);
      CanbusFactory.setSlotValue(15, data[(start + 2)] >> 1 & 0x1);
      CanbusFactory.setSlotValue(16, data[(start + 2)] >> 0 & 0x1);
      int[] byte3Value = new int[1];
      byte3Value[0] = (data[(start + 3)] >> 7 & 0x1);
      CanbusFactory.setSlotValues(18, byte3Value);
      CanbusFactory.setSlotValue(19, data[(start + 3)] >> 6 & 0x1);
      CanbusFactory.setSlotValue(20, data[(start + 3)] >> 5 & 0x1);
      // The low four bits of byte start + 3 (0..15) go to slot 21; bit 4 of that byte is not read.
      CanbusFactory.setSlotValue(21, 0xF & data[(start + 3)] >> 0);
      // Temperatures: 0 and 31 are special values, anything else is passed on.
      if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
        // When the property is set, left and right are swapped: left comes from start + 5 and
        // right from start + 4. For example, raw 0 stores -2, raw 31 stores -3 and raw 20 stores
        // 20.
        int leftTemp = data[(start + 5)] & 0xFF;
        int rightTemp = data[(start + 4)] & 0xFF;
        
        if (leftTemp == 0) {
          CanbusFactory.setSlotValue(27, -2);
        } else if (leftTemp == 31) {
          CanbusFactory.setSlotValue(27, -3);
        } else {
          CanbusFactory.setSlotValue(27, leftTemp);
        }
        if (rightTemp == 0) {
          CanbusFactory.setSlotValue(28, -2);
        } else if (rightTemp == 31) {
          CanbusFactory.setSlotValue(28, -3);
        } else {
          CanbusFactory.setSlotValue(28, rightTemp);
        }
      } else {
        // In the default order, left comes from start + 4 and right from start + 5; byte start + 6
        // is not read.
        int leftTemp = data[(start + 4)] & 0xFF;
        int rightTemp = data[(start + 5)] & 0xFF;
        
        if (leftTemp == 0) {
          CanbusFactory.setSlotValue(27, -2);
        } else if (leftTemp == 31) {
          CanbusFactory.setSlotValue(27, -3);
        } else {
          CanbusFactory.setSlotValue(27, leftTemp);
        }
        if (rightTemp == 0) {
          CanbusFactory.setSlotValue(28, -2);
        } else if (rightTemp == 31) {
          CanbusFactory.setSlotValue(28, -3);
        } else {
          CanbusFactory.setSlotValue(28, rightTemp);
        }
      }
      // A value of 0 or 255 sets the steer angle to 0. Any other value maps linearly, so 1 gives
      // 605 and 254 gives 600 + 1270 = 1870.
      int trackValue = data[(start + 7)] & 0xFF;
      if ((trackValue != 255) && (trackValue != 0))
        SoundControl.setSteerAngle(600 + trackValue * 5);
      else
        SoundControl.setSteerAngle(0);
      break;
    case 36: 
      // doorBits is not masked, so it is sign-extended, but only bits 3..7 are read and each of
      // them is masked with 0x1.
      int doorBits = data[(start + 2)];
      // reverseFlag swaps which of bits 6 and 7 feeds slot 1 and which feeds slot 2.
      if (CanBusState.reverseFlag == 0) {
        CanbusFactory.setSlotValue(1, doorBits >> 6 & 0x1);
        CanbusFactory.setSlotValue(2, doorBits >> 7 & 0x1);
      } else {
        CanbusFactory.setSlotValue(1, doorBits >> 7 & 0x1);
        CanbusFactory.setSlotValue(2, doorBits >> 6 & 0x1);
      }
      CanbusFactory.setSlotValue(4, doorBits >> 5 & 0x1);
      CanbusFactory.setSlotValue(3, doorBits >> 4 & 0x1);
      CanbusFactory.setSlotValue(5, doorBits >> 3 & 0x1);
      break;
    // Only sub-type 1 is handled. Bits 3 and 4 of byte start + 3 go to updateParkingState, and the
    // whole unsigned byte is dispatched together with 11 under id 1049.
    case 125: if ((data[(start + 2)] & 0xFF) == 1) {
        CanbusState.updateParkingState(data[(start + 3)] >> 3 & 0x1, data[(start + 3)] >> 4 & 0x1, 0);
        ProtocolBusRegistry.dispatch(CanBusState.widgetSlots, 1049, new int[] { 11, data[(start + 3)] & 0xFF }, null, null);
      }
      break;
    case 41: 
      // Bytes start + 2 and start + 3 are passed on raw along with false and 7800; CanbusFactory
      // turns them into an angle.
      CanbusFactory.sendSteerAngleSigned16(data[(start + 2)], data[(start + 3)], false, 7800);
      break; }
  }
  

  @Override
  public void onRelease()
  {
    // Undoes the registration and queueing done in onInit, and also removes
    // CanbusState.pendingTask from BusSender.
    EventBus.callbacks.unregister(CanbusState.moduleCallback);
    BusSender.removeTask(CanbusState.pendingTask);
    CanbusFactory.removeFromQueueJ(this.timeSyncTask);
  }


  @Override
  public void registerCallbackWithMask(BusBuffer buffer, int startSlot, int alwaysNotify)
  {
    // Valid slots are 0..125, which covers the highest slot written (125); requests outside that
    // range are dropped silently.
    if ((startSlot < 0) || (startSlot >= 126)) {
      return;
    }
    // Pushes only the requested slot's current value to the buffer; alwaysNotify is not consulted.
    ProtocolBusRegistry.notifyCallback(buffer, startSlot, CanBusState.slotValues[startSlot]);
  }
}
