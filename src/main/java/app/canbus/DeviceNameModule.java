/*
 * Decodes adapter frames by type into Dispatcher key events, climate and bit-flag parameters,
 * radar levels, steering angle, a display name and light states. It also sends the paired phone
 * name to the bus. nameCheckTask runs on phone-name events, compares DataBt.sPhoneName with the
 * last name it saw, and calls sendName when the value changed to a non-null one. onInit hooks the
 * phone-name event, the CarParams queue and the NE_ACC_ON event, and onRelease removes them along
 * with CommandPackets.repeatTask.
 */
package app.canbus;

import app.canbus2.CommandPackets;
import app.canbus2.BusState;
import android.os.SystemProperties;

import module.canbus.analysis.HandlerAnalysis;
import module.bt.EventBt;
import module.bt.DataBt;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.main.HandlerMain;
import module.main.EventMain;

public class DeviceNameModule extends BaseModule {
   public int modeValue;
   public Runnable updateTask;
   public String name;
   /**
    * Starts at 255, meaning no key is held, so a release before any press sends nothing.
    */
   public int lastIndex = 255;
   /**
    * Rows of {incoming key code, key event code}, searched in order by frame type 1.
    */
   public int[][] codeTable;
   public Runnable nameCheckTask;

   public DeviceNameModule() {
      this.modeValue = 0;
      this.codeTable = new int[][]{{18, 4}, {19, 3}, {20, 7}, {21, 8}, {22, 12}, {23, 13}, {80, 18}, {81, 26}, {82, 2}, {83, 9}};
      this.updateTask = new Runnable() {
         @Override
         public void run() {
            CommandPackets.sendConfigFrame();
         }
      };
      this.name = "";
      this.nameCheckTask = new Runnable() {
         @Override
         public void run() {
            boolean changed = false;
            // If the name changes to null, the stored name becomes "" and nothing is sent. A
            // change to "" still calls sendName, which sends the clear frame.
            if (!DeviceNameModule.this.name.equals(DataBt.sPhoneName)) {
               DeviceNameModule.this.name = DataBt.sPhoneName;
               changed = DeviceNameModule.this.name != null;
               if (!changed) {
                  DeviceNameModule.this.name = "";
               }
            }

            if (changed) {
               DeviceNameModule.this.sendName(DeviceNameModule.this.name);
            }

         }
      };
   }

   @Override
   public void onInit() {
      this.settings.packages = new String[]{"com.valdetra.canbus"};
      this.settings.priority = 1;
      this.settings.flags = 1;
      // enabled is 0 here, unlike modules that set it to 1.
      this.settings.enabled = 0;
      EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
      CarParams.addToQueueJ(this.updateTask);
      EventBt.NE_PHONE_NAME.addNotify(this.nameCheckTask, 1);
   }

