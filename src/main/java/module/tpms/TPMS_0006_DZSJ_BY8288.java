/*
 * Keeps per-id sensor fields and a link flag from the TPMS serial port. in() puts toggleTask on
 * HandlerTpms' tick; each run sends a query through sendFrame and drops lastValue to 0 if no frame
 * arrived since the previous run. onReceive hands reads to processBytes, which checksums each 0x55
 * frame and passes its payload to parseFrame. parseFrame clears toggle, stores each field under
 * the frame's id and pushes it to DataTpms.MCLS, and while assignment is open it writes the id
 * into values. cmd opens assignment, saves the ids or clears them, and register replays cached
 * state.
 */
package module.tpms;

import java.util.HashMap;

import app.ToolkitApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import util.IReceiver;
import util.ToolkitMisc;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import dev.DataDev;

/**
 * Tracks up to four ids in values and parses 8-byte frames (0x55, six payload bytes, checksum)
 * from the byte stream. Dispatch codes 0 to 7 match the query types answered by
 * registerCallbackWithMask.
 */
public class TPMS_0006_DZSJ_BY8288 extends TpmsBase implements IReceiver {
  /**
   * Set to 0 by each parsed frame and to 1 by a toggleTask run that found it 0. A later run that
   * still sees 1 reports the link lost.
   */
  public int toggle;
  /**
   * Last value pushed under code 0: 1 while frames arrive, 0 after a tick with none.
   */
  public int lastValue;

  public final byte[] buffer = new byte[1024];
  /**
   * Number of valid bytes held in buffer.
   */
  public int bufferCount = 0;
  /**
   * Next index to examine; reset to 0 after consumed bytes are shifted out.
   */
  public int parsePos = 0;
  /**
   * Nonzero only between calls, when it holds the distance from an unfinished frame's 0x55 byte,
   * moved to index 0, to its checksum byte.
   */
  public int frameEnd = 0;
  /**
   * Slot in values that assignment writes to; it stays -1 until cmd type 0.
   */
  public int selectedIndex = -1;
  /**
   * While true, parseFrame never changes values. It starts true, so nothing is assigned before cmd
   * type 0.
   */
  public boolean resetPending = true;

  /**
   * Store keys 0 to 3 hold the ids of values slots 0 to 3.
   */
  public SharedPreferencesHelper store = new SharedPreferencesHelper(getClass().getName(), 4);
  /**
   * Ids indexed by slot, in the order register type 1 reports them.
   */
  public final int[] values = new int[4];
  /**
   * Each map is keyed by id, so a field keeps its last value for every id seen, tracked or not.
   */
  public HashMap<Integer, Integer> codeMap = new HashMap<>();
  public HashMap<Integer, Integer> levelMap = new HashMap<>();
  public HashMap<Integer, Integer> modeMap = new HashMap<>();
  public HashMap<Integer, Integer> gainMap = new HashMap<>();
  public HashMap<Integer, Integer> phaseMap = new HashMap<>();
  public HashMap<Integer, Integer> typeMap = new HashMap<>();

  /**
   * Runs on each NE_ACC_ON notification and, only when DataMain.sAccOn is 0, zeroes every field of
   * the tracked ids.
   */
  public Runnable initTask = new Runnable() {
    @Override
    public void run() {
      if (DataMain.sAccOn == 0) {
        for (int index = 0; index < values.length; ++index) {
          codeMap.put(values[index], 0);
          levelMap.put(values[index], 0);
          modeMap.put(values[index], 0);
          gainMap.put(values[index], 0);
          phaseMap.put(values[index], 0);
          typeMap.put(values[index], 0);
        }
      }
    }
  };
  public Runnable toggleTask = new Runnable() {
    @Override
    public void run() {
      // Does nothing while DataMain.sAccOn is 0, so no queries are sent and lastValue keeps its
      // state.
      if (DataMain.sAccOn != 0) {
        // A toggle still set here means no frame was parsed since the last run, so lastValue drops
        // to 0.
        if (toggle != 0) {
          setLastValue(0);
        } else {
          toggle = 1;
        }

        // For this frame the signed byte sum is 91, so sendFrame appends 0xA5 and the eight bytes
        // sum to 0 mod 256.
        int[] frame = new int[]{0x55, 0x00, 0x02, 0x07, 0xFF, 0xFF, 0xFF};
        sendFrame(frame);
      }
    }
  };

