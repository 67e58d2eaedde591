/*
 * Translates between the head unit and a CAN bus panel in both directions. Incoming frames reach
 * parseFrame, which dispatches on their first byte to key handling, page jumps, radar distances
 * and climate parameters. Outgoing MCU frames all begin with 227 and carry the current source with
 * track or tuner details, the volume, the clock, and a frame sent three times whose fifth byte
 * alternates between two values. onInit hooks the periodic tasks and the sound and radio events
 * that drive these outgoing frames, and onRelease removes the same hooks. The held-key fields are
 * shared between parseFrame and repeatTask, and toggle is shared between onInit and cmd.
 */
package app.canbus;

import module.sound.DataSound;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import module.canbus.analysis.Type1Xp1Data;
import dev.ToolkitDev;
import module.dvd.DataDvd;
import module.canbus.DataCanbus;
import module.bt.DataBt;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.HandlerRadio;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.main.HandlerMain;
import module.main.DataMain;
import util.JumpPage;
import util.ModuleCallbackList;
import module.sound.EventSound;

public class PanelController extends BaseModule {
   /**
    * Count of countdownTask runs still to skip. Each run lowers it by one while it is positive,
    * and any run that finds it at zero sends the status frame, so at its initial 0 every run sends
    * the frame.
    */
   public int countdown = 0;
   /**
    * Last key code read from a type-32 frame, kept between calls.
    */
   public int keyCode = 0;
   /**
    * Each row pairs a panel key code (column 0) with the code handed to BusSender.sendKey (column
    * 1); e.g. panel key 21 is sent as 6. Row order matters because selectedIndex stores a row
    * index.
    */
   public int[][] keyMap = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {9, 18}, {10, 26}, {21, 6}, {22, 29}, {135, 25}};
   /**
    * Non-zero while a mapped key is held. A press is acted on only when it is 0, so a second press
    * before release or timeout is ignored.
    */
   public byte repeatCount = 0;
   /**
    * Row in keyMap of the key being held, or 255 for none. The release branch uses this row rather
    * than the row found for the release frame, then clears it back to 255.
    */
   public int selectedIndex = 255;
   // Stops the held-key repeat after more than five runs
   public Runnable repeatTask = new Runnable() {
      @Override
      public void run() {
         PanelController controller = PanelController.this;
         // A press sets the count to 1, so runs raise it to 2, 3, 4, 5 and then 6. The fifth run
         // therefore cancels the task and resets the count to 0, so the next press is accepted
         // again.
         if(++controller.repeatCount > 5) {
            BusSender.cancelTask(controller.repeatTask);
            PanelController.this.repeatCount = 0;
         }
      }
   };
   /**
    * Always 0 or 1. It picks which pairValues entry goes into the next burst of 227, 51 frames and
    * is flipped after each burst.
    */
   public int toggle = 0;
   public int[] pairValues = new int[]{34, 204};
   /**
    * Runs from the CanbusFactory queue and again on every radio frequency or band change, so the
    * status frame follows tuner changes without waiting for the queue.
    */
   public Runnable countdownTask = new Runnable() {
      @Override
      public void run() {
         PanelController controller = PanelController.this;
         int remaining = controller.countdown;
         if(remaining > 0) {
            remaining--;
            controller.countdown = remaining;
         }

         if(controller.countdown == 0) {
            controller.sendStatus();
         }
      }
   };
   /**
    * Triggered by volume-source and mute changes to resend the volume frame.
    */
   public Runnable refreshTask = new Runnable() {
      @Override
      public void run() {
         PanelController.this.sendTempLimit();
      }
   };
   // Sends the current time; the last byte flags PM (bit 7) and 12-hour mode (bit 6)
   public Runnable clockTask = new Runnable() {
      @Override
      public void run() {
         Time time = new Time(Time.getCurrentTimezone());
         time.setToNow();
         // 1 when the system clock is in 12-hour format; this value also becomes bit 6 of the last
         // byte.
         int twelveHour = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
         int hour;
         int pm;
         // Only hours 13 to 23 are shifted and flagged; e.g. 15:20 in 12-hour mode goes out as
         // hour 3, minute 20, last byte 192 cast to a signed byte. In 24-hour mode the hour is
         // sent unchanged with both flags clear.
         if(twelveHour != 0 && (hour = time.hour) > 12) {
            time.hour = hour - 12;
            pm = 1;
         } else {
            pm = 0;
         }

         ToolkitDev.writeMcu(227, -58, 4, 1, time.hour, time.minute, (byte)(pm << 7 | twelveHour << 6));
      }
   };

   /**
    * Builds a ten-entry payload of 192 and 8 followed by eight data bytes. It fills the source
    * codes and then the source-specific details, and writes the result with 227 in front. Sources
    * other than 1, 4, 8 and 9 leave entries 4 to 9 at their default of 0.
    */
   public final void sendStatus() {
      byte length = 10;
      int[] payload = new int[length];
      byte index = 0;
      payload[0] = 192;
      payload[1] = 8;
      this.fillModeCodes(payload);
      int mode = DataMain.sAppId;
      // Branches on the active source: 1 reads the radio, 4 the disc player, and 8 and 9 the main
      // media player.
      if(mode != 1) {
         if(mode != 4) {
            if(mode == 8 || mode == 9) {
               // Track number and track count go out as 16-bit values, low byte first, followed by
               // the playing time as minutes and seconds; e.g. 125 seconds gives 2 and 5.
               payload[4] = DataMain.sTrack & 255;
               payload[5] = DataMain.sTrack >> 8 & 255;
               payload[6] = DataMain.sTrackCnt & 255;
               payload[7] = DataMain.sTrackCnt >> 8 & 255;
               payload[8] = DataMain.sPlayTime / 60;
               payload[9] = DataMain.sPlayTime % 60;
            }
         } else if(DataDvd.sDeviceType == 1) {
            // Device type 1 gets a one-byte track count and track number, and the time split into
            // hours, minutes and seconds; e.g. 3725 seconds gives 1, 2 and 5.
            payload[4] = 0;
            payload[5] = DataDvd.sTotalTrack & 255;
            payload[6] = DataDvd.sPlayTrack & 255;
            payload[7] = DataDvd.sPlayTime / 3600;
            payload[8] = DataDvd.sPlayTime % 3600 / 60;
            payload[9] = DataDvd.sPlayTime % 60;
         } else {
            // Other device types send the 16-bit track number and total, low byte first, then
            // minutes and seconds.
            payload[4] = DataDvd.sPlayTrack & 255;
            payload[5] = DataDvd.sPlayTrack >> 8 & 255;
            payload[6] = DataDvd.sTotalTrack & 255;
            payload[7] = DataDvd.sTotalTrack >> 8 & 255;
            payload[8] = DataDvd.sPlayTime / 60;
            payload[9] = DataDvd.sPlayTime % 60;
         }
      } else {
         int elapsed = DataRadio.sFreq;
         int ticks = DataRadio.sChannel & 255;
         mode = DataRadio.sBand;
         // Bands 65536, 65537 and 65538 map to 1, 2 and 0, and bands 0 and 1 both map to 16. Any
         // other band leaves the entry at 0.
         if(mode == 65536) {
            payload[4] = 1;
         } else if(mode == 65537) {
            payload[4] = 2;
         } else if(mode == 65538) {
            payload[4] = 0;
         } else if(mode == 0) {
            payload[4] = 16;
         } else if(mode == 1) {
            payload[4] = 16;
         }

         // The frequency is split little-endian over two bytes; e.g. 9850 gives 122 and 38.
         payload[5] = elapsed & 255;
         payload[6] = elapsed >> 8 & 255;
         // The channel is folded into 1 to 6, with multiples of 6 (including 0) sent as 6; e.g.
         // channel 8 gives 2 and channel 12 gives 6.
         mode = ticks % 6;
         if(mode == 0) {
            payload[7] = 6;
         } else {
            payload[7] = mode;
         }

         payload[8] = 0;
         payload[9] = 0;
      }

      // Shifts the payload one place right behind the leading 227, giving an eleven-entry frame.
      int[] frame = new int[length + 1];
      frame[0] = 227;

      while(index < length) {
         ++index;
         frame[index] = payload[index - 1];
      }

      ToolkitDev.writeMcu(frame);
   }

   /**
    * Writes a pair of source codes into entries 2 and 3, chosen by the active source; e.g. source
    * 5 gives 7 and 48. For source 4 with a device type other than 1 to 3, both entries keep
    * whatever they already held. A null array is ignored.
    */
   public final void fillModeCodes(int[] codes) {
      if(codes != null && codes.length >= 3) {
         switch(DataMain.sAppId) {
         case 1:
            codes[2] = 1;
            codes[3] = 1;
            break;
         case 2:
            codes[2] = 11;
            codes[3] = 0;
            break;
         case 3:
            codes[2] = 11;
            codes[3] = 0;
            break;
         case 4:
            if(DataDvd.sDeviceType == 1) {
               codes[2] = 2;
               codes[3] = 16;
            } else if(DataDvd.sDeviceType == 2) {
               codes[2] = 8;
               codes[3] = 17;
            } else if(DataDvd.sDeviceType == 3) {
               codes[2] = 8;
               codes[3] = 17;
            }
            break;
         case 5:
            codes[2] = 7;
            codes[3] = 48;
            break;
         case 6:
            codes[2] = 3;
            codes[3] = 0;
            break;
         case 7:
            codes[2] = 6;
            codes[3] = 18;
            break;
         case 8:
         case 9:
         case 10:
            codes[2] = 8;
            codes[3] = 16;
            break;
         default:
            codes[2] = 0;
            codes[3] = 0;
         }

      }
   }

   /**
    * Sends a three-byte volume frame: 196 and 1, then a level that starts as the volume. The level
    * becomes 128 when the source is muted or the volume is 0, and then becomes 36 whenever the
    * volume exceeds 36, since that check runs last. For example, volume 20 unmuted sends 20 and
    * volume 50 sends 36.
    */
   public final void sendTempLimit() {
      int[] payload = new int[3];
      byte index = 0;
      payload[0] = 196;
      payload[1] = 1;
      payload[2] = DataSound.sVolDst;
      if(DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
         payload[2] = 128;
      }

      if(DataSound.sVolDst > 36) {
         payload[2] = 36;
      }

      int[] frame = new int[4];
      frame[0] = 227;

      // Same copy as in sendStatus: the frame becomes 227 followed by the three payload bytes.
      while(index < 3) {
         ++index;
         frame[index] = payload[index - 1];
      }

      ToolkitDev.writeMcu(frame);
   }

   /**
    * Maps a panel action code to a page jump and, for the radio codes, a band change. Codes 2 and
    * 9 both open the radio on band 65536, and codes not listed do nothing.
    */
   public final void handleKeyAction(int action) {
      switch(action) {
      case 1:
         JumpPage.radio();
         HandlerRadio.update(0, 0);
         break;
      case 2:
         JumpPage.radio();
         HandlerRadio.update(0, 65536);
         break;
      case 3:
         JumpPage.radio();
         HandlerRadio.update(0, 65537);
         break;
      case 4:
         JumpPage.navi();
         break;
      case 5:
         JumpPage.audioPlayer();
         break;
      case 6:
         // Source 333 changes what codes 6 and 7 open. With it, 6 opens the audio player and 7 the
         // Bluetooth AV page; otherwise 6 opens the Bluetooth AV page and 7 the aux page.
         if(CanBusState.lastSource == 333) {
            JumpPage.audioPlayer();
         } else {
            JumpPage.btPageBtAvForce();
         }
         break;
      case 7:
         if(CanBusState.lastSource == 333) {
            JumpPage.btPageBtAvForce();
         } else {
            JumpPage.aux();
         }
         break;
      case 8:
         JumpPage.aux();
         break;
      case 9:
         JumpPage.radio();
         HandlerRadio.update(0, 65536);
         break;
      case 10:
         JumpPage.audioPlayer();
         break;
      case 14:
         JumpPage.tv();
         break;
      case 15:
         HandlerMain.mcuKeyVolMute();
         break;
      case 17:
         // Phone state 5 sends key 1 and any other state sends key 0; code 18 always sends key 1.
         if(DataBt.sPhoneState == 5) {
            DataBt.sCmd.key(1);
         } else {
            DataBt.sCmd.key(0);
         }
         break;
      case 18:
         DataBt.sCmd.key(1);
      }

   }

   /**
    * No queries are answered; every call returns null.
    */
   @Override
   public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) {
      return null;
   }

   /**
    * Sets the module settings, then attaches the two queued tasks and the four event listeners
    * that onRelease detaches. For lock state 3 or 4 it sends the 227, 51 frame three times, with
    * 27 or 26 respectively as the seventh byte, and then flips toggle. Any other lock state sends
    * nothing and leaves toggle alone.
    */
   @Override
   public void onInit() {
      ModuleConfig config = this.settings;
      config.label = null;
      config.mode = 1;
      config.priority = 1;
      config.flags = 0;
      config.group = 0;
      CanbusFactory.addToQueueJ(this.countdownTask);
      EventSound.NE_VOL_SRC.addNotify(this.refreshTask, 1);
      EventSound.NE_MUTE_SRC.addNotify(this.refreshTask, 1);
      EventRadio.NE_RADIO_FREQ.addNotify(this.countdownTask, 1);
      EventRadio.NE_RADIO_BAND.addNotify(this.countdownTask, 1);
      CanbusFactory.addToQueueJ(this.clockTask);
      int lock = CanBusState.lockState;
      if(lock != 3) {
         if(lock == 4) {
            ToolkitDev.writeMcu(227, 51, 5, 0, this.pairValues[this.toggle % 2], 37, 26, 170);
            ToolkitDev.writeMcu(227, 51, 5, 0, this.pairValues[this.toggle % 2], 37, 26, 170);
            ToolkitDev.writeMcu(227, 51, 5, 0, this.pairValues[this.toggle % 2], 37, 26, 170);
            // Flips toggle between 0 and 1, so the next burst from here or from cmd uses the other
            // pairValues entry.
            lock = this.toggle + 1;
            this.toggle = lock % 2;
         }
      } else {
         ToolkitDev.writeMcu(227, 51, 5, 0, this.pairValues[this.toggle % 2], 37, 27, 170);
         ToolkitDev.writeMcu(227, 51, 5, 0, this.pairValues[this.toggle % 2], 37, 27, 170);
         ToolkitDev.writeMcu(227, 51, 5, 0, this.pairValues[this.toggle % 2], 37, 27, 170);
         lock = this.toggle + 1;
         this.toggle = lock % 2;
      }

   }

   /**
    * Each registration made in onInit has its removal here, using the same task objects, so the
    * two methods must be changed together.
    */
   @Override
   public void onRelease() {
      CanbusFactory.removeFromQueueJ(this.clockTask);
      CanbusFactory.removeFromQueueJ(this.countdownTask);
      EventSound.NE_VOL_SRC.removeNotify(this.refreshTask);
      EventSound.NE_MUTE_SRC.removeNotify(this.refreshTask);
      EventRadio.NE_RADIO_FREQ.removeNotify(this.countdownTask);
      EventRadio.NE_RADIO_BAND.removeNotify(this.countdownTask);
   }

   /**
    * Dispatches on the frame type at data[offset], with payload bytes read from offset + 2. Type
    * 32 carries key presses and releases, 47 and 102 carry action codes, 34 and 35 carry four
    * radar readings each, and 85 carries climate data; other types are ignored. The key and radar
    * branches run only while CanBusState.isEnabled() is true, and the climate branch checks
    * lastSource instead.
    */
   @Override
   public void parseFrame(byte[] data, int offset, int length) {
      byte frameType = data[offset];
      if(frameType != 32) {
         if(frameType != 47) {
            if(frameType != 85) {
               if(frameType != 102) {
                  if(frameType != 34) {
                     if(frameType == 35) {
                        if(CanBusState.isEnabled()) {
                           if(DataMain.sourceType == 1) {
                              // Bytes 2 to 5 each hold one sensor reading, converted by
                              // Type1Xp1Data before being passed on. Radar is used only when
                              // DataMain.sourceType is 1.
                              HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 255));
                              HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 255));
                              HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 255));
                              HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 255));
                           }
                        }
                     }
                  } else if(CanBusState.isEnabled() && DataMain.sourceType == 1) {
                     HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 255));
                     HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 255));
                     HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 255));
                     HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 255));
                  }
               } else if(CanBusState.isEnabled() && CanBusState.lastSource == 333) {
                  // Type 102 action codes are used only while source 333 is active, whereas type
                  // 47 codes only need the bus enabled.
                  this.handleKeyAction(data[offset + 2] & 255);
               }
            } else if(CanBusState.lastSource != 27) {
               // The climate frame is read whenever the last source is not 27. Bytes 2 and 3 hold
               // the two temperatures, byte 4 the mode, bytes 5 to 7 bit fields, and byte 9 the
               // outside reading.
               int leftIndex = offset + 2;
               byte leftTemp = data[leftIndex];
               int rightIndex = offset + 3;
               byte rightTemp = data[rightIndex];
               byte modeByte = data[offset + 4];
               byte seatByte = data[offset + 5];
               byte flagByte = data[offset + 6];
               byte extraByte = data[offset + 7];
               byte reservedByte = data[offset + 8];
               // Some installations report the two temperature zones swapped
               if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                  leftTemp = data[rightIndex];
                  rightTemp = data[leftIndex];
               }

               // 16 and 80 mark the low and high ends of the temperature range
               int left = leftTemp & 255;
               // Values 17 to 79 pass unchanged as parameter 27, 16 sends -2 and 80 sends -3, and
               // values below 16 or above 80 send nothing; e.g. 48 sends 48. The right zone
               // follows the same rule under parameter 28.
               if(left != 16) {
                  if(left != 80) {
                     if(left > 16 && left < 80) {
                        CanbusFactory.sendParam(27, left);
                     }
                  } else {
                     CanbusFactory.sendParam(27, -3);
                  }
               } else {
                  CanbusFactory.sendParam(27, -2);
               }

               int right = rightTemp & 255;
               if(right != 16) {
                  if(right != 80) {
                     if(right > 16 && right < 80) {
                        CanbusFactory.sendParam(28, right);
                     }
                  } else {
                     CanbusFactory.sendParam(28, -3);
                  }
               } else {
                  CanbusFactory.sendParam(28, -2);
               }

               // The low nibble goes to parameter 21 as is. The high nibble is sent raw as
               // parameter 77 and is also decoded into three 0/1 flags for parameters 19, 20 and
               // 18; e.g. 0x52 gives 2 for parameter 21 and flags 1, 0, 1. Nibbles 0 and 8 to 15
               // clear all three flags.
               int lowNibble = modeByte & 15;
               CanbusFactory.sendParam(21, lowNibble & 255);
               // Masking after the shift keeps the sign extension of a negative byte out of the
               // result.
               int highNibble = modeByte >> 4 & 15;
               int firstFlag;
               int secondFlag;
               int thirdFlag;
               switch(highNibble) {
               case 1:
                  firstFlag = 1;
                  secondFlag = 0;
                  thirdFlag = 0;
                  break;
               case 2:
                  firstFlag = 1;
                  secondFlag = 1;
                  thirdFlag = 0;
                  break;
               case 3:
                  firstFlag = 0;
                  secondFlag = 1;
                  thirdFlag = 0;
                  break;
               case 4:
                  firstFlag = 0;
                  secondFlag = 1;
                  thirdFlag = 1;
                  break;
               case 5:
                  firstFlag = 1;
                  secondFlag = 0;
                  thirdFlag = 1;
                  break;
               case 6:
                  firstFlag = 0;
                  secondFlag = 0;
                  thirdFlag = 1;
                  break;
               case 7:
                  firstFlag = 1;
                  secondFlag = 1;
                  thirdFlag = 1;
                  break;
               default:
                  firstFlag = 0;
                  secondFlag = 0;
                  thirdFlag = 0;
               }

               CanbusFactory.sendParam(19, firstFlag);
               CanbusFactory.sendParam(20, secondFlag);
               CanbusFactory.sendParam(18, thirdFlag);
               CanbusFactory.sendParam(77, highNibble);
               // The byte holds four 2-bit fields, lowest pair first, which are sent to parameters
               // 29, 31, 30 and 32 in that order.
               CanbusFactory.sendParam(29, seatByte & 3);
               CanbusFactory.sendParam(31, seatByte >> 2 & 3);
               CanbusFactory.sendParam(30, seatByte >> 4 & 3);
               CanbusFactory.sendParam(32, seatByte >> 6 & 3);
               // Bits 0 to 2 and 4 to 7 of this byte each become a 0/1 parameter, and bit 3 is not
               // read. The next byte gives a 2-bit value from bits 0 and 1 plus single bits 2 and
               // 3.
               CanbusFactory.sendParam(13, flagByte & 1);
               CanbusFactory.sendParam(11, flagByte >> 1 & 1);
               CanbusFactory.sendParam(14, flagByte >> 2 & 1);
               CanbusFactory.sendParam(53, flagByte >> 4 & 1);
               CanbusFactory.sendParam(65, flagByte >> 5 & 1);
               CanbusFactory.sendParam(38, flagByte >> 6 & 1);
               CanbusFactory.sendParam(15, flagByte >> 7 & 1);
               CanbusFactory.sendParam(12, extraByte >> 0 & 3);
               CanbusFactory.sendParam(79, extraByte >> 2 & 1);
               CanbusFactory.sendParam(67, extraByte >> 3 & 1);
               if(CanBusState.isEnabled()) {
                  // 255 means no reading. Around a centre of 40, each step is worth 10 on a base
                  // of 1000, and readings above 90 are capped at 50 steps; e.g. 52 sends 1120, 30
                  // sends 900 and 95 sends 1500.
                  int offsetValue = data[offset + 9] & 255;
                  if(offsetValue != 255) {
                     int steps;
                     if(offsetValue > 40) {
                        if(offsetValue > 90) {
                           steps = 50;
                        } else {
                           steps = offsetValue - 40;
                        }

                        HandlerMain.tempOut(steps * 10 + 1000);
                     } else {
                        steps = 40 - offsetValue;
                        HandlerMain.tempOut(1000 - steps * 10);
                     }
                  }
               }
            }
         } else if(CanBusState.isEnabled()) {
            this.handleKeyAction(data[offset + 2] & 255);
         }
      } else if(CanBusState.isEnabled()) {
         // Byte 2 is the panel key and byte 3 its state, 1 on press and 0 on release. The search
         // leaves entry equal to keyMap.length when the key has no row.
         byte keyByte = data[offset + 2];
         byte stateByte = data[offset + 3];
         this.keyCode = keyByte & 255;
         int entry = 0;

         while(true) {
            if(entry >= this.keyMap.length) {
               break;
            }

            if(this.keyCode == this.keyMap[entry][0]) {
               if(this.keyCode != 0) {
                  this.selectedIndex = entry;
               }
               break;
            }

            ++entry;
         }

         // Key 9 is handled apart from the map. A press sends key 13, or key 18 when the phone
         // state is 4, first with 0 and then with 1, and its release does nothing.
         if(this.keyCode == 9) {
            if((stateByte & 255) == 1) {
               if(DataBt.sPhoneState != 4) {
                  BusSender.sendKey(13, 0);
                  BusSender.sendKey(13, 1);
               } else {
                  BusSender.sendKey(18, 0);
                  BusSender.sendKey(18, 1);
               }
            }
         } else if((stateByte & 255) == 1) {
            // The mapped code goes out with 0 on press and repeatTask is scheduled; the release
            // below sends the same code again with 1.
            if(entry < this.keyMap.length && this.repeatCount == 0) {
               ++this.repeatCount;
               BusSender.sendKey(this.keyMap[entry][1], 0);
               BusSender.scheduleTask(this.repeatTask);
            }
         } else if((stateByte & 255) == 0) {
            // Release uses the row stored at press time, then cancels repeatTask and resets
            // repeatCount so the next press is accepted. selectedIndex is cleared even when no row
            // was stored.
            int selected = this.selectedIndex;
            if(selected < this.keyMap.length && selected != 255) {
               BusSender.sendKey(this.keyMap[selected][1], 1);
               BusSender.cancelTask(this.repeatTask);
               this.repeatCount = 0;
            }

            this.selectedIndex = 255;
         }
      }

   }

   /**
    * Pushes the current slot value for index to the callback straight away; indices outside 0 to
    * 97 are ignored.
    */
   @Override
   public void register(IModuleCallback callback, int index, int mask) {
      if(index >= 0 && index < 98) {
         ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
      }

   }

   /**
    * Command 0 sends the 227, 51 frame three times with ints[0] as the fourth byte, and 26 as the
    * seventh when the lock state is 4 or 27 otherwise, then flips toggle. ints must hold at least
    * one value, and other commands are ignored.
    */
   @Override
   public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
      if(cmd == 0) {
         if(CanBusState.lockState == 4) {
            ToolkitDev.writeMcu(227, 51, 5, ints[0], this.pairValues[this.toggle % 2], 37, 26, 170);
            ToolkitDev.writeMcu(227, 51, 5, ints[0], this.pairValues[this.toggle % 2], 37, 26, 170);
            ToolkitDev.writeMcu(227, 51, 5, ints[0], this.pairValues[this.toggle % 2], 37, 26, 170);
         } else {
            ToolkitDev.writeMcu(227, 51, 5, ints[0], this.pairValues[this.toggle % 2], 37, 27, 170);
            ToolkitDev.writeMcu(227, 51, 5, ints[0], this.pairValues[this.toggle % 2], 37, 27, 170);
            ToolkitDev.writeMcu(227, 51, 5, ints[0], this.pairValues[this.toggle % 2], 37, 27, 170);
         }

         cmd = this.toggle + 1;
         this.toggle = cmd % 2;
      }

   }
}
