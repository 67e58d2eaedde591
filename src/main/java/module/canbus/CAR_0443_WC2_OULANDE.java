/*
 * Links the car bus and the MCU both ways. parseFrame turns frames, chosen by the byte at start +
 * 1, into key events, the steering angle, radar distances, params, widget-slot updates and a trip
 * broadcast, while cmd and several runnables write frames back. Key and climate frames keep state
 * between calls, so releases and level steps match earlier frames. onInit ties startTask to
 * accessory-on, and startTask resets the climate levels and posts pollTask, which runs retryCount
 * down. For four lastSource values onInit also queues the clock frame, the updateDisplay status
 * line and screen-text forwarding. onRelease removes all of them.
 */
package module.canbus;
import module.main.HandlerMain;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus.ModuleConfig;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.radio.DataRadio;
import dev.ToolkitDev;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.canbus.analysis.Type1Xp1Data;
import module.tv.DataTv;
import module.dvd.DataDvd;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import module.main.EventMain;
import module.main.DataMain;
import app.ObjApp;

public class CAR_0443_WC2_OULANDE extends BaseModule {
   /**
    * Last key id from a type-17 frame, unsigned, and only read within parseFrame.
    */
   public int code = 255;
   /**
    * Last key id from a type-33 frame, unsigned.
    */
   public int mode;
   /**
    * channelMap row of the last pressed type-17 key, or 255 when no release is pending.
    */
   public int savedIndex = 255;
   /**
    * Each row maps a type-17 key id (first column) to a BusSender key code (second column), so id
    * 1 sends key 7.
    */
   public int[][] channelMap = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {12, 2}};
   /**
    * keyMap row of the last pressed type-33 key, or 255 when no release is pending.
    */
   public int pendingIndex = 255;
   /**
    * Rows map a type-33 id to a BusSender key code, so id 43 sends key 5.
    */
   public int[][] keyMap = new int[][]{{1, 0}, {6, 6}, {22, 29}, {32, 1}, {43, 5}, {44, 2}, {48, 18}, {75, 21}};
   /**
    * Last state byte from a type -32 frame, compared as a signed byte. -1 equals a raw 0xff, so a
    * first frame carrying 0xff counts as unchanged and sends nothing.
    */
   public int lastState = -1;
   /**
    * Last fan and temperature levels from type-34 frames. The gap between a stored level and a new
    * one sets how many step keys are sent.
    */
   public int fanLevel = 0;
   public int tempLevel = 0;
   /**
    * Runs on screen events for the four sources onInit lists. Only app ids 8 and 9 forward
    * DataMain.displayText, with page byte -44.
    */
   public Runnable updateRunnable = new Runnable() {
      @Override
      public void run() {
         int source = DataMain.sAppId;
         if (source == 9 || source == 8) {
            CAR_0443_WC2_OULANDE.forwardText(CAR_0443_WC2_OULANDE.this, (byte) -44, DataMain.displayText);
         }

      }
   };
   /**
    * Queued by onInit for the same four sources, where it builds and sends the status line.
    */
   public Runnable displayRunnable = new Runnable() {
      @Override
      public void run() {
         CAR_0443_WC2_OULANDE.updateDisplay();
      }
   };
   public Runnable timeRunnable = new Runnable() {
      @Override
      public void run() {
         Time time = new Time(Time.getCurrentTimezone());
         time.setToNow();
         byte hourFormat = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
         byte hour = (byte) time.hour;
         // The hour byte is sent together with a 24-hour flag and a PM flag (hour 12 and above).
         // The same hour value is sent in both clock formats.
         ToolkitDev.writeMcu(227, 10, -53, 0, 0, 0, hour, (byte) time.minute, hourFormat, hour < 12 ? 0 : 1, 0, 0, 0);
      }
   };
   /**
    * Shared by startTask and pollTask. It is 0 until the first accessory-on event and 5 after
    * pollTask stops.
    */
   public int retryCount = 0;
   /**
    * Levels are reset to 0 so that the next type-34 frame is stepped from zero. The poll is posted
    * before retryCount is set to 5.
    */
   public Runnable startTask = new Runnable() {
      @Override
      public void run() {
         CAR_0443_WC2_OULANDE handler = CAR_0443_WC2_OULANDE.this;
         handler.fanLevel = 0;
         handler.tempLevel = 0;
         BusSender.post(CAR_0443_WC2_OULANDE.this.pollTask);
         CAR_0443_WC2_OULANDE.this.retryCount = 5;
      }
   };
   public Runnable pollTask = new Runnable() {
      @Override
      public void run() {
         CAR_0443_WC2_OULANDE handler = CAR_0443_WC2_OULANDE.this;
         // The count is decremented before it is tested, so a run that starts at 5 sends at most 4
         // frames before the callbacks are removed.
         --handler.retryCount;
         if (handler.retryCount > 0) {
            // Nothing is sent while accOn is not 1, but the count is still used up.
            if (DataMain.sAccOn == 1) {
               // Every source sends a sub-value chosen here. Source 65979 is the only one that
               // ends the frame with 13, and all others end with 26. Several sources share one
               // sub-value.
               switch (CanBusState.lastSource) {
                  case 65979:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 8, 13});
                     break;
                  case 443:
                  case 7012795:
                  case 8716731:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 3, 26});
                     break;
                  case 6357436:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 13, 26});
                     break;
                  case 6422972:
                  case 6554044:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 14, 26});
                     break;
                  case 8782267:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 4, 26});
                     break;
                  case 8847803:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 5, 26});
                     break;
                  case 8913339:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 6, 26});
                     break;
                  case 8978875:
                  case 9241019:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 7, 26});
                     break;
                  case 9044411:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 8, 26});
                     break;
                  case 9175483:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 10, 26});
                     break;
                  case 14352827:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 9, 26});
                     break;
                  case 14418363:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 11, 26});
                     break;
                  case 14811579:
                  case 14877115:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 12, 26});
                     break;
                  // Sources not listed send sub-value 0.
                  default:
                     ToolkitDev.writeMcu(new int[]{227, 2, 36, 0, 26});
               }
            }
         } else {
            BusSender.removeCallbacks(CAR_0443_WC2_OULANDE.this.pollTask);
            CAR_0443_WC2_OULANDE.this.retryCount = 5;
         }

      }
   };

   /**
    * Every path of the switch below assigns code, so the starting 3 is never returned. App 1 looks
    * up the radio band and app 4 the DVD device type, and unknown ids, bands or device types give
    * 0. For example, app 1 with band 65537 gives 2, and app 6 gives 8.
    */
   public static byte computeModeCode() {
      int code = 3;
      switch (DataMain.sAppId) {
         case 0:
            code = 9;
            break;
         case 1:
            switch (DataRadio.sBand) {
               case 65536:
                  code = 1;
                  break;
               case 65537:
                  code = 2;
                  break;
               case 65538:
                  code = 3;
                  break;
               case 0:
                  code = 4;
                  break;
               case 1:
                  code = 5;
                  break;
               default:
                  code = 0;
            }
            break;
         case 2:
         case 3:
            code = 10;
            break;
         case 4:
            switch (DataDvd.sDeviceType) {
               case 1:
                  code = 7;
                  break;
               case 2:
                  code = 14;
                  break;
               case 3:
                  code = 13;
                  break;
               default:
                  code = 0;
            }
            break;
         case 5:
            code = 12;
            break;
         case 6:
            code = 8;
            break;
         case 7:
            code = 11;
            break;
         case 8:
         case 10:
            code = 13;
            break;
         default:
            code = 0;
      }

      // When modeFlag is 1, code 16 replaces whatever the source switch chose.
      return (byte) (DataMain.modeFlag == 1 ? 16 : code);
   }

   /**
    * Static helper used by updateRunnable. It passes its arguments on to the handler's
    * sendTextPacket.
    */
   public static void forwardText(CAR_0443_WC2_OULANDE handler, byte page, String text) {
      handler.sendTextPacket(page, text);
   }

   /**
    * Sends up to 15 characters of text as one frame: 227, 32, the page byte, then two bytes per
    * character. A null text is sent as an empty string, so the frame carries only zeros after the
    * header.
    */
   public final void sendTextPacket(byte page, String text) {
      // Null is replaced before the length is read, so value.length() always has a string to work
      // on.
      String value = text;
      if (text == null) {
         value = "";
      }

      // The frame is 3 header bytes plus 15 characters at 2 bytes each, which is 33. That leaves
      // the last two of the 35 slots at 0, as are any slots after a shorter text. For example,
      // character 14 goes to slots 31 and 32.
      int[] frame = new int[35];
      frame[0] = 227;
      frame[1] = 32;
      // page is a signed byte, so -44 is stored as -44 and not 212. The character bytes are all
      // masked to 0 to 255.
      frame[2] = page;
      byte count;
      // Longer text is cut to its first 15 characters rather than split across frames.
      if (value.length() >= 15) {
         count = 15;
      } else {
         count = (byte) value.length();
      }

      // Each character is sent as two bytes, high byte first
      for (int index = 0; index < count; ++index) {
         // The two masks keep only the low 16 bits of each value. For example, 'A' (65) gives 0
         // and 65.
         int codePoint = value.codePointAt(index);
         int position = (index << 1) + 3;
         frame[position] = (codePoint >> 8) & 255;
         frame[position + 1] = (codePoint >> 0) & 255;
      }

      ToolkitDev.writeMcu(frame);
   }

   /**
    * Builds a 15-byte status line of header bytes, the mode code and source text, then sends it
    * after a leading 227. Radio (app 1), DVD (4), TV (6) and media apps 8 and 9 fill positions 3
    * onward. Any other source sends only the header, the mode code and spaces.
    */
   public static void updateDisplay() {
      int[] text = new int[15];

      // Start with a line of spaces
      for (int index = 0; index < 15; ++index) {
         text[index] = 32;
      }

      // The first two text bytes are a fixed header and the third is the mode code. The rest stays
      // as spaces unless the current source fills it below.
      text[0] = 13;
      text[1] = 210;
      text[2] = computeModeCode();
      int source = DataMain.sAppId;
      if (source != 1) {
         if (source != 4) {
            if (source != 6) {
               // Media text is filled only when the track count is non-zero. Otherwise only the
               // header and spaces go out.
               if ((source == 8 || source == 9) && DataMain.sTrackCnt != 0) {
                  int counter = DataMain.sTrack;
                  // Three-digit counter, then a space, then mm and ss with no separator. For
                  // example, counter 7 and 125 seconds give "007 0205".
                  text[3] = counter / 100 % 10 + 48;
                  text[4] = counter / 10 % 10 + 48;
                  text[5] = counter % 10 + 48;
                  text[6] = 32;
                  int seconds = DataMain.sPlayTime;
                  text[7] = seconds / 60 / 10 + 48;
                  text[8] = seconds / 60 % 10 + 48;
                  text[9] = seconds % 60 / 10 + 48;
                  text[10] = seconds % 60 % 10 + 48;
               }
            } else if (DataTv.sTvType == 1) {
               int integerPart = DataTv.sChannel;
               // The tens digit is written only for values of 10 or more, so 5 shows as " 5" and
               // not "05".
               if (integerPart / 10 > 0) {
                  text[3] = integerPart / 10 + 48;
               }

               text[4] = integerPart % 10 + 48;
               text[5] = 45;
               // The text reads "-" followed by digits with a dot before the last two. For
               // example, fraction 10750 gives "107.50", and a zero leading digit is left as a
               // space.
               int fraction = DataTv.sFreq / 100;
               int highDigit = fraction / 10000;
               if (highDigit > 0) {
                  text[6] = highDigit + 48;
               }

               text[7] = fraction % 10000 / 1000 + 48;
               text[8] = fraction % 1000 / 100 + 48;
               text[9] = 46;
               text[10] = fraction % 100 / 10 + 48;
               text[11] = fraction % 10 / 1 + 48;
            }
         } else if (DataDvd.sTotalTrack != 0) {
            int counter = DataDvd.sPlayTrack;
            text[3] = counter / 100 % 10 + 48;
            text[4] = counter / 10 % 10 + 48;
            text[5] = counter % 10 + 48;
            text[6] = 32;
            int seconds = DataDvd.sPlayTime;
            text[7] = seconds / 60 / 10 + 48;
            text[8] = seconds / 60 % 10 + 48;
            text[9] = seconds % 60 / 10 + 48;
            text[10] = seconds % 60 % 10 + 48;
         }
      } else {
         int modeCode = DataRadio.sBand;
         // Mode codes 65536 to 65538 take the second branch, which shows a decimal point. All
         // other codes show a plain 3- or 4-digit number.
         if (modeCode - 65536 != 0 && 1 != modeCode - 65536 && 2 != modeCode - 65536) {
            // Both radio branches put '0' and a preset digit at positions 3 and 4, leave position
            // 5 as a space and start the frequency at position 6.
            text[3] = 48;
            int secondByte = DataRadio.sChannel;
            // This maps the low byte into the range 1 to 6, so 6 and 12 show '6' and 7 shows '1'.
            // Only 0 shows '0'.
            if ((secondByte & 255) % 6 == 0 && (secondByte & 255) != 0) {
               text[4] = 54;
            } else {
               text[4] = (secondByte & 255) % 6 + 48;
            }

            int digits = DataRadio.sFreq;
            // Values below 1000 take three places. For example, 531 gives "531" and 1053 gives
            // "1053".
            if (digits / 1000 == 0) {
               text[6] = digits % 1000 / 100 + 48;
               text[7] = digits % 100 / 10 + 48;
               text[8] = digits % 10 + 48;
            } else {
               text[6] = digits / 1000 + 48;
               text[7] = digits % 1000 / 100 + 48;
               text[8] = digits % 100 / 10 + 48;
               text[9] = digits % 10 + 48;
            }
         } else {
            text[3] = 48;
            int secondByte = DataRadio.sChannel;
            if ((secondByte & 255) % 6 == 0 && (secondByte & 255) != 0) {
               text[4] = 54;
            } else {
               text[4] = (secondByte & 255) % 6 + 48;
            }

            int digits = DataRadio.sFreq;
            // A zero ten-thousands digit becomes a space, since 32 + 0 is a space. For example,
            // 8750 gives " 87.5" and 10170 gives "101.7".
            text[6] = digits / 10000 == 0 ? digits / 10000 + 32 : digits / 10000 + 48;
            text[7] = digits % 10000 / 1000 + 48;
            text[8] = digits % 1000 / 100 + 48;
            text[9] = 46;
            // Only one digit follows the point, so positions 11 to 14 stay spaces.
            text[10] = digits % 100 / 10 + 48;
         }
      }

      // The array sent is 16 ints: 227, then the 15 text bytes.
      int[] frame = new int[16];
      frame[0] = 227;
      for (int index = 0; index < 15; ++index) {
         // The byte cast turns values above 127 into negative ints, so header 210 is passed on as
         // -46.
         frame[index + 1] = (byte) text[index];
      }

      ToolkitDev.writeMcu(frame);
   }

   @Override
   public void onInit() {
      // settings is filled before any registration. landscapeOnly starts at 0 and only the checks
      // below change it.
      ModuleConfig config = this.settings;
      config.packageNames = new String[]{"com.valdetra.canbus"};
      config.primaryEnabled = 1;
      config.secondaryEnabled = 1;
      config.extraEnabled = 0;
      config.syncEnabled = 1;
      config.keysEnabled = 1;
      config.landscapeOnly = 0;
      // This registration is made for every source, and onRelease removes it.
      EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
      // Two sources force landscapeOnly. The other four register the clock, display and
      // screen-text updates, which onRelease removes again.
      switch (CanBusState.lastSource) {
         case 443:
         case 7012795:
            this.settings.landscapeOnly = 1;
            break;
         case 6357436:
         case 8847803:
         case 9175483:
         case 14418363:
            CanbusFactory.addToQueueJ(this.timeRunnable);
            CanbusFactory.addToQueueJ(this.displayRunnable);
            EventMain.screenEvents.addNotify(this.updateRunnable, 1);
      }

      // This runs after the switch so that a portrait configuration (orientation 1) always clears
      // landscapeOnly, even for the sources that set it.
      if (App.getInstance().getResources().getConfiguration().orientation == 1) {
         this.settings.landscapeOnly = 0;
      }

   }

   @Override
   public void onRelease() {
      // Removes every registration onInit can make, even for sources where onInit made none of the
      // queue or screen-event ones.
      EventMain.NE_ACC_ON.removeNotify(this.startTask);
      BusSender.removeCallbacks(this.pollTask);
      CanbusFactory.removeFromQueueJ(this.timeRunnable);
      CanbusFactory.removeFromQueueJ(this.displayRunnable);
      EventMain.screenEvents.removeNotify(this.updateRunnable);
   }

   @Override
   public void register(IModuleCallback callback, int slot, int mask) {
      // Slots outside 0 to 151 are ignored without a reply.
      if (slot >= 0 && slot < 152) {
         // Params 1031 and 1032 from type-50 frames lie outside this range, so a register call for
         // them gets no reply. mask is not used.
         ModuleCallbackList.update(callback, slot, CanBusState.slotValues[slot]);
      }

   }

   @Override
   public void cmd(int command, int[] ints, float[] floats, String[] strings) {
      // Command 0 sends 61 with ints[0] and ints[1], command 1 sends 27 with the same two, command
      // 2 sends 111 with ints[0] to ints[3], and command 1003 sends a fixed frame. Commands 0 to 2
      // read ints without a length check, so a shorter array throws
      // ArrayIndexOutOfBoundsException. Any other command, or 1029 failing hasLength(ints, 3),
      // sends nothing.
      if (command != 0) {
         if (command != 1) {
            if (command != 2) {
               if (command != 1003) {
                  if (command == 1029 && hasLength(ints, 3)) {
                     // Touch X is scaled to 0–1023 across the screen width and Y to 0–1000 down
                     // the height. For example, x=512 on a width of 1024 gives 511. Each value is
                     // sent as two bytes, high byte first.
                     int scaledX = ints[1] * 1023 / ObjApp.getWidth();
                     int scaledY = ints[2] * 1000 / ObjApp.getHeight();
                     // ints[0] of 0 sends flag 1 and ints[0] of 1 sends flag 0. Any other value
                     // sends nothing.
                     if (ints[0] == 0) {
                        ToolkitDev.writeMcu(new int[]{227, 6, 44, 1, scaledX >> 8 & 255, scaledX >> 0 & 255, scaledY >> 8 & 255, scaledY >> 0 & 255, 0});
                     } else if (ints[0] == 1) {
                        ToolkitDev.writeMcu(new int[]{227, 6, 44, 0, scaledX >> 8 & 255, scaledX >> 0 & 255, scaledY >> 8 & 255, scaledY >> 0 & 255, 0});
                     }
                  }
               } else {
                  ToolkitDev.writeMcu(new int[]{227, 2, -3, 1, 1});
               }
            } else {
               ToolkitDev.writeMcu(new int[]{227, 4, 111, ints[0], ints[1], ints[2], ints[3]});
            }
         } else {
            ToolkitDev.writeMcu(new int[]{227, 2, 27, ints[0], ints[1]});
         }
      } else {
         ToolkitDev.writeMcu(new int[]{227, 2, 61, ints[0], ints[1]});
      }

   }

   @Override
   public void parseFrame(byte[] data, int start, int length) {
      // The second byte of the frame selects the message type. The payload starts at start + 2.
      switch (data[start + 1]) {
         case -32: {
            int offset = start + 2;
            // A state is acted on only when it differs from the previous one, so repeated frames
            // do not repeat the key. Each recognised state sends a press (0) followed at once by a
            // release (1).
            if (this.lastState != data[offset]) {
               this.lastState = data[offset];
               // Case labels are signed byte values. A state not listed is still stored in
               // lastState, so a repeat of that state is also skipped.
               switch (data[offset]) {
                  case 32:
                     BusSender.sendKey(75, 0);
                     BusSender.sendKey(75, 1);
                     break;
                  case 33:
                  case 34:
                     BusSender.sendKey(74, 0);
                     BusSender.sendKey(74, 1);
                     break;
                  case 36:
                  case 39:
                     BusSender.sendKey(54, 0);
                     BusSender.sendKey(54, 1);
                     break;
                  case 37:
                     BusSender.sendKey(76, 0);
                     BusSender.sendKey(76, 1);
                     break;
                  case 38:
                     BusSender.sendKey(53, 0);
                     BusSender.sendKey(53, 1);
                     break;
                  default:
                     break;
               }
            }
            break;
         }
         case -16:
            // -16 is 0xf0 as a signed byte. The name runs from byte 2 to the end of the frame, so
            // length counts from start, and the platform default charset decodes it.
            CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
            break;
         case 17: {
            // Byte 4 is the key id and byte 5 the state. Only states 0 and 1 send keys.
            byte keyCode = data[start + 4];
            byte keyState = data[start + 5];
            this.code = keyCode & 255;
            int index = 0;
            // If no entry matches, index ends equal to the map length, and the range checks below
            // then skip the key.
            while (index < this.channelMap.length) {
               if (this.code != this.channelMap[index][0]) {
                  index++;
                  continue;
               }
               if (this.code != 0) {
                  this.savedIndex = index;
               }
               break;
            }

            int state = keyState & 255;
            // A press uses the current match. A release (0) uses the index saved at press time, so
            // the release goes to the key that was pressed even if this frame carries a different
            // code. After a release, 255 marks "nothing pending".
            if (state == 1) {
               if (index < this.channelMap.length) {
                  BusSender.sendKey(this.channelMap[index][1], 0);
               }
            } else if (state == 0) {
               int saved = this.savedIndex;
               if (saved < this.channelMap.length && saved != 255) {
                  BusSender.sendKey(this.channelMap[saved][1], 1);
               }
               this.savedIndex = 255;
            }

            // The angle from bytes 9 and 8 is sent on every type-17 frame, whatever the key state.
            CanbusFactory.sendSteerAngleSigned16(data[start + 9] & 255, data[start + 8] & 255, true, 540);
            break;
         }
         case 18: {
            byte flags = data[start + 4];
            // reverseFlag swaps which of bits 7 and 6 goes to params 1 and 2.
            if (CanBusState.reverseFlag == 0) {
               CanbusFactory.sendParam(1, flags >> 7 & 1);
               CanbusFactory.sendParam(2, flags >> 6 & 1);
            } else {
               CanbusFactory.sendParam(1, flags >> 6 & 1);
               CanbusFactory.sendParam(2, flags >> 7 & 1);
            }

            CanbusFactory.sendParam(3, flags >> 5 & 1);
            CanbusFactory.sendParam(4, flags >> 4 & 1);
            CanbusFactory.sendParam(5, flags >> 3 & 1);
            // Bit 2 always goes to param 0, whatever reverseFlag holds. For example, 0x84 with
            // reverseFlag 0 gives param 1 = 1 and param 0 = 1, with the rest 0.
            CanbusFactory.sendParam(0, flags >> 2 & 1);
            break;
         }
         case 24: {
            // Byte pairs are read high byte first. The masks undo Java's sign extension, so 0x01
            // 0x2C gives 300 and not a negative value.
            CanbusFactory.sendParam(122, data[start + 2] << 8 & '\uff00' | data[start + 3] & 255);
            CanbusFactory.sendParam(123, data[start + 4] << 8 & '\uff00' | data[start + 5] & 255);
            CanbusFactory.sendParam(124, data[start + 6] & 255);
            CanbusFactory.sendParam(125, data[start + 7] & 255);
            CanbusFactory.sendParam(126, data[start + 8] & 255);
            CanbusFactory.sendParam(127, data[start + 9] & 255);
            CanbusFactory.sendParam(128, data[start + 10] & 255);
            CanbusFactory.sendParam(129, data[start + 11] & 255);
            // Param 130 is bytes 12 and 13 as one 16-bit value with byte 12 high, passed in a
            // one-element int array.
            CanbusFactory.sendParam(130, new int[]{data[start + 13] & 255 | data[start + 12] << 8 & '\uff00'});
            break;
         }
         case 26: {
            // widgetSlots is updated under id 1049 twice: first item 12 with bit 7 of byte 4, then
            // item 11 with a packed value.
            ModuleCallbackList[] slots = CanBusState.widgetSlots;
            int offset = start + 4;
            ModuleCallbackList.update(slots, 1049, new int[]{12, data[offset] >> 7 & 1}, null, null);
            Type1Xp1Data.WCCanbusRightAndLeft360View(data[offset] >> 0 & 1, data[offset] >> 1 & 1, data[offset] >> 2 & 1);
            int lowBit = data[offset] >> 0 & 1;
            // Bit 1 of byte 4 goes to bit 4, bit 0 to bit 3, and the low bit of DataMain.sLamplet
            // to bit 6. For example, byte 0x03 with sLamplet 1 gives 16 + 8 + 64 = 88.
            ModuleCallbackList.update(slots, 1049, new int[]{11, (data[offset] >> 1 & 1) << 4 & 16 | lowBit << 3 & 8 | DataMain.sLamplet << 6 & 64}, null, null);
            break;
         }
         case 31: {
            int first = start + 2;
            // Byte 2 gives bit 7 to param 146 and its low four bits to param 147, so 0x85 gives 1
            // and 5. Byte 3 gives bits 7 to 4 to params 148 to 151.
            CanbusFactory.sendParam(146, new int[]{data[first] >> 7 & 1});
            CanbusFactory.sendParam(147, data[first] >> 0 & 15);
            int second = start + 3;
            CanbusFactory.sendParam(148, new int[]{data[second] >> 7 & 1});
            CanbusFactory.sendParam(149, data[second] >> 6 & 1);
            CanbusFactory.sendParam(150, data[second] >> 5 & 1);
            CanbusFactory.sendParam(151, data[second] >> 4 & 1);
            break;
         }
         case 33: {
            // Byte 2 is the id and byte 3 the state. Unlike type 17, any non-zero state counts as
            // a press.
            this.mode = data[start + 2] & 255;
            byte keyState = data[start + 3];
            int index = 0;
            while (index < this.keyMap.length) {
               if (this.mode != this.keyMap[index][0]) {
                  index++;
                  continue;
               }
               if (this.mode != 0) {
                  this.pendingIndex = index;
               }
               break;
            }

            // This is the same press/release scheme as type 17, using keyMap and pendingIndex.
            if ((keyState & 255) != 0) {
               if (index < this.keyMap.length) {
                  BusSender.sendKey(this.keyMap[index][1], 0);
               }
               // A press ends here, so the release handling below runs only for state 0.
               break;
            }

            int pending = this.pendingIndex;
            if (pending < this.keyMap.length && pending != 255) {
               BusSender.sendKey(this.keyMap[pending][1], 1);
            }
            this.pendingIndex = 255;
            break;
         }
         case 34: {
            // Target and level are signed bytes, so a level byte of 0x80 or above compares as
            // negative.
            byte target = data[start + 2];
            byte level = data[start + 3];
            // Target 1 is the fan and targets 2 to 5 share one temperature level. Other targets
            // are ignored.
            if (target != 1) {
               if (target != 2 && target != 3 && target != 4 && target != 5) {
                  break;
               }

               int current = this.tempLevel;
               if (level != current) {
                  if (level > current) {
                     // The change is replayed as repeated presses followed by a single release.
                     // For example, going from level 2 to 5 sends three key-31 presses, then one
                     // release. Levels are compared as signed bytes.
                     for (int step = 0; step < level - this.tempLevel; ++step) {
                        BusSender.sendKey(31, 0);
                     }

                     BusSender.sendKey(31, 1);
                  } else if (level < current) {
                     for (int step = 0; step < this.tempLevel - level; ++step) {
                        BusSender.sendKey(30, 0);
                     }

                     BusSender.sendKey(30, 1);
                  }

                  // The stored level always becomes this frame's level, so the next frame steps
                  // from it.
                  this.tempLevel = level;
               }
               break;
            }

            // The fan follows the same scheme, with key 7 for up and key 8 for down. For example,
            // going from 4 to 1 sends three key-8 presses and one release.
            int current = this.fanLevel;
            if (level != current) {
               if (level > current) {
                  for (int step = 0; step < level - this.fanLevel; ++step) {
                     BusSender.sendKey(7, 0);
                  }

                  BusSender.sendKey(7, 1);
               } else if (level < current) {
                  for (int step = 0; step < this.fanLevel - level; ++step) {
                     BusSender.sendKey(8, 0);
                  }

                  BusSender.sendKey(8, 1);
               }

               this.fanLevel = level;
            }
            break;
         }
         case 49: {
            byte first = data[start + 2];
            byte second = data[start + 3];
            byte third = data[start + 4];
            byte airMode = data[start + 6];
            byte airLevel = data[start + 7];
            // Single flags come from bytes 2 to 4. Byte 5 is not read, byte 6 is the air mode, and
            // byte 7 gives the level for param 21.
            CanbusFactory.sendParam(10, first >> 6 & 1);
            CanbusFactory.sendParam(13, first >> 3 & 1);
            CanbusFactory.sendParam(11, second >> 6 & 1);
            CanbusFactory.sendParam(12, second >> 4 & 1);
            CanbusFactory.sendParam(14, second >> 2 & 1);
            CanbusFactory.sendParam(16, third >> 5 & 1);
            CanbusFactory.sendParam(65, third >> 4 & 1);
            int value18 = 0;
            int value19 = 0;
            int value20 = 0;
            // Only air modes 3, 12, 5 and 6 set any of params 18 to 20. Other values clear all
            // three.
            switch (airMode) {
               case 3:
                  value20 = 1;
                  break;
               case 12:
                  value18 = 1;
                  value20 = 1;
                  break;
               case 5:
                  value19 = 1;
                  value20 = 1;
                  break;
               case 6:
                  value19 = 1;
                  break;
               default:
                  break;
            }

            CanbusFactory.sendParam(18, value18);
            CanbusFactory.sendParam(19, value19);
            CanbusFactory.sendParam(20, value20);
            CanbusFactory.sendParam(21, airLevel & 255);
            // Both temperature bytes are read unsigned before the 254 and 255 checks.
            int firstTemp = data[start + 8] & 255;
            int secondTemp = data[start + 9] & 255;
            // The property swaps which byte goes to param 27 and which to 28. In both cases 254 is
            // reported as -2 and 255 as -3.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
               if (firstTemp == 254) {
                  CanbusFactory.sendParam(28, -2);
               } else if (firstTemp == 255) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, firstTemp);
               }

               if (secondTemp == 254) {
                  CanbusFactory.sendParam(27, -2);
               } else if (secondTemp == 255) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, secondTemp);
               }
            } else {
               if (firstTemp == 254) {
                  CanbusFactory.sendParam(27, -2);
               } else if (firstTemp == 255) {
                  CanbusFactory.sendParam(27, -3);
               } else {
                  CanbusFactory.sendParam(27, firstTemp);
               }

               if (secondTemp == 254) {
                  CanbusFactory.sendParam(28, -2);
               } else if (secondTemp == 255) {
                  CanbusFactory.sendParam(28, -3);
               } else {
                  CanbusFactory.sendParam(28, secondTemp);
               }
            }
            break;
         }
         case 50: {
            int highA = data[start + 4] & 255;
            int lowA = data[start + 5] & 255;
            int highB = data[start + 6] & 255;
            int lowB = data[start + 7] & 255;
            // Bytes 4–5 and 6–7 form two 16-bit values, high byte first. The first goes to param
            // 1032, and the second to param 1031 and to widget id 1049 as item 1. For example,
            // 0x01 0xF4 gives 500.
            CanbusFactory.sendParam(1032, highA << 8 | lowA);
            int valueB = highB << 8 | lowB;
            CanbusFactory.sendParam(1031, new int[]{valueB});
            ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, valueB}, null, null);
            // Bytes 8, 11 and 15 go unchanged to params 119 to 121, and the bytes between them are
            // not read.
            CanbusFactory.sendParam(119, data[start + 8] & 255);
            CanbusFactory.sendParam(120, data[start + 11] & 255);
            CanbusFactory.sendParam(121, data[start + 15] & 255);
            break;
         }
         case 52: {
            // These are 24-bit and 16-bit values, high byte first. For example, 0x01 0x86 0xA0
            // gives 100000.
            int mileage = data[start + 6] << 16 & 16711680 | data[start + 7] << 8 & '\uff00' | data[start + 8] & 255;
            int fuel = data[start + 9] << 8 & '\uff00' | data[start + 10] & 255;
            int remainingMileage = data[start + 11] << 16 & 16711680 | data[start + 12] << 8 & '\uff00' | data[start + 13] & 255;
            int averageFuel = data[start + 14] << 8 & '\uff00' | data[start + 15] & 255;
            CanbusFactory.sendParam(115, new int[]{mileage});
            CanbusFactory.sendParam(116, new int[]{fuel});
            CanbusFactory.sendParam(117, new int[]{remainingMileage});
            CanbusFactory.sendParam(118, new int[]{averageFuel});
            // The same four values are also broadcast, after the params are sent.
            Intent intent = new Intent();
            intent.putExtra("driving_mile", mileage);
            intent.putExtra("driving_fuel", fuel);
            intent.putExtra("driving_lmile", remainingMileage);
            intent.putExtra("driving_averagefuel", averageFuel);
            intent.setAction("syu.intent.action.oulande");
            // The extras carry the same values just sent as params 115 to 118.
            App.getInstance().sendBroadcast(intent);
            break;
         }
         case 54: {
            byte first = data[start + 2];
            byte second = data[start + 3];
            // Bits 7 to 3 of byte 2 go to params 98 to 102, and bits 7 and 6 of byte 3 go to
            // params 103 and 104.
            CanbusFactory.sendParam(98, first >> 7 & 1);
            CanbusFactory.sendParam(99, first >> 6 & 1);
            CanbusFactory.sendParam(100, first >> 5 & 1);
            CanbusFactory.sendParam(101, first >> 4 & 1);
            CanbusFactory.sendParam(102, first >> 3 & 1);
            CanbusFactory.sendParam(103, second >> 7 & 1);
            CanbusFactory.sendParam(104, second >> 6 & 1);
            break;
         }
         case 65: {
            // Bytes 2 to 5 go through Type1Xp1Data.CarGetRadarDistance to radarRl, radarRml,
            // radarRmr and radarRr. Bytes 6 to 9 are also kept raw for the change check.
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 255));
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 255));
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 255));
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 255));
            int keyA = data[start + 6] & 255;
            int keyB = data[start + 7] & 255;
            int keyC = data[start + 8] & 255;
            int keyD = data[start + 9] & 255;
            // All four bytes at 255 clear the power flag. Any change while modeFlag is 0 sets the
            // flag and restarts the pending task with a countdown of 4.
            if (keyA == 255 && keyB == 255 && keyC == 255 && keyD == 255) {
               HandlerMain.radar(0);
            } else if ((CanbusState.RadarFl != keyA || CanbusState.RadarFml != keyB || CanbusState.RadarFmr != keyC || CanbusState.RadarFr != keyD) && DataMain.modeFlag == 0) {
               HandlerMain.radar(1);
               CanbusState.radarnum = 4;
               BusSender.post(CanbusState.countdownTask);
            }

            // The last values are stored on every frame, so the next comparison is always against
            // this frame, including an all-255 frame.
            CanbusState.RadarFl = keyA;
            CanbusState.RadarFml = keyB;
            CanbusState.RadarFmr = keyC;
            CanbusState.RadarFr = keyD;
            // The front distances are sent on every frame, the all-255 one included, after the raw
            // bytes are stored.
            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[start + 6] & 255));
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[start + 7] & 255));
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[start + 8] & 255));
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[start + 9] & 255));
            break;
         }
         case 72:
            // Bytes 4 to 7, unsigned, go to params 131 to 134. Bytes 2 and 3 are not read.
            CanbusFactory.sendParam(131, data[start + 4] & 255);
            CanbusFactory.sendParam(132, data[start + 5] & 255);
            CanbusFactory.sendParam(133, data[start + 6] & 255);
            CanbusFactory.sendParam(134, data[start + 7] & 255);
            break;
         case 97: {
            int first = start + 2;
            // Each param takes a bit field. Byte 2 gives bit 6, bits 5–4 and bits 2–0; byte 3
            // gives bits 7–5, 4–3 and 2–0; byte 4 gives bits 7–6, 5–4, 3, 2–1 and 0. The masks
            // drop the sign extension, so byte 3 = 0xA9 gives 5, 1 and 1.
            CanbusFactory.sendParam(135, new int[]{data[first] >> 6 & 1});
            CanbusFactory.sendParam(136, data[first] >> 4 & 3);
            CanbusFactory.sendParam(137, data[first] >> 0 & 7);
            int second = start + 3;
            CanbusFactory.sendParam(138, new int[]{data[second] >> 5 & 7});
            CanbusFactory.sendParam(139, data[second] >> 3 & 3);
            CanbusFactory.sendParam(140, data[second] >> 0 & 7);
            int third = start + 4;
            CanbusFactory.sendParam(141, new int[]{data[third] >> 6 & 3});
            CanbusFactory.sendParam(142, data[third] >> 4 & 3);
            CanbusFactory.sendParam(143, data[third] >> 3 & 1);
            CanbusFactory.sendParam(144, data[third] >> 1 & 3);
            CanbusFactory.sendParam(145, data[third] >> 0 & 1);
            break;
         }
         case 116:
            // Bytes 2 to 9, unsigned, go to params 106 to 113 in order.
            CanbusFactory.sendParam(106, data[start + 2] & 255);
            CanbusFactory.sendParam(107, data[start + 3] & 255);
            CanbusFactory.sendParam(108, data[start + 4] & 255);
            CanbusFactory.sendParam(109, data[start + 5] & 255);
            CanbusFactory.sendParam(110, data[start + 6] & 255);
            CanbusFactory.sendParam(111, data[start + 7] & 255);
            CanbusFactory.sendParam(112, data[start + 8] & 255);
            CanbusFactory.sendParam(113, data[start + 9] & 255);
            break;
         default:
            break;
      }
   }

   @Override
   public ModuleObject get(int i, int[] ints, float[] floats, String[] strings) {
      // Every get request returns null.
      return null;
   }
}
