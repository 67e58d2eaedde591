/*
 * Exchanges frames with a serial device in both directions. sendFrame appends a 7-bit CRC to
 * outgoing frames. onBytes collects incoming chunks, splits them into checksummed frames and
 * passes each one to CanBusState.baseModule.parseFrame. parseFrame reports status bits into
 * numbered slots, and onSwitchCommand reads those same slot numbers back to decide whether a
 * command is needed. onInit hooks refreshTask to the event bus and queues timeSyncTask; each
 * refresh restarts pollTask, and onRelease undoes all three.
 */
package app.canbus;

import android.text.format.Time;

import app.canbus2.CanbusKeys;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;
import util.log.LogType;

public class ObdFrameProcessor extends BaseModule implements ByteArrayListener {
   /**
    * Each run pre-decrements countdown and sends only while the result stays above zero. From the
    * 5 that refreshTask sets, it sends four times, then on the fifth run stops itself and re-arms
    * countdown to 5.
    */
   public Runnable pollTask = new Runnable() {
      @Override
      public void run() {
         if(--ObdFrameProcessor.this.countdown > 0) {
            SerialDeviceSetup.sendMcuData(227, 128, 1, 85);
         } else {
            CanbusKeys.stopRepeating(ObdFrameProcessor.this.pollTask);
            ObdFrameProcessor.this.countdown = 5;
         }

      }
   };
   /**
    * Runs on each event-bus notification registered in onInit: it restarts pollTask through
    * CanbusKeys and resets countdown to 5.
    */
   public Runnable refreshTask = new Runnable() {
      @Override
      public void run() {
         CanbusKeys.startRepeating(ObdFrameProcessor.this.pollTask);
         ObdFrameProcessor.this.countdown = 5;
      }
   };
   /**
    * Shared by pollTask and refreshTask; the initial 10 matters only until a refresh or a stop
    * sets it to 5.
    */
   public byte countdown = 10;
   /**
    * Sends local time after the five fixed lead bytes, each field cast to a byte: the year as its
    * offset from 2000, and the month shifted from Time's zero-based index, so month index 2 is
    * sent as 3.
    */
   public Runnable timeSyncTask = new Runnable() {
      @Override
      public void run() {
         Time temp_time = new Time(Time.getCurrentTimezone());
         temp_time.setToNow();
         ObdFrameProcessor.sendFrame(new byte[]{83, 87, -128, 7, 6, (byte)(temp_time.year - 2000), (byte)(temp_time.month + 1), (byte)temp_time.monthDay, (byte)temp_time.hour, (byte)temp_time.minute, (byte)temp_time.second});
      }
   };
   /**
    * Receive accumulator for onBytes. writePos is its fill level and frameStart the scan position;
    * expectedEnd is the checksum index of a frame whose start has arrived but whose end has not,
    * or 0 when there is none.
    */
   public final byte[] buffer = new byte[1024];
   public int writePos = 0;
   public int frameStart = 0;
   public int expectedEnd = 0;

   // appends a 7-bit CRC (polynomial 0x09) to the frame and writes it out
   public static void sendFrame(byte[] src) {
      // Frames of two bytes or fewer are dropped without sending anything.
      if(src != null && src.length > 2) {
         byte temp_crc = 0;
         int i = 0;

         // The CRC covers every byte, header included, one bit at a time from the most significant
         // bit. Each step shifts the register left and XORs in 9 when the register's old bit 6
         // differs from the current data bit.
         for(int j = src.length; i < j; ++i) {
            for(int k = 0; k < 8; ++k) {
               byte shifted = (byte)(temp_crc << 1);
               temp_crc = (byte)(shifted ^ (((src[i] << k ^ shifted) & 128) != 0 ? 9 : 0));
            }
         }

         // A new array one byte longer carries the frame plus the CRC, so the caller's array is
         // not modified.
         byte[] buffer = new byte[src.length + 1];

         for(i = 0; i < src.length; ++i) {
            buffer[i] = src[i];
         }

         // Masking keeps the appended byte in 0..127.
         buffer[src.length] = (byte)(temp_crc & 127);
         SerialDeviceSetup.sendRawBytes(buffer);
      }
   }