  @Override
  public void in() {
    HandlerTpms.add1STick(this.toggleTask);
    this.store.addTick();
    // The store is registered before init() reads the cached ids from it.
    this.init();
    EventMain.NE_ACC_ON.addNotify(this.initTask, 0);
  }

  @Override
  public void out() {
    // Undoes each registration of in(); values and maps keep their contents.
    HandlerTpms.remove1STick(this.toggleTask);
    this.store.removeTick();
    EventMain.NE_ACC_ON.removeNotify(this.initTask);
  }

  @Override
  public void cmd(int type, int[] ints, float[] floats, String[] strings) {
    switch (type) {
    case 0:
      // intsOk is checked before ints[0] is read. The index is not range-checked here, but
      // parseFrame writes only when it is 0 to 3.
      if (this.intsOk(ints, 0)) {
        // From here, frames whose bits 3-2 of payload byte 2 are 2 or 3 write their id into this
        // slot until type 1 or 2 sets resetPending again.
        this.selectedIndex = ints[0];
        this.resetPending = false;
      }
      break;
    case 1:
      if (this.intsOk(ints, 0)) {
        this.store.putDelay(0, this.values[0]);
        this.store.putDelay(1, this.values[1]);
        this.store.putDelay(2, this.values[2]);
        this.store.putDelay(3, this.values[3]);
        // Saves the current ids to the store and ends assignment.
        this.resetPending = true;
      }
      break;
    case 2:
      this.store.putDelay(0, 0);
      this.store.putDelay(1, 0);
      this.store.putDelay(2, 0);
      this.store.putDelay(3, 0);

      // Each slot is reported as id 0, so listeners replace the old ids.
      for (int index = 0; index < this.values.length; ++index) {
        this.values[index] = 0;
        ModuleCallbackList.update(DataTpms.MCLS, 1, index, this.values[index]);
      }
      // After clearing, all slots share id 0, so one entry of 0 per map covers them.
      this.codeMap.put(0, 0);
      this.levelMap.put(0, 0);
      this.modeMap.put(0, 0);
      this.gainMap.put(0, 0);
      this.phaseMap.put(0, 0);
      this.typeMap.put(0, 0);
      this.resetPending = true;
    }
  }

  public final void parseFrame(byte[] buffer, int offset, int length) {
    // Any checksummed frame, the version reply included, counts as a live link and sets lastValue
    // to 1.
    this.toggle = 0;
    this.setLastValue(1);
    // This matches the payload bytes 0x00, 0x02, 0x07 sent by toggleTask, and such a frame updates
    // no maps.
    if (buffer[offset] == 0 && buffer[offset + 1] == 2 && buffer[offset + 2] == 7) {
      String.format("Ver %d.%d", (buffer[offset + 5] >> 4) & 0xf, buffer[offset + 5] & 0xf);
    } else {
      int id = ToolkitMisc.makeInt(buffer[offset + 3], buffer[offset + 4], buffer[offset + 5]);
      // An id goes into the selected slot only when the phase field is 2 or 3, and listeners hear
      // code 1 only if it changed. Example: payload byte 2 of 0x08 has phase 2 and qualifies; 0x04
      // has phase 1 and does not.
      if (!this.resetPending && this.selectedIndex >= 0 && this.selectedIndex < this.values.length
          && (((buffer[offset + 2] >> 2) & 3) == 2 || ((buffer[offset + 2] >> 2) & 3) == 3)) {
        if (this.values[this.selectedIndex] != id) {
          this.values[this.selectedIndex] = id;
          ModuleCallbackList.update(DataTpms.MCLS, 1, this.selectedIndex, id);
        }
      }

      // Payload byte 2 packs four 2-bit fields: bits 7-6 mode, 5-4 gain, 3-2 phase, 1-0 type.
      int value = buffer[offset] & 255;
      // Codes 2 and 3 carry payload bytes 0 and 1 as unsigned 0 to 255; codes 4 to 7 carry 2-bit
      // values 0 to 3.
      this.codeMap.put(id, value);
      ModuleCallbackList.update(DataTpms.MCLS, 2, id, value);
      value = buffer[offset + 1] & 255;
      this.levelMap.put(id, value);
      ModuleCallbackList.update(DataTpms.MCLS, 3, id, value);
      // Example: a payload byte 2 of 0xB4 gives mode 2, gain 3, phase 1 and type 0. The shift of a
      // negative byte sign-extends, but & 3 keeps only the two wanted bits.
      value = (buffer[offset + 2] >> 6) & 3;
      this.modeMap.put(id, value);
      ModuleCallbackList.update(DataTpms.MCLS, 4, id, value);
      value = (buffer[offset + 2] >> 4) & 3;
      this.gainMap.put(id, value);
      ModuleCallbackList.update(DataTpms.MCLS, 5, id, value);
      value = (buffer[offset + 2] >> 2) & 3;
      this.phaseMap.put(id, value);
      ModuleCallbackList.update(DataTpms.MCLS, 6, id, value);
      value = buffer[offset + 2] & 3;
      this.typeMap.put(id, value);
      ModuleCallbackList.update(DataTpms.MCLS, 7, id, value);
    }
  }

