/*
 * Decodes incoming CAN bus frames by their first byte into key events, vehicle parameters, radar
 * levels, a steering angle and a display name, and sends clock and command packets to the MCU.
 * Steering-wheel frames (command 32) are matched against codeTable, and lastMatchedIndex carries
 * the matched entry from a press frame to the later release frame. onInit registers an ACC-on
 * notification and queues the clock task, and onRelease removes them together with a one-second
 * tick task. register pushes the stored value of a parameter code from 0 to 110 to a callback.
 */
package app.canbus;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.DataCanbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

public class CanbusFrameParser extends BaseModule {
   /**
    * 255 means no key is held. It is set when a nonzero code matches codeTable, and it is read and
    * reset to 255 by a release frame.
    */
   public int lastMatchedIndex = 255;
   public int currentCode = 0;
   // Pairs of {steering-wheel code from the frame, key id sent on}
   public int[][] codeTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 18}, {7, 13}, {8, 26}, {9, 0}, {10, 7}, {11, 8}, {12, 5}, {13, 1}, {14, 54}, {15, 6}, {16, 31}, {17, 30}, {18, 29}};
   /**
    * Sends the local clock to the MCU as one-byte fields, plus a flag that is 1 when the system
    * uses the 24-hour format.
    */
   public Runnable timeSyncTask = new Runnable() {
      @Override
      public void run() {
         Time time = new Time(Time.getCurrentTimezone());
         time.setToNow();
         // Time.month counts from 0, so the +1 sends January as 1. The year is sent as its offset
         // from 2000 so that it fits in a byte.
         ToolkitDev.writeMcu(227, 198, 6, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, (byte)time.hour, (byte)time.minute, (byte)(DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0));
      }
   };

   @Override
   public void onInit() {
      this.settings.packageNames = new String[]{"com.valdetra.canbus"};
      this.settings.autoStart = 1;
      this.settings.keepAlive = 1;
      this.settings.visible = 1;
      this.settings.restartOnCrash = 0;
      this.settings.hidden = 0;
      // CommandPackets.repeatStartTask runs on ACC on. onRelease removes this registration.
      EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
      CanbusUtil.addToQueue(this.timeSyncTask);
   }

   @Override
   public void cmd(int id, int[] ints, float[] floats, String[] strings) {
      // Only id 0 with at least two ints is handled. The first two values go out in one MCU
      // packet, and anything else is ignored.
      if (id == 0 && ints != null && ints.length > 1) {
         ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
      }

   }

   @Override
   public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
      // No id returns an object here.
      return null;
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // The first byte is the command, read as unsigned. Payload fields start at offset + 2, and
      // offset + 1 is not read.
      int cmd = data[offset] & 255;
      if (cmd == 32) {
         byte code = data[offset + 2];
         byte repeat = data[offset + 3];
         this.currentCode = code & 255;
         int index = 0;

         // Linear search over the first column. A code with no entry leaves index equal to
         // codeTable.length, and the default branch checks for that before indexing.
         while (index < this.codeTable.length) {
            if (this.currentCode == this.codeTable[index][0]) {
               if (this.currentCode != 0) {
                  this.lastMatchedIndex = index;
               }
               break;
            }

            ++index;
         }

         // Knob codes send the press count, other codes a press (1) or release (0)
         switch (this.currentCode) {
         // Knob codes repeat the first call once per count before the final call. For example,
         // code 10 with repeat 3 makes three setKeyState(7, 0) calls and then setKeyState(7, 1),
         // and repeat 0 makes only the final call.
         case 10:
            for (int i = 0; i < (repeat & 255); i++) {
               CanbusKeys.setKeyState(7, 0);
            }

            CanbusKeys.setKeyState(7, 1);
            return;
         case 11:
            for (int i = 0; i < (repeat & 255); i++) {
               CanbusKeys.setKeyState(8, 0);
            }

            CanbusKeys.setKeyState(8, 1);
            return;
         case 16:
            for (int i = 0; i < (repeat & 255); i++) {
               CanbusKeys.setKeyState(31, 0);
            }

            CanbusKeys.setKeyState(31, 1);
            return;
         case 17:
            for (int i = 0; i < (repeat & 255); i++) {
               CanbusKeys.setKeyState(30, 0);
            }

            CanbusKeys.setKeyState(30, 1);
            return;
         default:
            // A state of 1 sends this frame's key with 0. A state of 0 sends the key recorded by
            // an earlier frame with 1 and then clears the record, so a second release sends
            // nothing. For example, code 3 with state 1 sends key 4 with 0, and a following code 0
            // with state 0 matches nothing, keeps index 2 and sends key 4 with 1. Other states do
            // nothing.
            int state = repeat & 255;
            if (state == 1) {
               if (index < this.codeTable.length) {
                  CanbusKeys.setKeyState(this.codeTable[index][1], 0);
               }
               return;
            }

            if (state == 0) {
               int last = this.lastMatchedIndex;
               if (last < this.codeTable.length && last != 255) {
                  CanbusKeys.setKeyState(this.codeTable[last][1], 1);
               }

               this.lastMatchedIndex = 255;
            }
            return;
         }
      } else if (cmd == 39) {
         // These are signed bytes, but shifting and then masking still yields the intended bit,
         // because sign extension only fills bits above bit 7.
         byte flags1 = data[offset + 2];
         byte flags2 = data[offset + 3];
         byte temp1 = data[offset + 4];
         byte temp2 = data[offset + 5];
         byte flags3 = data[offset + 6];
         CanbusUtil.setParam(10, flags1 >> 7 & 1);
         CanbusUtil.setParam(11, flags1 >> 6 & 1);
         CanbusUtil.setParam(12, flags1 >> 5 & 1);
         CanbusUtil.setParam(13, flags1 >> 4 & 1);
         CanbusUtil.setParam(62, flags1 >> 2 & 1);
         CanbusUtil.setParam(65, flags1 >> 1 & 1);
         CanbusUtil.setParam(16, flags1 >> 0 & 1);
         CanbusUtil.setParam(18, flags2 >> 7 & 1);
         CanbusUtil.setParam(19, flags2 >> 6 & 1);
         CanbusUtil.setParam(20, flags2 >> 5 & 1);
         CanbusUtil.setParam(21, flags2 & 15);
         // When this persisted property is true, bytes 4 and 5 swap before they reach params 27
         // and 28.
         if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            temp1 = data[offset + 5];
            temp2 = data[offset + 4];
         }

         CanbusUtil.setParam(27, temp1 & 255);
         CanbusUtil.setParam(28, temp2 & 255);
         CanbusUtil.setParam(52, flags3 >> 1 & 1);
         CanbusUtil.setParam(37, flags3 >> 0 & 1);
      } else {
         switch(cmd) {
         case 34:
            // Rear radar: bytes 2 to 5 each pass through encodeBrightness before they reach the
            // main handler.
            HandlerMain.radarRl(CommandPackets.encodeBrightness(data[offset + 2] & 255));
            HandlerMain.radarRml(CommandPackets.encodeBrightness(data[offset + 3] & 255));
            HandlerMain.radarRmr(CommandPackets.encodeBrightness(data[offset + 4] & 255));
            HandlerMain.radarRr(CommandPackets.encodeBrightness(data[offset + 5] & 255));
            break;
         case 35: {
            int level1 = data[offset + 2] & 255;
            int level2 = data[offset + 3] & 255;
            int level3 = data[offset + 4] & 255;
            int level4 = data[offset + 5] & 255;
            // All four zero turns the radar off. Otherwise, when any level differs from the stored
            // front levels and sHostBackcar is 0, the radar is turned on and the countdown is
            // restarted with radarnum 4.
            if (level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
               HandlerMain.radar(0);
            } else if ((CommandPackets.RadarFl != level1 || CommandPackets.RadarFml != level2 || CommandPackets.RadarFmr != level3 || CommandPackets.RadarFr != level4) && DataMain.sHostBackcar == 0) {
               HandlerMain.radar(1);
               CommandPackets.radarnum = 4;
               CanbusKeys.schedule(CommandPackets.countdownTask);
            }

            // The levels are stored after the comparison, so the next frame compares against this
            // one. Repeated identical frames do not restart the countdown.
            CommandPackets.RadarFl = level1;
            CommandPackets.RadarFml = level2;
            CommandPackets.RadarFmr = level3;
            CommandPackets.RadarFr = level4;
            HandlerMain.radarFl(CommandPackets.encodeBrightness(data[offset + 2] & 255));
            HandlerMain.radarFml(CommandPackets.encodeBrightness(data[offset + 3] & 255));
            HandlerMain.radarFmr(CommandPackets.encodeBrightness(data[offset + 4] & 255));
            HandlerMain.radarFr(CommandPackets.encodeBrightness(data[offset + 5] & 255));
            break;
         }
         case 36: {
            // Door flags come from bits 7 to 2, and bits 1 and 0 are not used.
            int doors = data[offset + 2] & 255;
            // DataCanbus.sDriverOnRight swaps which of bits 7 and 6 feeds params 2 and 1.
            if (DataCanbus.sDriverOnRight == 0) {
               CanbusUtil.setParam(2, doors >> 7 & 1);
               CanbusUtil.setParam(1, doors >> 6 & 1);
            } else {
               CanbusUtil.setParam(2, doors >> 6 & 1);
               CanbusUtil.setParam(1, doors >> 7 & 1);
            }

            CanbusUtil.setParam(4, doors >> 5 & 1);
            CanbusUtil.setParam(3, doors >> 4 & 1);
            CanbusUtil.setParam(5, doors >> 3 & 1);
            CanbusUtil.setParam(0, doors >> 2 & 1);
            break;
         }
         case 41:
            // Bytes 2 and 3 are passed as signed bytes, unmasked.
            CanbusUtil.sendSteerAngle(data[offset + 2], data[offset + 3], false, 21620);
            break;
         case 48:
            // The text runs from byte 2 to the frame end. length counts from offset, so length
            // must be at least 2, and the bytes decode with the platform default charset.
            CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
            break;
         case 56:
            // Params 99, 102 and 108 are passed as one-element int arrays, and the rest as plain
            // ints. Field widths are taken from the masks: 3 keeps two bits, 15 keeps four bits
            // and 255 keeps the whole byte.
            CanbusUtil.setParam(99, new int[]{data[offset + 2] >> 0 & 3});
            CanbusUtil.setParam(100, data[offset + 2] >> 2 & 3);
            CanbusUtil.setParam(101, data[offset + 2] >> 4 & 1);
            CanbusUtil.setParam(102, new int[]{data[offset + 3] >> 0 & 1});
            CanbusUtil.setParam(103, data[offset + 3] >> 1 & 1);
            CanbusUtil.setParam(104, data[offset + 3] >> 2 & 3);
            CanbusUtil.setParam(105, data[offset + 3] >> 4 & 3);
            CanbusUtil.setParam(106, data[offset + 3] >> 6 & 1);
            CanbusUtil.setParam(107, data[offset + 3] >> 7 & 1);
            CanbusUtil.setParam(108, new int[]{data[offset + 4] >> 0 & 15});
            CanbusUtil.setParam(109, data[offset + 4] >> 4 & 15);
            CanbusUtil.setParam(110, data[offset + 5] >> 0 & 255);
            break;
         default:
            break;
         }
      }
   }

   @Override
   public void onRelease() {
      // Undoes the notification and queue entry from onInit, and also drops repeatTask from the
      // one-second tick.
      EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
      HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
      CanbusUtil.removeFromQueue(this.timeSyncTask);
   }

   @Override
   public void register(IModuleCallback request, int code, int mask) {
      // 111 matches the parameter ids used above, whose highest is 110. Codes outside 0 to 110 get
      // no callback.
      if (code >= 0 && code < 111) {
         ModuleCallbackList.update(request, code, DataCanbus.DATA[code]);
      }

   }
}
