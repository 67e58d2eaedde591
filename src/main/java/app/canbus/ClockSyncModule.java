/*
 * Keeps the MCU's clock and status in step with the head unit, and turns incoming CAN frames into
 * key events, radar updates, parameter slots and a display name. onInit hooks startTask to the
 * ACC-on event and queues clockTask, and onRelease removes all three registrations. When ACC comes
 * on, startTask starts hideTask, which sends the ACC state and status requests. parseFrame
 * dispatches on the type byte, and most branches unpack bit fields into numbered CanbusFactory
 * parameters. The key-event branch keeps state between frames in matchIndex so that a release
 * frame can name the key that was pressed.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.canbus.analysis.HandlerAnalysis;

/**
 * Bridges one CAN protocol and the MCU: outgoing commands go through ToolkitDev, and incoming
 * frames are parsed into parameter slots. Each frame holds its type at offset and its payload from
 * offset + 2.
 */
public class ClockSyncModule extends BaseModule {
   /**
    * Last channel byte seen in a 0x20 frame, stored whether or not it matched channelMap.
    */
   public int state = 0;
   /**
    * Each pair maps an incoming channel byte (first) to the key code passed to
    * HandlerAnalysis.keyEvent (second); lookup is a linear scan on the first column.
    */
   public int[][] channelMap = new int[][]{
       {1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 0}, {7, 13}, {8, 2}, {9, 18}
   };
   /**
    * Index into channelMap of the last pressed key; 255 means no press is pending, and any value
    * at or above channelMap.length is never used to index.
    */
   public int matchIndex = 255;
   // Sends date and time whenever the 10-second slot or the 12/24-hour setting changes.
   public Runnable clockTask = new Runnable() {
      @Override
      public void run() {
         // A fresh Time in the current zone is read on each run, so a timezone change shows up on
         // the next slot.
         Time now = new Time(Time.getCurrentTimezone());
         now.setToNow();
         // Integer division puts all instants within the same 10 s window into one slot, e.g.
         // 1,234,567 ms and 1,239,999 ms both give slot 123.
         long slot = now.toMillis(false) / 10000L;
         int is24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
         // Both stored values start at -1, which no real slot or 0/1 format flag equals, so the
         // first run always writes.
         if (getLastClockSlot(ClockSyncModule.this) != slot || getHourFormat(ClockSyncModule.this) != is24) {
            setLastClockSlot(ClockSyncModule.this, slot);
            setHourFormat(ClockSyncModule.this, is24);
            // Time.month is zero-based, hence +1; the year goes out as an offset from 2018, so
            // 2025 is sent as 7.
            ToolkitDev.writeMcu(227, -55, 6, now.year - 2018, now.month + 1, now.weekDay,
                now.monthDay, now.hour, now.minute);
         }
      }
   };
   /**
    * Slot of the last clock write, read and written only through the static accessors.
    */
   public long lastClockSlot = -1L;
   public int hourFormat = -1;
   /**
    * Number of runs hideTask has left; startTask sets it to 5 and hideTask resets it to 5 when it
    * stops.
    */
   public int countdown = 0;
   public Runnable startTask = new Runnable() {
      @Override
      public void run() {
         // The task is posted before countdown is set, so it relies on BusSender not running it in
         // this same call.
         BusSender.postTask(hideTask);
         countdown = 5;
      }
   };
   // Repeats the status request until the countdown runs out.
   public Runnable hideTask = new Runnable() {
      @Override
      public void run() {
         // Starting from 5, runs two to five decrement to 4, 3, 2 and 1 and send; run six reaches
         // 0, cancels and sends nothing, giving four rounds per ACC-on.
         countdown--;
         if (countdown <= 0) {
            BusSender.cancelTask(hideTask);
            countdown = 5;
            return;
         }

         // Sends the current ACC state on every round, whether it is on or off.
         ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
         if (DataMain.sAccOn == 1) {
            // Only while ACC is on are the status requests sent; 0x41 and 0x42 match the frame
            // types that parseFrame unpacks into slots 99 to 139.
            ToolkitDev.writeMcu(227, 144, 1, 0x41);
            ToolkitDev.writeMcu(227, 144, 1, 0x42);
         }
      }
   };

   /**
    * Static accessors let the anonymous Runnables read and write the outer fields through an
    * explicit module reference.
    */
   public static long getLastClockSlot(ClockSyncModule module) {
      return module.lastClockSlot;
   }

   public static long setLastClockSlot(ClockSyncModule module, long slot) {
      module.lastClockSlot = slot;
      return slot;
   }

   public static int getHourFormat(ClockSyncModule module) {
      return module.hourFormat;
   }

