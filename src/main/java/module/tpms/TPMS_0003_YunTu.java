/*
 * Turns a byte stream from the TPMS serial port into per-sensor pressure, temperature and flag
 * updates, and writes XOR-checked command frames back to the device. onReceive appends each chunk
 * to buffer, finds frames that start 0x55 0xAA, verifies their checksum and hands them to
 * parseFrame. parseFrame stores changed values in the per-sensor arrays and notifies DataTpms.MCLS
 * listeners. An incomplete frame is moved to the front of buffer and finished on a later call,
 * with frameEnd keeping its checksum position. Each parsed frame resets sink, and linkChecker,
 * registered in in() and removed in out(), turns that into the link state reported under code 18.
 */
package module.tpms;

import android.util.Log;

import dev.DataDev;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.IReceiver;
import util.TimeLock;
import util.ModuleCallbackList;

public class TPMS_0003_YunTu extends TpmsBase implements IReceiver {
   private static final byte FRAME_HEADER_0 = (byte)85;

   private static final byte FRAME_HEADER_1 = (byte)170;

   private static final int MAX_BUFFER_LENGTH = 1024;

   /**
    * Sensor slots run from 0 to 18. Case 8 frames only ever fill slots 0, 1, 16 and 17, while case
    * 9 frames may use any slot below 19.
    */
   private static final int TPMS_NUM_SENSOR = 19;

   /**
    * Command bytes that sendCommand writes at frame index 3. cmd maps its public command numbers
    * onto these.
    */
   private static final byte CMD_WHEEL_SETTINGS = (byte)1;

   private static final byte CMD_DEVICE_RESET = (byte)2;

   private static final byte CMD_DATA_REQUEST = (byte)3;

   private static final byte CMD_TIME_REQUEST = (byte)6;

   private static final byte CMD_FORCE_PAIR = (byte)7;

   private static final byte CMD_REQUEST_SENSORS = (byte)48;

   // Reports link state 1 while frames keep arriving within 8 seconds, 0 otherwise
   public final Runnable linkChecker = new Runnable() {
      @Override
      public void run() {
         int newLink = !sink.unlock(8000) ? 1 : 0;
         // Listeners under code 18 hear only transitions, because the update is sent only when
         // newLink differs from the stored linkState.
         if (linkState != newLink){
            linkState = newLink;
            ModuleCallbackList.update(DataTpms.MCLS, 18, linkState);
         }
      }
   };

   public final int sensorCount = TPMS_NUM_SENSOR;
   /**
    * Receive accumulator. Bytes 0 to bufferLength-1 are valid, and after each onReceive any
    * unconsumed tail has been moved to index 0.
    */
   public final byte[] buffer = new byte[MAX_BUFFER_LENGTH];
   /**
    * Last dispatched value per sensor slot. Each new case 8 frame is compared against it so that
    * only changes are sent, and register replays it.
    */
   public final int[] pressures = new int[TPMS_NUM_SENSOR];
   public final int[] temperatures = new int[TPMS_NUM_SENSOR];
   public final int[] blowbyFlags = new int[TPMS_NUM_SENSOR];
   public final int[] voltageFlags = new int[TPMS_NUM_SENSOR];
   public final int[] signalFlags = new int[TPMS_NUM_SENSOR];
   /**
    * Last 32-bit value per slot from case 9 frames. It is sent on every such frame, with no change
    * check.
    */
   public final int[] sensorValues = new int[TPMS_NUM_SENSOR];
   public TimeLock sink = new TimeLock();
   public int bufferLength = 0;
   /**
    * Next index the header scan examines. It is reset to 0 whenever the buffer is shifted or
    * cleared.
    */
   public int parsePos = 0;
   /**
    * 0 means no frame is pending. Otherwise it is the checksum index of an incomplete frame that
    * begins at buffer[0]. A real pending value is always at least 3, because lengths below 4 are
    * rejected, so it can't be mistaken for 0.
    */
   public int frameEnd = 0;
   /**
    * Starts at 0 and is changed only by linkChecker. register reads it for code 18.
    */
   public int linkState;

   @Override
   public void in() {
      // out() removes this same Runnable instance through remove1STick.
      HandlerTpms.add1STick(linkChecker);
   }

   @Override
   public void out() {
      // Clears the ack listener and stops the link check that onInit posted.
      DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
      HandlerTpms.remove1STick(linkChecker);
   }