   @Override
   public void onInit() {
      // Only keyFlag is enabled; the package names and the door, air and tire flags are cleared.
      this.settings.packageNames = null;
      this.settings.doorFlag = 0;
      this.settings.airFlag = 0;
      this.settings.tireFlag = 0;
      this.settings.keyFlag = 1;
      ChannelTable.EventBus.addListener(this.refreshTask, 1);
      CanbusFactory.addToQueueJ(this.timeSyncTask);
   }

   @Override
   public void onRelease() {
      ChannelTable.EventBus.removeListener(this.refreshTask);
      CanbusKeys.stopRepeating(this.pollTask);
      CanbusFactory.removeFromQueueJ(this.timeSyncTask);
   }

   @Override
   public void registerCallbackWithMask(Request request, int moduleMask, int callbackMask) {
      // Only slots 0..97 are answered, which keeps the slotValues lookup in range; other masks get
      // no reply.
      if(moduleMask >= 0 && moduleMask < 98) {
         ModuleCallbackList.sendInts(request, moduleMask, CanBusState.slotValues[moduleMask]);
      }

   }

   @Override
   public void sendValues(int channelId, int[] intParams, float[] floatParams, String[] stringParams) {
      switch(channelId) {
      case 0:
         // Channel 0 sends intParams[0] as a command code, the same message that sendCommand
         // builds.
         SerialDeviceSetup.sendMcuData(227, 130, 2, intParams[0], 1);
         break;
      case 1029:
         // The y coordinate must lie in 0..650, the height it is scaled from below.
         if(!this.hasLength(intParams, 2) || intParams[2] < 0 || intParams[2] > 650) {
            return;
         }

         // scale the touch point to a 4096 x 4096 grid
         int temp_x = intParams[1] * 4096 / SystemServices.getWidth();
         // For example, x 512 on a 1024-pixel-wide screen and y 325 both become 2048, which is
         // sent as the high byte 8 and the low byte 0.
         int temp_y = intParams[2] * 4096 / 650;
         // The action byte becomes 17 when intParams[0] is 1 and 16 for any other value,
         // overwriting the caller's array element.
         if(intParams[0] == 1) {
            intParams[0] = 17;
         } else {
            intParams[0] = 16;
         }

         sendFrame(new byte[]{83, 87, -128, 6, 7, (byte)intParams[0], (byte)(temp_x >> 8 & 255), (byte)(temp_x & 255), (byte)(temp_y >> 8 & 255), (byte)(temp_y & 255)});
      }

   }

   public final void sendCommand(int commandCode) {
      SerialDeviceSetup.sendMcuData(227, 130, 2, commandCode, 1);
   }