   public static int setHourFormat(ClockSyncModule module, int format) {
      module.hourFormat = format;
      return format;
   }

   @Override
   public void onInit() {
      // The registrations added here are the ones onRelease removes, so each must stay paired with
      // its counterpart there.
      EventMain.NE_ACC_ON.addNotify(startTask, 1);
      CanbusFactory.addToQueueJ(clockTask);
      // These settings are assigned on every onInit and flag which feature panels the host shows
      // for this protocol.
      settings.packageNames = new String[]{"com.valdetra.canbus"};
      settings.airPanelEnabled = 1;
      settings.doorPanelEnabled = 1;
      settings.radarEnabled = 0;
      settings.carInfoEnabled = 1;
      settings.tirePressureEnabled = 0;
      settings.steeringWheelEnabled = 0;
      settings.amplifierEnabled = 0;
   }

   @Override
   public void onRelease() {
      EventMain.NE_ACC_ON.removeNotify(startTask);
      // Stops a status round that may still be running when the module is released.
      BusSender.cancelTask(hideTask);
      CanbusFactory.removeFromQueueJ(clockTask);
   }

   @Override
   public void cmd(int opcode, int[] ints, float[] floats, String[] strings) {
      // Opcode 0 sends two ints with command 168, opcode 1 sends one int with 144, opcode 2 sends
      // two ints with 200, and any other opcode does nothing; ints must hold enough elements for
      // the chosen opcode.
      if (opcode != 0) {
         if (opcode != 1) {
            if (opcode == 2) {
               ToolkitDev.writeMcu(227, 200, 2, ints[0], ints[1]);
            }
         } else {
            ToolkitDev.writeMcu(227, 144, 1, ints[0]);
         }
      } else {
         ToolkitDev.writeMcu(227, 168, 2, ints[0], ints[1]);
      }
   }

   @Override
   public ModuleObject get(int opcode, int[] ints, float[] floats, String[] strings) {
      // No query is answered; every request gets null.
      return null;
   }

   @Override
   public void register(IModuleCallback callback, int updateCode, int update) {
      // The bound 159 is one past the highest slot this parser writes (158), so only valid
      // slotValues indexes are reported to the new callback.
      if (updateCode >= 0 && updateCode < 159) {
         ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
      }
   }

   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      // The type byte is read signed, but every type compared below is under 0x80, so the sign
      // never matters.
      int type = data[offset];
      if (type == 0x20) {
         int channel = data[offset + 2] & 0xFF;
         int flag = data[offset + 3] & 0xFF;
         state = channel;
         int matchedIndex = 0;
         int i = 0;
         // Scans for the channel; on a miss matchedIndex ends equal to channelMap.length, e.g.
         // channel 5 gives 8, so the press branch skips it and matchIndex is left untouched.
         while (i < channelMap.length) {
            if (channel == channelMap[i][0]) {
               if (channel != 0) {
                  matchedIndex = i;
                  matchIndex = i;
               }
               break;
            }
            i++;
            matchedIndex = i;
         }

         // A press for channel 3 finds row 2 and sends keyEvent(4, 0), and matchIndex stays 2 for
         // the later release.
         if (flag == 1) {
            if (matchedIndex < channelMap.length) {
               HandlerAnalysis.keyEvent(channelMap[matchedIndex][1], 0);
            }
            return;
         }

         if (flag == 0) {
            // matchIndex starts at 255, so a flag-0 frame before any flag-1 frame does nothing.
            if (matchIndex < channelMap.length && matchIndex != 255) {
               HandlerAnalysis.keyEvent(channelMap[matchIndex][1], 1);
            }
            matchIndex = 255;
         }
         return;
      }