   /**
    * offset points at the frame's length byte (frame start + 2), so the switch key is the total
    * frame size and each case is one frame layout. Size 6 carries an id and a value, 7 a reply
    * code and two values, 8 a sensor reading, and 9 a 32-bit sensor value. The length argument is
    * not read; fields are found at fixed distances from offset.
    */
   public final void parseFrame(byte[] data, int offset, int length) {
      int sensor;
      int id;
      int inFlates;
      int address;
      // Every parsed frame restarts the timer that linkChecker uses to decide the link state.
      sink.reset();
      switch (data[offset]) {
         case 6:
            id = data[offset + 1] & 255;
            inFlates = data[offset + 2] & 255;
            // Id 22 with value 0 is reported once for each of the four sensor addresses that case
            // 8 accepts.
            if (id == 22 && inFlates == 0) {
               ModuleCallbackList.update(DataTpms.MCLS, 8, id, 0);
               ModuleCallbackList.update(DataTpms.MCLS, 8, id, 1);
               ModuleCallbackList.update(DataTpms.MCLS, 8, id, 16);
               ModuleCallbackList.update(DataTpms.MCLS, 8, id, 17);
            } else {
               ModuleCallbackList.update(DataTpms.MCLS, 8, id, inFlates);
            }
            return;
         case 7:
            // In a 7-byte frame the byte after the length is the reply code, and the next two
            // bytes go out as a pair under code 6.
            address = data[offset + 1] & 255;
            inFlates = data[offset + 2] & 255;
            id = data[offset + 3] & 255;
            // Only replies whose second byte equals CMD_REQUEST_SENSORS (48) are dispatched.
            if (address == CMD_REQUEST_SENSORS) {
               ModuleCallbackList.update(DataTpms.MCLS, 6, inFlates, id);
            }
            return;
         case 8:
            // The signed byte is compared directly, so only 0x00, 0x01, 0x10 and 0x11 map to a
            // slot.
            switch (data[offset + 1]) {
               case 0:
                  address = 0;
                  break;
               case 1:
                  address = 1;
                  break;
               case 16:
                  address = 16;
                  break;
               case 17:
                  address = 17;
                  break;
               default:
                  address = 0xFFFF;
            }
            // Addresses other than 0, 1, 16 and 17 become 0xFFFF, fail this bound and are dropped.
            if (address < TPMS_NUM_SENSOR) {
               // Pressure is in hundredths of a kPa, so a raw 250 logs as 2.50 KPA.
               inFlates = data[offset + 2] & 0x00FF;
               // Temperature carries an offset of 50, so a raw 75 gives 25 C.
               int temperature = (data[offset + 3] & 0x00FF) - 50;
               // Bit 3 is blowby, bit 4 is voltage and bit 5 is signal.
               id = (data[offset + 4] >> 3) & 0x01;
               // For a flags byte of 0x28, blowby is 1, voltage 0 and signal 1. Masking with 1
               // after the shift keeps the sign extension of the byte from leaking in.
               int voltage = (data[offset + 4] >> 4) & 0x01;
               sensor = (data[offset + 4] >> 5) & 0x01;
               // The log line is written for every accepted case 8 frame, before the change
               // checks.
               String msg = String.format("%d PRESSURE %.2f KPA, TEMP %d C, BLOWBY %d, VOLTAGE %d, SIGNAL %d", address,
                       inFlates / 100.0f, temperature, id, voltage, sensor);
               Log.d("TPMS", msg);
               // Only changed values are dispatched. The arrays start at 0, so an initial zero
               // reading is never sent.
               if (pressures[address] != inFlates) {
                  pressures[address] = inFlates;
                  // Update codes 0 to 4 carry pressure, temperature, blowby, voltage and signal,
                  // each as (slot, value). register replays the same codes.
                  ModuleCallbackList.update(DataTpms.MCLS, 0, address, inFlates);
               }
               if (temperatures[address] != temperature) {
                  temperatures[address] = temperature;
                  ModuleCallbackList.update(DataTpms.MCLS, 1, address, temperature);
               }
               if (blowbyFlags[address] != id) {
                  blowbyFlags[address] = id;
                  ModuleCallbackList.update(DataTpms.MCLS, 2, address, id);
               }
               if (voltageFlags[address] != voltage) {
                  voltageFlags[address] = voltage;
                  ModuleCallbackList.update(DataTpms.MCLS, 3, address, voltage);
               }
               if (signalFlags[address] != sensor) {
                  signalFlags[address] = sensor;
                  ModuleCallbackList.update(DataTpms.MCLS, 4, address, sensor);
               }
            }
            return;
         case 9:
            address = data[offset + 1] & 255;
            // Any slot below 19 is accepted here, not just the four addresses of case 8.
            if (address < TPMS_NUM_SENSOR) {
               // 32-bit value sent in byte order 24, 16, 8, 0
               sensorValues[address] = data[offset + 5] & 255 | ((data[offset + 2] & 255) << 24
                       | (data[offset + 3] & 255) << 16 | (data[offset + 4] & 255) << 8);
               // For value bytes 00 00 01 2C the stored and sent value is 300.
               ModuleCallbackList.update(DataTpms.MCLS, 7, address, sensorValues[address]);
            }
            return;
         default:
            // Frames of any other length pass the checksum and reset sink but are otherwise
            // ignored.
            return;
      }
   }