  public final void sendFrame(int... values) {
    // One extra slot holds the checksum; each int is cut to its low 8 bits.
    byte[] data = new byte[values.length + 1];
    for (int index = 0; index < data.length - 1; ++index) {
      data[index] = (byte) values[index];
    }
    // Last byte is the negated sum of all preceding bytes
    int sum = 0;
    for (int index = 0; index < data.length - 1; ++index) {
      sum += data[index];
    }
    // Only the low 8 bits count, so the whole frame sums to 0 mod 256, which the receive checks in
    // processBytes test for.
    data[data.length - 1] = (byte) -sum;
    DataDev.SERIAL_TPMS.write(data);
  }

  public final void init() {
    // With default 0, a slot never saved reads as id 0.
    this.values[0] = this.store.getLastPut(0, 0);
    this.values[1] = this.store.getLastPut(1, 0);
    this.values[2] = this.store.getLastPut(2, 0);
    this.values[3] = this.store.getLastPut(3, 0);

    // Seeds each tracked id with 0 so queries find an entry before any frame arrives. Duplicate
    // ids share one entry.
    for (int index = 0; index < this.values.length; ++index) {
      this.codeMap.put(this.values[index], 0);
      this.levelMap.put(this.values[index], 0);
      this.modeMap.put(this.values[index], 0);
      this.gainMap.put(this.values[index], 0);
      this.phaseMap.put(this.values[index], 0);
      this.typeMap.put(this.values[index], 0);
    }
  }