   @Override
   public void onSwitchCommand(int[] commands) {
      // commands[0] selects a control and commands[1] gives the wanted state; null or shorter
      // arrays are ignored.
      if(commands != null && commands.length >= 2) {
         // Most controls send one code for both directions, and only when the slot value disagrees
         // with the wanted state. With slot 10 at 0, control 33 with state 1 sends 14; once slot
         // 10 reads 1, repeating the request sends nothing.
         switch(commands[0]) {
         case 33:
            if(commands[1] != 0) {
               if(CanBusState.slotValues[10] == 0) {
                  this.sendCommand(14);
               }
            } else if(CanBusState.slotValues[10] == 1) {
               this.sendCommand(14);
            }
            break;
         case 34:
            if(commands[1] != 0) {
               if(CanBusState.slotValues[11] == 0) {
                  this.sendCommand(12);
               }
            } else if(CanBusState.slotValues[11] == 1) {
               this.sendCommand(12);
            }
            break;
         // Control 36 compares slot 77, which parseFrame fills with the whole mode byte, against 5
         // rather than 0 or 1.
         case 36:
            if(commands[1] != 0) {
               if(CanBusState.slotValues[77] != 5) {
                  this.sendCommand(11);
               }
            } else if(CanBusState.slotValues[77] == 5) {
               this.sendCommand(11);
            }
            break;
         case 37:
            if(commands[1] != 0) {
               if(CanBusState.slotValues[38] == 0) {
                  this.sendCommand(13);
               }
            } else if(CanBusState.slotValues[38] == 1) {
               this.sendCommand(13);
            }
            break;
         // Control 38 is the only one with separate codes: 5 to switch on and 6 to switch off.
         case 38:
            if(commands[1] != 0) {
               if(CanBusState.slotValues[12] == 0) {
                  this.sendCommand(5);
               }
            } else if(CanBusState.slotValues[12] == 1) {
               this.sendCommand(6);
            }
            break;
         case 39:
            // -1 sends 3 and -2 sends 4; 0 and any other value send nothing. Every branch returns,
            // so control 39 never reaches control 41.
            switch(commands[1]) {
            case -1:
               this.sendCommand(3);
               return;
            case 0:
            default:
               return;
            case -2:
               this.sendCommand(4);
               return;
            }
         // Controls 41 and 42 send 1 or 2 without checking any slot.
         case 41:
            if(commands[1] != 0) {
               this.sendCommand(1);
            } else {
               this.sendCommand(2);
            }
            break;
         case 42:
            if(commands[1] != 0) {
               this.sendCommand(1);
            } else {
               this.sendCommand(2);
            }
         }
      }

   }

   @Override
   public ModuleData queryState(int channelId, int[] intParams, float[] floatParams, String[] stringParams) {
      return null;
   }

   @Override
   public void parseFrame(byte[] buf, int offset, int length) {
      int temperature;
      int fanSpeed;
      int mode;
      int flags;
      switch(buf[offset + 1]) {
      case 33:
         temperature = buf[offset + 2] & 255;
         fanSpeed = buf[offset + 3] & 255;
         mode = buf[offset + 4] & 255;
         flags = buf[offset + 5] & 255;
         // Raw temperatures 0, 1 and 17 are reported as the markers -1, -2 and -3; any other value
         // passes through unchanged.
         switch(temperature & 255) {
         case 0:
            CanbusFactory.sendParam(27, -1);
            break;
         case 1:
            CanbusFactory.sendParam(27, -2);
            break;
         case 17:
            CanbusFactory.sendParam(27, -3);
            break;
         default:
            CanbusFactory.sendParam(27, temperature);
         }

         // Keeping only the low nibble limits fan speed to 0..15.
         CanbusFactory.sendParam(21, fanSpeed & 15);
         CanbusFactory.sendParam(77, mode & 255);
         // mode is reused for single bits: bits 7, 6, 5 and 0 go to slots 38, 12, 11 and 10, the
         // slots that onSwitchCommand checks.
         mode = flags >> 7 & 1;
         CanbusFactory.sendParam(38, mode);
         mode = flags >> 6 & 1;
         CanbusFactory.sendParam(12, mode);
         mode = flags >> 5 & 1;
         CanbusFactory.sendParam(11, mode);
         mode = flags >> 0 & 1;
         CanbusFactory.sendParam(10, mode);
         break;
      case 48:
         // The name is the length - 2 bytes after the command byte, decoded with the platform
         // default charset.
         CanbusFactory.setDisplayName(new String(buf, offset + 2, length - 2));
      }

   }