   // Frame: 0x55 0xAA length command parameters... xor-checksum
   public final void sendCommand(int command, int... parameters) {
      // The frame is header (2 bytes), length, command, parameters and checksum. The length byte
      // holds the full frame size, so one parameter gives 6.
      byte[] frame = new byte[parameters.length + 4 + 1];
      frame[0] = FRAME_HEADER_0;
      frame[1] = FRAME_HEADER_1;
      frame[2] = (byte)(frame.length & 0xFF);
      frame[3] = (byte)(command & 0xFF);
      for (int i = 0; i < parameters.length; i++) {
         // Only the low 8 bits of each parameter are sent.
         frame[4 + i] = (byte)parameters[i];
      }
      int checksumIndex = frame.length - 1;
      // For command 1 with parameter 0, the checksum is 55^AA^06^01^00 = F8.
      frame[checksumIndex] = frame[0];
      // The XOR starts from the first header byte and folds in every later byte up to the checksum
      // slot. onReceive checks the same span on incoming frames.
      for (int i = 1; i < checksumIndex; i++) {
         frame[checksumIndex] = (byte)(frame[checksumIndex] ^ frame[i]);
      }
      // Replies are not returned by this write; they arrive later through onReceive.
      DataDev.SERIAL_TPMS.write(frame);
   }

   @Override
   public void cmd(int command, int[] args, float[] floats, String[] strings) {
      // Public command numbers: 0 (wheel settings) and 1 (reset) send the caller's byte, while 2
      // (data request), 3 (time request) and 5 (force pair) send a fixed 0. Command 4 sends any
      // command byte with one parameter, 6 sends a data request with two parameters, and 7 sends a
      // reset with a fixed 1. Unknown numbers send nothing.
      switch (command) {
         case 0:
            // Commands that need caller values are written only when intsOk(args, n) is true for
            // the count they read; otherwise the call does nothing.
            if (intsOk(args, 1))
               sendCommand(CMD_WHEEL_SETTINGS, new int[] {args[0]});
            break;
         case 1:
            if (intsOk(args, 1))
               sendCommand(CMD_DEVICE_RESET, new int[] {args[0]});
            break;
         case 2:
            this.sendCommand(CMD_DATA_REQUEST, 0);
            break;
         case 3:
            this.sendCommand(CMD_TIME_REQUEST, 0);
            break;
         case 4:
            if (intsOk(args, 2))
               sendCommand(args[0], new int[] {args[1]});
            break;
         case 5:
            this.sendCommand(CMD_FORCE_PAIR, 0);
            break;
         case 6:
            // Two parameters make a 7-byte frame.
            if (intsOk(args, 2))
               sendCommand(CMD_DATA_REQUEST, new int[] {args[0], args[1]});
            break;

         case 7:
            this.sendCommand(CMD_DEVICE_RESET, 1);
            break;
      }
   }

   @Override
   public ModuleObject get(int command, int[] args, float[] floats, String[] strings) {
      // Always null, so this module answers nothing through get.
      return null;
   }