  @Override
  public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
    return null;
  }

  @Override
  public void register(IModuleCallback request, int type, int mask) {
    // Each type replays to request only. Types 2 to 7 send, for each slot, the slot's id and that
    // id's field value; type 8 sends 1 when allDistinct holds and 0 otherwise.
    switch (type) {
    case 0:
      ModuleCallbackList.update(request, type, this.lastValue);
      break;
    case 1:
      for (int i = 0; i < this.values.length; i++) {
        ModuleCallbackList.update(request, type, i, this.values[i]);
      }
      break;
    case 2:
      for (int i = 0; i < this.values.length; i++) {
        ModuleCallbackList.update(request, type, this.values[i], this.codeMap.get(this.values[i]));
      }

      break;
    case 3:
      for (int i = 0; i < this.values.length; i++) {
        ModuleCallbackList.update(request, type, this.values[i], this.levelMap.get(this.values[i]));
      }

      break;
    case 4:
      for (int i = 0; i < this.values.length; i++) {
        ModuleCallbackList.update(request, type, this.values[i], this.modeMap.get(this.values[i]));
      }

      break;
    case 5:
      for (int i = 0; i < this.values.length; i++) {
        ModuleCallbackList.update(request, type, this.values[i], this.gainMap.get(this.values[i]));
      }

      break;
    case 6:
      for (int i = 0; i < this.values.length; i++) {
        ModuleCallbackList.update(request, type, this.values[i], this.phaseMap.get(this.values[i]));
      }

      break;
    case 7:
      for (int i = 0; i < this.values.length; i++) {
        ModuleCallbackList.update(request, type, this.values[i], this.typeMap.get(this.values[i]));
      }

      break;
    case 8:
      if (this.allDistinct()) {
        ModuleCallbackList.update(request, type, 1);
      } else {
        ModuleCallbackList.update(request, type, 0);
      }
      break;
    }
  }

  /**
   * Example: {5,5,5,7} gives true, {5,5,7,7} gives false.
   */
  public final boolean allDistinct() {
    // Returns true if at least one of the 4 values differs from all the others.
    if (values[0] != values[1] && values[0] != values[2] && values[0] != values[3]) return true;
    if (values[1] != values[0] && values[1] != values[2] && values[1] != values[3]) return true;
    if (values[2] != values[0] && values[2] != values[1] && values[2] != values[3]) return true;
    if (values[3] != values[0] && values[3] != values[1] && values[3] != values[2]) return true;
    return false;
  }

  public final void setLastValue(int value) {
    // Listeners are notified only when the value changes.
    if (this.lastValue != value) {
      this.lastValue = value;
      ModuleCallbackList.update(DataTpms.MCLS, 0, this.lastValue);
    }
  }

  @Override
  public void onReceive(byte[] data) {
    if (data != null && data.length > 0) {
      this.processBytes(data, 0, data.length);
    } else {
      // A null or empty read pauses 100 ms instead of parsing.
      ToolkitApp.threadSleep(100L);
    }
  }

  /**
   * data, offset and length mark the slice to buffer. After the recursive pieces, the remaining
   * part of at most 1024 bytes is appended here.
   */
  public void processBytes(byte[] data, int offset, int length) {
    // Input longer than the buffer is fed in 1024-byte pieces.
    while (length > this.buffer.length) {
      this.processBytes(data, offset, this.buffer.length);
      offset += this.buffer.length;
      length -= this.buffer.length;
    }

    // When the data would overflow, all buffered bytes, including any unfinished frame, are
    // dropped.
    if (this.bufferCount + length > 1024) {
      this.bufferCount = 0;
      this.parsePos = 0;
      this.frameEnd = 0;
    }

    System.arraycopy(data, offset, this.buffer, this.bufferCount, length);
    this.bufferCount += length;
    int bufferEnd;
    int sum;
    // A frame left incomplete by the previous call now starts at index 0
    if (this.frameEnd != 0) {
      // The frame's checksum byte has still not arrived, so it waits for more data.
      if (this.frameEnd >= this.bufferCount) {
        return;
      }

      sum = 0;
      // The sum covers the 0x55 byte at index 0 and the six payload bytes, since frameEnd is
      // always 7 at this point.
      for (int index = 0; index < this.frameEnd; ++index) {
        sum += this.buffer[index];
      }

      if ((byte) (-sum) == this.buffer[this.frameEnd]) {
        this.parseFrame(this.buffer, 1, this.frameEnd - 1);
        // Resumes right after the checksum; unlike in the scan below, no ++ follows before the
        // loop.
        this.parsePos = this.frameEnd + 1;
      } else {
        // On a bad checksum only the 0x55 byte at index 0 is skipped, and scanning resumes after
        // it.
        this.parsePos = 1;
      }

      this.frameEnd = 0;
    }

    bufferEnd = this.bufferCount;

    while (this.parsePos < bufferEnd) {
      // 85 is the 0x55 header byte; any other byte is stepped over one at a time.
      if (this.buffer[this.parsePos] == 85) {
        // The checksum sits 7 bytes after the 0x55 byte and covers the 0x55 byte and the six
        // payload bytes.
        this.frameEnd = this.parsePos + 7;
        // Example: a 0x55 at index 3 needs its checksum at 10, so bufferCount must reach 11. With
        // 9 bytes, frameEnd is stored as 7 and the tail is moved to index 0.
        if (this.frameEnd >= this.bufferCount) {
          // Incomplete frame: remember its length relative to the frame start
          this.frameEnd -= this.parsePos;
          break;
        }

        sum = this.buffer[this.parsePos];

        for (int index = this.parsePos + 1; index < this.frameEnd; ++index) {
          sum += this.buffer[index];
        }

        // A match passes the six payload bytes to parseFrame and moves past the checksum.
        if ((byte) (-sum) == this.buffer[this.frameEnd]) {
          this.parseFrame(this.buffer, this.parsePos + 1, this.frameEnd - this.parsePos - 1);
          this.parsePos = this.frameEnd;
        } else {
          // With the ++ below, a bad checksum skips the 0x55 byte and the byte after it.
          ++this.parsePos;
        }

        this.frameEnd = 0;
      }

      ++this.parsePos;
    }

    // Consumed bytes are discarded and any remainder, such as an unfinished frame, is moved to
    // index 0.
    if (this.parsePos != 0) {
      this.bufferCount -= this.parsePos;
      if (this.bufferCount != 0) {
        System.arraycopy(this.buffer, this.parsePos, this.buffer, 0, this.bufferCount);
      }

      this.parsePos = 0;
    }

  }
}