   @Override
   public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      byte type = data[offset];
      switch(type) {
      case 1: {
         byte code = data[offset + 2];
         byte pressed = data[offset + 3];
         this.modeValue = code & 255;

         int index;
         // If no row matches, index equals codeTable.length, and a press is then ignored.
         for(index = 0; index < this.codeTable.length; ++index) {
            if (this.modeValue == this.codeTable[index][0]) {
               if (this.modeValue != 0) {
                  this.lastIndex = index;
               }
               break;
            }
         }

         int action = pressed & 255;
         // Press (1) sends the matched code with 0. Release (0) sends the remembered row with 1
         // and resets lastIndex to 255. For example, code 20 pressed gives keyEvent(7, 0).
         if (action == 1) {
            if (index < this.codeTable.length) {
               HandlerAnalysis.keyEvent(this.codeTable[index][1], 0);
            }
         } else if (action == 0) {
            if (this.lastIndex < this.codeTable.length && this.lastIndex != 255) {
               HandlerAnalysis.keyEvent(this.codeTable[this.lastIndex][1], 1);
            }

            this.lastIndex = 255;
         }
         break;
      }
      case 33: {
         int status = data[offset + 2] & 255;
         int modes = data[offset + 3] & 255;
         int leftTemp = data[offset + 4] & 255;
         int rightTemp = data[offset + 5] & 255;
         int extra = data[offset + 6] & 255;
         CarParams.sendParam(10, status >> 7 & 1);
         CarParams.sendParam(11, status >> 6 & 1);
         CarParams.sendParam(12, status >> 5 & 1);
         CarParams.sendParam(13, status >> 4 & 1);
         CarParams.sendParam(16, status >> 3 & 1);
         CarParams.sendParam(14, status >> 2 & 1);
         CarParams.sendParam(15, status >> 0 & 1);
         CarParams.sendParam(38, status >> 1 & 1);
         CarParams.sendParam(21, modes >> 0 & 15);
         CarParams.sendParam(18, modes >> 7 & 1);
         CarParams.sendParam(19, modes >> 6 & 1);
         CarParams.sendParam(20, modes >> 5 & 1);
         // Swap left and right temperatures when the property is set
         if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            leftTemp = data[offset + 5] & 255;
            rightTemp = data[offset + 4] & 255;
         }

         // This frame marks out-of-range values with 0 and 255, and these become -2 and -3.
         if (leftTemp == 0) {
            CarParams.sendParam(27, -2);
         } else if (leftTemp == 255) {
            CarParams.sendParam(27, -3);
         } else {
            CarParams.sendParam(27, leftTemp);
         }

         if (rightTemp == 0) {
            CarParams.sendParam(28, -2);
         } else if (rightTemp == 255) {
            CarParams.sendParam(28, -3);
         } else {
            CarParams.sendParam(28, rightTemp);
         }

         CarParams.sendParam(55, extra >> 7 & 1);
         break;
      }
      case 34: {
         int bits = data[offset + 2] & 255;
         // A non-zero reverseFlag swaps bits 0 and 1 between parameters 1 and 2.
         if (CanBusState.reverseFlag == 0) {
            CarParams.sendParam(1, bits >> 0 & 1);
            CarParams.sendParam(2, bits >> 1 & 1);
         } else {
            CarParams.sendParam(1, bits >> 1 & 1);
            CarParams.sendParam(2, bits >> 0 & 1);
         }

         CarParams.sendParam(3, bits >> 2 & 1);
         CarParams.sendParam(4, bits >> 3 & 1);
         CarParams.sendParam(5, bits >> 4 & 1);
         CarParams.sendParam(0, bits >> 5 & 1);
         break;
      }
      case 35: {
         byte valueA = data[offset + 2];
         byte valueB = data[offset + 3];
         byte valueC = data[offset + 4];
         byte valueD = data[offset + 5];
         // Each of the four raw bytes is masked to 0..255 before encodeDirection.
         HandlerMain.radarRl(CommandPackets.encodeDirection(valueA & 255));
         HandlerMain.radarRml(CommandPackets.encodeDirection(valueB & 255));
         HandlerMain.radarRmr(CommandPackets.encodeDirection(valueC & 255));
         HandlerMain.radarRr(CommandPackets.encodeDirection(valueD & 255));
         break;
      }
      case 36:
         // The low 7 bits are the magnitude and bit 7 the direction. The final argument is 50
         // here, where ClimateClockModule passes 128.
         CarParams.sendSteerAngleRaw(data[offset + 2] & 127, 0, data[offset + 2] >> 7 & 1, 50);
         break;
      case 37: {
         byte valueA = data[offset + 2];
         byte valueB = data[offset + 3];
         byte valueC = data[offset + 4];
         byte valueD = data[offset + 5];
         HandlerMain.radarFl(CommandPackets.encodeDirection(valueA & 255));
         HandlerMain.radarFml(CommandPackets.encodeDirection(valueB & 255));
         HandlerMain.radarFmr(CommandPackets.encodeDirection(valueC & 255));
         HandlerMain.radarFr(CommandPackets.encodeDirection(valueD & 255));
         break;
      }
      case 48:
         CarParams.setDisplayName(new String(data, offset + 2, length - 2));
         break;
      case 125:
         // Only sub-type 1 is handled. Bits 3 and 4 go to applyLightStates, and the whole byte is
         // forwarded to the widget slots under code 11.
         if ((data[offset + 2] & 255) == 1) {
            byte lights = data[offset + 3];
            CommandPackets.applyLightStates(lights >> 3 & 1, lights >> 4 & 1, 0);
            ModuleCallbackList.update(BusState.widgetSlots, 1049, new int[]{11, lights & 255}, (float[])null, (String[])null);
         }
         break;
      default:
         break;
      }

   }

   @Override
   public void onRelease() {
      EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
      // Also removes CommandPackets.repeatTask from the HandlerAnalysis tick list.
      HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
      CarParams.removeFromQueueJ(this.updateTask);
      EventBt.NE_PHONE_NAME.removeNotify(this.nameCheckTask);
   }

   // Sends the name cut to 12 bytes, or a clear frame when it is empty
   public final void sendName(String value) {
      if (value != null && !value.isEmpty()) {
         byte[] padded = new byte[12];
         byte[] bytes = value.getBytes();
         int count = bytes.length > 12 ? 12 : bytes.length;

         int pos;
         for(pos = 0; pos < count; ++pos) {
            padded[pos] = bytes[pos];
         }

         for(pos = count; pos < 12; ++pos) {
            padded[pos] = 0;
         }

         int[] frame = new int[28];
         frame[0] = -29;
         frame[1] = -125;
         frame[2] = 13;
         frame[3] = count + 16;

         for(pos = 0; pos < count; ++pos) {
            frame[4 + pos] = padded[pos];
         }

         ToolkitDev.writeMcu(frame);
      } else {
         ToolkitDev.writeMcu(227, 131, 1, 0);
      }

   }

   @Override
   public void register(IModuleCallback callback, int index, int mask) {
      // Indexes outside 0..97 are ignored.
      if (index >= 0 && index < 98) {
         ModuleCallbackList.update(callback, index, BusState.slotValues[index]);
      }

   }

   @Override
   public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
      return null;
   }
}