   @Override
   public void onReceive(byte[] data) {
      // An empty read waits 100 ms before returning, which paces a caller reading in a loop.
      if (data == null || data.length <= 0) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         return;
      }
      // Overflow discards everything buffered, including an incomplete frame waiting at index 0.
      if (bufferLength + data.length > MAX_BUFFER_LENGTH) {
         bufferLength = 0;
         parsePos = 0;
         frameEnd = 0;
      }
      System.arraycopy(data, 0, buffer, bufferLength, data.length);
      bufferLength += data.length;
      byte checkValue;
      int p;
      // A frame left incomplete by the previous call starts at index 0
      if (frameEnd != 0) {
         if (frameEnd < bufferLength) {
            checkValue = buffer[0];
            for (int i = 1; i < frameEnd; i++) {
               checkValue ^= buffer[i];
            }
            // The checksum is the XOR of every byte from the header up to, but not including, the
            // checksum byte.
            if (checkValue == buffer[frameEnd]) {
               // Offset 2 is the length byte of the frame at index 0, which matches the parsePos +
               // 2 the main loop passes.
               parseFrame(buffer, 2, frameEnd - 2);
               parsePos = frameEnd + 1;
            } else {
               // On a checksum mismatch, rescanning starts one byte past the rejected header.
               parsePos = 1;
            }
            frameEnd = 0;
         } else {
            // The frame is still incomplete, so the buffered bytes and frameEnd are kept unchanged
            // and the scan is skipped until more data arrives.
            return;
         }
      }
      // The scan stops two bytes short of the end so that the header and length bytes at p+1 and
      // p+2 are always readable. Bytes it never reached are kept for the next call.
      for (p = parsePos; p < bufferLength - 2; p = ++parsePos) {
         if (buffer[p] != FRAME_HEADER_0) {
            continue;
         }
         if (buffer[p + 1] != FRAME_HEADER_1) {
            continue;
         }
         // The length byte counts the whole frame from 0x55 through the checksum, so the checksum
         // sits at p + length - 1. For example, p=10 with length 6 puts the checksum at index 15.
         frameEnd = buffer[p + 2] & 0xFF;
         // Lengths below 4 are rejected, and scanning resumes at the next byte.
         if (frameEnd < 4) {
            frameEnd = 0;
            continue;
         }
         // frameEnd becomes an absolute index here. It stays set after this iteration only when
         // the frame is incomplete.
         frameEnd += p - 1;
         if (frameEnd >= bufferLength) {
            // keep the checksum position relative to the frame start
            frameEnd -= p;
            break;
         }
         checkValue = buffer[p];
         for (int i = p + 1; i < frameEnd; i++) {
            checkValue ^= buffer[i];
         }
         if (checkValue == buffer[frameEnd]) {
            parseFrame(buffer, parsePos + 2,frameEnd - parsePos - 2);
            // Setting parsePos to the checksum index lets the loop's ++parsePos resume right after
            // the frame.
            parsePos = frameEnd;
         } else {
            // Together with the loop's increment this skips two bytes, past the 0x55 0xAA of the
            // rejected header.
            parsePos ++;
         }
         frameEnd = 0;
      }
      // drop the consumed bytes
      if (p != 0) {
         // For example, 20 buffered bytes with p=14 leave 6 bytes, which are moved to indices 0 to
         // 5.
         bufferLength -= p;
         if (bufferLength != 0) {
            // Shifting the unconsumed tail to index 0 puts an incomplete frame where the
            // pending-frame check above expects it.
            System.arraycopy(buffer, p, buffer, 0, bufferLength);
         }
         // Positions are now relative to the shifted buffer, so scanning restarts at 0.
         parsePos = 0;
      }
   }

   @Override
   public void register(IModuleCallback callback, int updateCode, int mask) {
      int i;
      // Codes 0 to 4 replay the current array contents over all 19 slots, including slots never
      // filled, which report 0. Code 18 sends linkState, and other codes send nothing.
      switch (updateCode) {
         case 0:
            for (i = 0; i < TPMS_NUM_SENSOR; i++)
               ModuleCallbackList.update(callback, updateCode, i, pressures[i]);
            break;
         case 1:
            for (i = 0; i < TPMS_NUM_SENSOR; i++)
               ModuleCallbackList.update(callback, updateCode, i, temperatures[i]);
            break;
         case 2:
            for (i = 0; i < TPMS_NUM_SENSOR; i++)
               ModuleCallbackList.update(callback, updateCode, i, blowbyFlags[i]);
            break;
         case 3:
            for (i = 0; i < TPMS_NUM_SENSOR; i++)
               ModuleCallbackList.update(callback, updateCode, i, voltageFlags[i]);
            break;
         case 4:
            for (i = 0; i < TPMS_NUM_SENSOR; i++)
               ModuleCallbackList.update(callback, updateCode, i, signalFlags[i]);
            break;

         case 18:
            ModuleCallbackList.update(callback, updateCode, linkState);
            break;

      }
   }
}