      if (type == 0x7D) {
         int flag = data[offset + 2] & 0xFF;
         if (flag == 1) {
            // Bits 3 and 4 of the status byte go to applyLightStates, and the whole byte, masked
            // to 0-255, is sent as widget update 1049 with tag 11.
            int status = data[offset + 3];
            CanbusState.applyLightStates(status >> 3 & 1, status >> 4 & 1, 0);
            ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, status & 0xFF}, null, null);
         }
         return;
      }

      if (type == 0x7F) {
         // The name is every byte after the two header bytes, decoded with the platform default
         // charset.
         CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
         return;
      }

      if (type != 0x28) {
         if (type != 0x29) {
            if (type != 0x38) {
               if (type != 0x39) {
                  switch (type) {
                     case 0x22:
                        // Rear radar: bytes 2 to 5 each go through encodeDirection to one of four
                        // rear sensors.
                        HandlerMain.radarRl(CanbusState.encodeDirection(data[offset + 2]));
                        HandlerMain.radarRml(CanbusState.encodeDirection(data[offset + 3]));
                        HandlerMain.radarRmr(CanbusState.encodeDirection(data[offset + 4]));
                        HandlerMain.radarRr(CanbusState.encodeDirection(data[offset + 5]));
                        break;
                     case 0x23:
                        int zoneA = data[offset + 2] & 0xFF;
                        int zoneB = data[offset + 3] & 0xFF;
                        int zoneC = data[offset + 4] & 0xFF;
                        int zoneD = data[offset + 5] & 0xFF;
                        // All four front zones at zero turn the radar view off; otherwise it is
                        // only turned on when a zone differs from the previous frame and
                        // DataMain.sHostBackcar is 0.
                        if (zoneA == 0 && zoneB == 0 && zoneC == 0 && zoneD == 0) {
                           HandlerMain.radar(0);
                        } else if ((CanbusState.RadarFl != zoneA
                            || CanbusState.RadarFml != zoneB
                            || CanbusState.RadarFmr != zoneC
                            || CanbusState.RadarFr != zoneD) && DataMain.sHostBackcar == 0) {
                           HandlerMain.radar(1);
                           CanbusState.radarnum = 4;
                           BusSender.postTask(CanbusState.countdownTask);
                        }
                        // Stored after the comparison above, so the next frame is compared against
                        // this one.
                        CanbusState.RadarFl = zoneA;
                        CanbusState.RadarFml = zoneB;
                        CanbusState.RadarFmr = zoneC;
                        CanbusState.RadarFr = zoneD;
                        HandlerMain.radarFl(CanbusState.encodeDirection(data[offset + 2]));
                        HandlerMain.radarFml(CanbusState.encodeDirection(data[offset + 3]));
                        HandlerMain.radarFmr(CanbusState.encodeDirection(data[offset + 4]));
                        HandlerMain.radarFr(CanbusState.encodeDirection(data[offset + 5]));
                        break;
                     case 0x24:
                        int flags = data[offset + 2] & 0xFF;
                        int modeCode = data[offset + 3] & 0xFF;
                        int fanSpeed = data[offset + 4] & 0xFF;
                        int leftTemp = data[offset + 5] & 0xFF;
                        int rightTemp = data[offset + 6] & 0xFF;

                        // Bits 7, 6, 5, 4, 3, 1 and 0 of the flags byte go to separate slots; bit
                        // 2 is not sent.
                        CanbusFactory.sendParam(10, flags >> 7 & 1);
                        CanbusFactory.sendParam(11, flags >> 6 & 1);
                        CanbusFactory.sendParam(12, flags >> 5 & 1);
                        CanbusFactory.sendParam(63, flags >> 4 & 1);
                        CanbusFactory.sendParam(13, flags >> 3 & 1);
                        CanbusFactory.sendParam(16, flags >> 1 & 1);
                        CanbusFactory.sendParam(65, flags & 1);

                        int b18;
                        int b19;
                        int b20;
                        // Mode codes 1 to 5 set a three-bit pattern in slots 18 to 20, e.g. code 4
                        // gives 1, 0, 1; any other code clears all three.
                        if (modeCode == 1) {
                           b18 = 0;
                           b19 = 1;
                           b20 = 0;
                        } else if (modeCode == 2) {
                           b18 = 0;
                           b19 = 1;
                           b20 = 1;
                        } else if (modeCode == 3) {
                           b18 = 0;
                           b19 = 0;
                           b20 = 1;
                        } else if (modeCode == 4) {
                           b18 = 1;
                           b19 = 0;
                           b20 = 1;
                        } else if (modeCode == 5) {
                           b18 = 1;
                           b19 = 0;
                           b20 = 0;
                        } else {
                           b18 = 0;
                           b19 = 0;
                           b20 = 0;
                        }

                        CanbusFactory.sendParam(18, b18);
                        CanbusFactory.sendParam(19, b19);
                        CanbusFactory.sendParam(20, b20);
                        CanbusFactory.sendParam(21, fanSpeed);

                        // When this system property is true, the two temperature bytes swap sides
                        // before decoding.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                           leftTemp = data[offset + 6] & 0xFF;
                           rightTemp = data[offset + 5] & 0xFF;
                        }

                        // 0x24 and 0x40 give the markers -2 and -3, values 0x26 to 0x3E are
                        // multiplied by 5, e.g. 0x30 (48) sends 240, and anything else, including
                        // 0x25 and 0x3F, sends -1.
                        if (leftTemp == 0x24) {
                           CanbusFactory.sendParam(27, -2);
                        } else if (leftTemp == 0x40) {
                           CanbusFactory.sendParam(27, -3);
                        } else {
                           if (leftTemp > 0x25 && leftTemp < 0x3F) {
                              CanbusFactory.sendParam(27, leftTemp * 5);
                           } else {
                              CanbusFactory.sendParam(27, -1);
                           }
                        }

                        if (rightTemp == 0x24) {
                           CanbusFactory.sendParam(28, -2);
                        } else if (rightTemp == 0x40) {
                           CanbusFactory.sendParam(28, -3);
                        } else {
                           // Right side uses the same mapping as the left, written as a single
                           // expression.
                           CanbusFactory.sendParam(28, (rightTemp > 0x25 && rightTemp < 0x3F) ? rightTemp * 5 : -1);
                        }

                        // The high and low nibbles of byte 7 go to slots 29 and 30; masking with
                        // 15 removes sign extension from the byte.
                        CanbusFactory.sendParam(29, data[offset + 7] >> 4 & 15);
                        CanbusFactory.sendParam(30, data[offset + 7] >> 0 & 15);
                        break;
                     case 0x40:
                        // Seven unsigned bytes, 2 through 8, go to slots 152 to 158 in order.
                        CanbusFactory.sendParam(152, data[offset + 2] & 0xFF);
                        CanbusFactory.sendParam(153, data[offset + 3] & 0xFF);
                        CanbusFactory.sendParam(154, data[offset + 4] & 0xFF);
                        CanbusFactory.sendParam(155, data[offset + 5] & 0xFF);
                        CanbusFactory.sendParam(156, data[offset + 6] & 0xFF);
                        CanbusFactory.sendParam(157, data[offset + 7] & 0xFF);
                        CanbusFactory.sendParam(158, data[offset + 8] & 0xFF);
                        break;
                     case 0x41:
                        // Bit fields of bytes 2 to 8 go to slots 99 to 139; each shift and mask
                        // pulls one field, e.g. byte 2 equal to 0xA5 gives slot 99 = 1, slot 100 =
                        // 1, slot 101 = 0, slot 102 = 1 and slot 103 = 1.
                        CanbusFactory.sendParam(99, data[offset + 2] >> 7 & 1);
                        CanbusFactory.sendParam(100, data[offset + 2] >> 5 & 3);
                        CanbusFactory.sendParam(101, data[offset + 2] >> 3 & 3);
                        CanbusFactory.sendParam(102, data[offset + 2] >> 2 & 1);
                        CanbusFactory.sendParam(103, data[offset + 2] >> 0 & 3);
                        CanbusFactory.sendParam(104, data[offset + 3] >> 7 & 1);
                        CanbusFactory.sendParam(105, data[offset + 3] >> 3 & 7);
                        CanbusFactory.sendParam(106, data[offset + 3] >> 0 & 7);
                        CanbusFactory.sendParam(107, data[offset + 4] >> 6 & 3);
                        CanbusFactory.sendParam(108, data[offset + 4] >> 4 & 3);
                        CanbusFactory.sendParam(109, data[offset + 4] >> 3 & 1);
                        CanbusFactory.sendParam(110, data[offset + 4] >> 0 & 7);
                        CanbusFactory.sendParam(111, data[offset + 5] >> 7 & 1);
                        CanbusFactory.sendParam(112, data[offset + 5] >> 6 & 1);
                        CanbusFactory.sendParam(113, data[offset + 5] >> 5 & 1);
                        CanbusFactory.sendParam(114, data[offset + 5] >> 4 & 1);
                        CanbusFactory.sendParam(134, data[offset + 5] >> 3 & 1);
                        CanbusFactory.sendParam(135, data[offset + 5] >> 2 & 1);
                        CanbusFactory.sendParam(136, data[offset + 5] >> 1 & 1);
                        CanbusFactory.sendParam(137, data[offset + 5] >> 0 & 1);
                        CanbusFactory.sendParam(115, data[offset + 6] >> 6 & 3);
                        CanbusFactory.sendParam(116, data[offset + 6] >> 5 & 1);
                        CanbusFactory.sendParam(117, data[offset + 6] >> 3 & 3);
                        CanbusFactory.sendParam(118, data[offset + 6] >> 2 & 1);
                        CanbusFactory.sendParam(119, data[offset + 6] >> 1 & 1);
                        CanbusFactory.sendParam(120, data[offset + 6] >> 0 & 1);
                        CanbusFactory.sendParam(121, data[offset + 7] >> 6 & 3);
                        CanbusFactory.sendParam(122, data[offset + 7] >> 4 & 3);
                        CanbusFactory.sendParam(138, data[offset + 7] >> 3 & 1);
                        CanbusFactory.sendParam(139, data[offset + 7] >> 2 & 1);
                        CanbusFactory.sendParam(123, data[offset + 8] >> 0 & 0xFF);
                        break;
                     case 0x42:
                        CanbusFactory.sendParam(124, data[offset + 2] & 0xFF);
                        // Slot 125 is low byte first (byte 3 low, byte 4 high), while the later
                        // two-byte slots are high byte first, e.g. bytes 7 and 8 equal to 0x01 and
                        // 0x2C give 300 for slot 128.
                        CanbusFactory.sendParam(125, data[offset + 4] << 8 & 0xFF00 | data[offset + 3] & 0xFF);
                        CanbusFactory.sendParam(126, data[offset + 5] & 0xFF);
                        CanbusFactory.sendParam(127, data[offset + 6] & 0xFF);
                        CanbusFactory.sendParam(128, data[offset + 7] << 8 & 0xFF00 | data[offset + 8] & 0xFF);
                        CanbusFactory.sendParam(129, data[offset + 9] << 8 & 0xFF00 | data[offset + 10] & 0xFF);
                        CanbusFactory.sendParam(130, data[offset + 11] << 8 & 0xFF00 | data[offset + 12] & 0xFF);
                        // Slot 131 is a 24-bit value from bytes 14 to 16; byte 13 is not read.
                        CanbusFactory.sendParam(131, data[offset + 14] << 16 & 0xFF0000
                            | data[offset + 15] << 8 & 0xFF00 | data[offset + 16] & 0xFF);
                        CanbusFactory.sendParam(132, data[offset + 17] << 8 & 0xFF00 | data[offset + 18] & 0xFF);
                        CanbusFactory.sendParam(133, data[offset + 19] << 8 & 0xFF00 | data[offset + 20] & 0xFF);
                        break;
                     default:
                        break;
                  }
               } else {
                  // The byte at offset + 6 is sign-extended, so & 0x100 adds 256 exactly when its
                  // top bit is set; slots 151 and 150 take bytes 4 and 5 in that order.
                  CanbusFactory.sendParam(148, (data[offset + 6] & 0x100) | (data[offset + 2] & 0xFF));
                  CanbusFactory.sendParam(149, (data[offset + 6] & 0x100) | (data[offset + 3] & 0xFF));
                  CanbusFactory.sendParam(151, (data[offset + 6] & 0x100) | (data[offset + 4] & 0xFF));
                  CanbusFactory.sendParam(150, (data[offset + 6] & 0x100) | (data[offset + 5] & 0xFF));
               }
            } else {
               // Bytes 2 to 5 go to slots 144 to 147 and bytes 6 to 9 go to slots 140 to 143.
               CanbusFactory.sendParam(144, data[offset + 2] & 0xFF);
               CanbusFactory.sendParam(145, data[offset + 3] & 0xFF);
               CanbusFactory.sendParam(146, data[offset + 4] & 0xFF);
               CanbusFactory.sendParam(147, data[offset + 5] & 0xFF);
               CanbusFactory.sendParam(140, data[offset + 6] & 0xFF);
               CanbusFactory.sendParam(141, data[offset + 7] & 0xFF);
               CanbusFactory.sendParam(142, data[offset + 8] & 0xFF);
               CanbusFactory.sendParam(143, data[offset + 9] & 0xFF);
            }
         } else {
            // Byte 3 is passed first and byte 2 second to the signed 16-bit angle helper.
            CanbusFactory.sendSteerAngleSigned16(data[offset + 3] & 0xFF, data[offset + 2] & 0xFF, false, 5570);
         }
      } else {
         int record = data[offset + 2];
         // reverseFlag swaps which of bits 7 and 6 feed slots 2 and 1; bits 5 to 2 always go to
         // slots 4, 3, 5 and 0.
         if (CanBusState.reverseFlag == 0) {
            CanbusFactory.sendParam(2, (record >> 7) & 1);
            CanbusFactory.sendParam(1, (record >> 6) & 1);
         } else {
            CanbusFactory.sendParam(2, (record >> 6) & 1);
            CanbusFactory.sendParam(1, (record >> 7) & 1);
         }
         CanbusFactory.sendParam(4, (record >> 5) & 1);
         CanbusFactory.sendParam(3, (record >> 4) & 1);
         CanbusFactory.sendParam(5, (record >> 3) & 1);
         CanbusFactory.sendParam(0, (record >> 2) & 1);
      }
   }
}