   // frames start with 83, 87; byte 2 is the payload length and the last byte is
   // the sum of the bytes from the length byte onwards, minus one
   @Override
   public void onBytes(byte[] src) {
      if(src != null) {
         SystemServices.getSettingsStore().log(LogType.CANBUS, "OBD Rcv--> " + HexFormatter.toHexString(src, 0, src.length));
      }

      if(src != null && src.length > 0) {
         int byte_length = 0;
         // If the chunk does not fit, every buffered byte is discarded, including any partial
         // frame, and the chunk starts a fresh buffer.
         if(this.writePos + src.length > 1024) {
            this.writePos = 0;
            this.frameStart = 0;
            this.expectedEnd = 0;
         }

         System.arraycopy(src, 0, this.buffer, this.writePos, src.length);
         this.writePos += src.length;
         byte byte_crc = 0;
         int index;
         // finish a frame left incomplete by the previous chunk
         if(this.expectedEnd != 0) {
            // The tail move at the end of the previous call placed this frame's header at index 0.
            // Nothing is scanned until the checksum byte at expectedEnd has arrived.
            if(this.expectedEnd >= this.writePos) {
               return;
            }

            // The checksum is the sum of the bytes from the length byte up to just before
            // expectedEnd, minus one, wrapping at 256. For example, length 1 followed by 48 and 65
            // gives 1 + 48 + 65 - 1 = 113, stored at index 5.
            byte_crc = this.buffer[2];

            for(index = 3; index < this.expectedEnd; ++index) {
               byte_crc = (byte)(byte_crc + this.buffer[index]);
            }

            --byte_crc;
            if((byte)(byte_crc & 255) == this.buffer[this.expectedEnd]) {
               CanBusState.baseModule.parseFrame(this.buffer, 2, 2 + (this.buffer[2] & 255));
               this.frameStart = this.expectedEnd + 1;
            } else {
               // On a bad checksum, scanning resumes at index 2, just past the header, so a real
               // header inside the rejected bytes can still be found.
               this.frameStart = 2;
            }

            this.expectedEnd = 0;
         }

         // The scan stops three bytes short of writePos, so the length byte after a header is
         // always present; those trailing bytes are kept for the next chunk.
         for(index = this.writePos - 3; this.frameStart < index; ++this.frameStart) {
            if(this.buffer[this.frameStart] == 83 && this.buffer[this.frameStart + 1] == 87) {
               if(this.expectedEnd > 512) {
                  this.expectedEnd = 0;
               } else {
                  // A frame with length byte L takes L + 5 bytes: two header bytes, the length
                  // byte, L + 1 more bytes, and the checksum at frameStart + L + 4.
                  this.expectedEnd = this.frameStart + (this.buffer[this.frameStart + 2] & 255) + 4;
                  if(this.expectedEnd >= this.writePos) {
                     // keep the end relative to the frame start until more data arrives
                     this.expectedEnd -= this.frameStart;
                     break;
                  }

                  byte_crc = this.buffer[this.frameStart + 2];

                  for(int j = this.frameStart + 3; j < this.expectedEnd; ++j) {
                     byte_crc = (byte)(byte_crc + this.buffer[j]);
                  }

                  --byte_crc;
                  if((byte)(byte_crc & 255) == this.buffer[this.expectedEnd]) {
                     CanBusState.baseModule.parseFrame(this.buffer, this.frameStart + 2, 2 + (this.buffer[this.frameStart + 2] & 255));
                     // frameStart lands on the checksum and the loop increment moves it past, the
                     // same result as expectedEnd + 1 in the pending path above.
                     this.frameStart = this.expectedEnd;
                  } else {
                     // A bad checksum advances here and again in the loop increment, skipping the
                     // header's second byte.
                     ++this.frameStart;
                  }

                  this.expectedEnd = 0;
               }
            }
         }

         // move the unprocessed tail to the start of the buffer
         if(this.frameStart != 0) {
            // Once the tail moves to index 0, a relative expectedEnd saved above becomes the
            // absolute checksum index for the next call.
            byte_length = this.writePos - this.frameStart;
            this.writePos = byte_length;
            if(byte_length != 0) {
               System.arraycopy(this.buffer, this.frameStart, this.buffer, 0, byte_length);
            }

            this.frameStart = 0;
         }

      }
   }
}
