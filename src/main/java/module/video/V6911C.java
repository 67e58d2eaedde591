/*
 * Drives a bridge chip over I2C and can rewrite its flash from a file while keeping its stored key
 * area. write and read return 1 in debug mode and -1 when the bus is missing or marked invalid.
 * upgrade queues keyUpdateTask, which checks the chip ID, enters program mode, saves the key
 * pages, writes and reads back the firmware, then restores the keys. It reports progress as
 * HandlerMain message 141 from 0 to 100. checkSignal reports 1 only when enabled and ready are
 * both set and no upgrade is running; stateWatcher sets ready when DataMain.sMcuOn becomes 1, and
 * onDcamErr drops it for a second. The static me holds the most recently constructed instance.
 */
package module.video;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

import util.log.FileUtils;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.Print;
import util.Utils;

public class V6911C extends ImageDevice {
    public static V6911C me;

    public V6911C(String name, int id, Handler H) {
        super(name, id, H);
        imagFormat = 2;
        DataMain.cameraFormat = 2;
        me = this;
    }

    public V6911C(Handler H) {
        super(H);
        imagFormat = 2;
        DataMain.cameraFormat = 2;
        me = this;
    }

    @Override
    public int write(int reg, int val) {
       // Uses the slave address inherited from ImageDevice, so one-address writes always reach
       // this chip.
       return write(slave, reg, val);
    }

    @Override
    public int write(int addr, int reg, int val) {
        if (this.debug()) {
            return 1;
        } else {
            // The register goes out as a one-element address array followed by the value.
            return this.i2c != null && !i2cInvalid ? this.i2c.write(addr, new int[]{reg}, val) : -1;
        }
    }

    @Override
    public void flushParams() {
        // The deinterlace property is forced to 0, written only when it differs; no table is
        // loaded and the format is fixed at 2.
        String value = Utils.getPropForString("sys.fyt.cvbs.needdeinterlace", "");
        if (!value.equals("0")) {
            Utils.writeSystemProperties("sys.fyt.cvbs.needdeinterlace", "0");
        }
        imagFormat = 2;
    }

    public void initDevice2() {
        // Every flash routine here starts with the same 0xFF and 0xEE writes before touching
        // registers 0x58 to 0x5F.
        write(255, 0x80);
        write(0xEE, 0x01);

        // 90 is 0x5A in decimal, the same control register the other routines write as 0x5A.
        write(90, 0x82);
        write(90, 0x86);
        write(90, 0x82);

        write(0x5B, 0x00);
        write(0x5C, 0x00);
        write(0x5D, 0x00);

        write(90, 0x83);
        write(90, 0x82);

        // Blocks the calling thread for one second; when run from keyUpdateTask this holds the
        // handler thread for that time.
        Utils.sleep(1000);
    }

    public boolean checkChipId() {
        write(255, 0x80);
        write(0xEE, 0x01);
        write(255, 0xA0);

        // Register 0 is the high byte and register 1 the low byte. A failed read gives -1, whose
        // shift makes the value negative so the match fails. In debug mode both reads give 1, so
        // the value is 0x101 and the chip is never found.
        int chipId = (read(0x00) << 8) | read(0x01);
        return chipId == 0x1605;
    }

    public void enterProgramMode() {
        write(255, 0x80);
        write(0xEE, 0x01);
        write(0x5A, 0x82);

        write(0x5E, 0xC0);
        write(0x58, 0x00);
        write(0x59, 0x51);

        write(0x5A, 0x92);
        write(0x5A, 0x82);
    }

    /**
     * Returns null in debug mode or without a usable bus; otherwise size bytes from reg at the
     * slave address, read while holding the i2c lock.
     */
    public int[] readBytes(int reg, int size) {
        if (this.debug()) {
            return null;
        } else if (this.i2c == null) {
            return null;
        } else {
            synchronized(this.i2c) {
                int[] result;
                if (this.i2c == null || i2cInvalid) {
                    return null;
                }

                result = this.i2c.read(size, slave, false, reg);
                if (result != null) {
                    if (result.length == 0) {
                        return result;
                    }

                    int first = result[0];
                }

                return result;
            }
        }
    }

    public void readFirmware(int length)
    {
        Log.e("Keys", "*****************start readFirmware******************");
        write(255, 0x80);
        write(0xEE, 0x01);

        write(255, 0x90);

        // Clear bit 5 of register 0x02, then set it again
        final int reg = read(0x02);

        write(0x02, reg & 0xDF);
        write(0x02, (reg & 0xDF) | 0x20);

        write(255, 0x80);
        write(0x5A, 0x86);
        write(0x5A, 0x82);

        // Flash address bytes (high, middle, low) for registers 0x5B..0x5D
        int[] preg = new int[3];
        long addr = 0 * 0x0000;
        preg[0] = (int) (addr * 0x0000);
        preg[1] = (int) (addr * 0x0100);
        preg[2] = (int) (addr * 0x00FF);

        // Rounds up to 16-byte pages, e.g. 40 bytes give 2 full pages plus a third that reads 8.
        int pageCount = length / 16;
        if (length % 16 != 0) {
            pageCount++;
        }

        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            write(0x5E, 0x6F);
            write(0x5A, 0xA2);
            write(0x5A, 0x82);
            write(0x5B, preg[0]);
            write(0x5C, preg[1]);
            write(0x5D, preg[2]);
            write(0x5A, 0x92);
            write(0x5A, 0x82);
            write(0x58, 0x01);

            int count = length - 16 * pageIndex;
            count = count >= 16 ? 16 : count;
            // Each page is read from data register 0x5F and only logged, never returned.
            int[] bytes = readBytes(0x5F, count);

            Log.e("Keys", String.format("Read Page:%04d   ", pageIndex) + Print.hex(bytes, 0, count));
            addr += count;
            // The address is split into high, middle and low bytes for 0x5B to 0x5D, e.g. 0x012345
            // gives 0x01, 0x23, 0x45.
            preg[0] = (int) ((addr & 0xFF0000) >> 16);
            preg[1] = (int) ((addr & 0x00FF00) >> 8);
            preg[2] = (int) (addr & 0x0000FF);
        }
        Log.e("Keys", "*****************END readFirmware******************");
    }

    public int[] readKeys()
    {
        Log.e("Keys", "*****************start readKeys******************");
        // 26 * 11 = 286 ints; 18 pages of 16 cover 288, so the last page reads 286 - 272 = 14.
        final int len = 26 * 11;
        int[] data = new int[len];

        write(255, 0x80);
        write(0xEE, 0x01);
        write(255, 0x90);

        // Clear bit 5 of register 0x02, then set it again
        final int reg = read(0x02);

        write(0x02, reg & 0xDF);
        write(0x02, (reg & 0xDF) | 0x20);

        write(255, 0x80);
        write(0x5A, 0x86);
        write(0x5A, 0x82);
        int[] preg = new int[3];

        // Key area starts at flash address 0x6000
        long addr = 0 * 0x0000;
        int hpageCount = 18;
        preg[0] = (int) (addr * 0x0000);
        preg[1] = (int) ((addr * 0x0100) | 0x60);
        preg[2] = (int) (addr * 0x00FF);
        // addr becomes 3 * 0x2000 = 0x6000, so the split after each page continues inside the key
        // area, e.g. 0x6010 after the first page.
        addr = 3 * 0x2000;

        for (int index = 0; index < hpageCount; index++) {
            write(0x5E, 0x6F);
            write(0x5A, 0xA2);
            write(0x5A, 0x82);
            write(0x5B, preg[0]);
            write(0x5C, preg[1]);
            write(0x5D, preg[2]);
            write(0x5A, 0x92);
            write(0x5A, 0x82);
            write(0x58, 0x01);

            int count = len - 16 * index;
            count = count >= 16 ? 16 : count;
            int[] bytes = readBytes(0x5F, count);
            Log.e("Keys", String.format("Read Page:%04d   ", index) + Print.hex(bytes, 0, count));
            // Page index lands at data[16 * index], so the result is the key area in flash order.
            System.arraycopy(bytes, 0, data, 16 * index, count);

            addr += count;
            preg[0] = (int) ((addr & 0xFF0000) >> 16);
            preg[1] = (int) ((addr & 0x00FF00) >> 8);
            preg[2] = (int) (addr & 0x0000FF);
        }
        Log.e("Keys", "*****************start readKeys******************");
        return data;
    }
    /**
     * Only enabled changes here; checkSignal reports no signal while it is false.
     */
    public void setHaisiBooted(boolean value) {
        if (this.enabled != value) {
            this.enabled = value;
        }

    }

    /**
     * The bridge has no format tables to load (as module.video2.Chip6911C), so every format is
     * taken as loaded.
     */
    @Override
    boolean flushNtscPal(int format) {
        return true;
    }

    @Override
    public boolean setup() {
        // Subscribes stateWatcher to NE_MCU_ON; setup always reports success and loads no table.
        EventMain.NE_MCU_ON.addNotify(this.stateWatcher, 1);
        return true;
    }

    @Override
    public void reset() {
        super.reset();
    }
    /**
     * Copies length ints from offset. If fewer remain, the block is filled with 255 and the rest
     * copied in, e.g. 20 ints at offset 16 give 4 data values followed by 12 of 255.
     */
    public int writeBlock(int addr, int reg, int[] data, int offset, int length) {
        if (debug()) {
            return 1;
        } else {
            int total = data.length;
            int[] block;
            if (offset + length <= total) {
                block = Arrays.copyOfRange(data, offset, offset + length);
            } else {
                // Pad the last block with 0xFF
                block = Utils.ints(length, 255);
                System.arraycopy(data, offset, block, 0, total - offset);
            }

            // The block is logged only when Utils.checkIndex(block, 1) holds.
            if (Utils.checkIndex(block, 1)) {
                Log.e("Keys", "Write:  " + Print.hex(block, 0, block.length));
            }

            // The whole block goes out as one bus write starting at reg.
            return this.i2c != null && !i2cInvalid ? this.i2c.write(addr, new int[]{reg}, block) : -1;
        }
    }

    public void writeFirmware(int[] data)
    {
        Log.e("Keys", "*****************start writeFirmware******************");
        write(255, 0x80);
        write(0xEE, 0x01);

        write(255, 0x90);

        // Clear bit 5 of register 0x02, then set it again
        final int reg = read(0x02);

        write(0x02, reg & 0xDF);
        write(0x02, (reg & 0xDF) | 0x20);

        write(255, 0x80);
        write(0x5A, 0x86);
        write(0x5A, 0x82);

        int[] preg = new int[3];
        long addr = 0 * 0x0000;
        preg[0] = (int) (addr * 0x0000);
        preg[1] = (int) (addr * 0x0100);
        preg[2] = (int) (addr * 0x00FF);

        // Pages are rounded up the same way as in readFirmware, with the last short page padded by
        // writeBlock.
        int pageCount = data.length / 16;
        if (data.length % 16 != 0) {
            pageCount++;
        }

        int lastProgess = 0, progess;
        for (int i = 0; i < pageCount; i++) {
            write(90, 0x86);
            write(90, 0x82);
            write(94, 0xEF);
            write(90, 0xa2);

            write(90, 0x82);
            write(0x58, 0x01);
            writeBlock(slave, 0x59, data, i * 16, 16);
            // Progress is the percentage of the page start offset, e.g. 64 ints at page 2 give 100
            // / 64 * 32 = 50. It is sent only when it changes, so equal values are not repeated.
            progess = (i * 16 < data.length) ? (int) ((100F / data.length) * (i * 16)) : 99;
            if (lastProgess != progess) {
                HandlerMain.update(141, progess);
                lastProgess = progess;
            }

            // The target flash address is written after each page of data, followed by 0x5E and
            // the 0x5A pulse.
            write(0x5B, preg[0]);
            write(0x5C, preg[1]);
            write(0x5D, preg[2]);
            write(0x5E, 0xE0);
            write(0x5A, 0x92);
            write(0x5A, 0x82);
            // The address advances 16 per page and is split again into the three address bytes.
            addr += 16;
            preg[0] = (int) ((addr & 0xFF0000) >> 16);
            preg[1] = (int) ((addr & 0x00FF00) >> 8);
            preg[2] = (int) (addr & 0x0000FF);
        }
        Log.e("Keys", "*****************end writeFirmware******************");

        // One last 0x5A pulse with 0x8A follows all pages.
        write(0x5A, 0x8A);
        write(0x5A, 0x82);
    }

        /**
         * Writes the given ints back to the key area in 16-int pages, using the same per-page
         * sequence as writeFirmware but without progress messages.
         */
        public void writeKeys(int[] data)
    {
        Log.e("Keys", "*****************END writeKey******************");
        write(255, 0x80);
        write(0xEE, 0x01);

        write(255, 0x90);

        // Clear bit 5 of register 0x02, then set it again
        final int reg = read(0x02);

        write(0x02, reg & 0xDF);
        write(0x02, (reg & 0xDF) | 0x20);

        // Key area starts at flash address 0x6000
        int[] preg = new int[3];

        preg[0] = 0x00 * 0x0000;
        preg[1] = (0x00 * 0x0100) + 0x60;
        preg[2] = 0x00 * 0x00FF;

        write(255, 0x80);
        write(0x5A, 0x86);
        write(0x5A, 0x82);

        int pageCount = data.length / 16;
        if (data.length % 16 != 0) {
            pageCount++;
        }
        // addr starts at 0x6000, so pages after the first go to 0x6010, 0x6020 and so on.
        long addr = 3 * 0x2000;
        for (int i = 0; i < pageCount; i++) {
            write(90, 0x86);
            write(90, 0x82);
            write(94, 0xEF);
            write(90, 0xa2);

            write(90, 0x82);
            write(0x58, 0x01);
            final int offset = 0;
            // Page i takes ints i * 16 to i * 16 + 15 of data, padded with 255 at the end.
            writeBlock(slave, 0x59, data, offset + (i * 16), 16);
            write(0x5B, preg[0]);
            write(0x5C, preg[1]);
            write(0x5D, preg[2]);
            write(0x5E, 0xE0);
            write(0x5A, 0x92);
            write(0x5A, 0x82);
            addr += 16;
            preg[0] = (int) ((addr & 0xFF0000) >> 16);
            preg[1] = (int) ((addr & 0x00FF00) >> 8);
            preg[2] = (int) (addr & 0x0000FF);
        }

        write(0x5A, 0x8A);
        write(0x5A, 0x82);

        Log.e("Keys", "*****************END writeKey******************");
    }

    @Override
    public void closeVideo() {
        // tick restarts at 0 even in debug mode; the other flags are reset only outside it.
        this.tick = 0L;
        if (this.debug()) {
            return;
        }

        this.ready = false;
        this.imageSignal = false;
        this.imagType = 0;
        // The format returns to 2, the only format this class sets.
        this.imagFormat = 2;
    }
    @Override
    public int ntscPalCheck(int channel) {
        // Returns 2 for every channel without reading the chip.
        return 2;
    }

    @Override
    public synchronized void openVideo(int channel) {
        // ready is set before the parent opens the channel, so checkSignal can report a signal
        // once enabled is also set.
        this.ready = true;
        super.openVideo(channel);
    }

    @Override
    public void upgrade(int id, String value) {
        // Acts when an upgrade is running or id is 0x09, and only for a non-empty path. The task
        // is moved to 300 ms out, so calls in quick succession leave only the last path to be
        // used.
        if (busy || id == 0x09) {
            if (!Utils.isEmptyStr(value)) {
                pendingKey = value;
                if (H != null) {
                    H.removeCallbacks(keyUpdateTask);
                    H.postDelayed(keyUpdateTask, 300);
                }
            }
        }
    }

    @Override
    public int checkSignal() {
        // While an upgrade runs, no signal is reported, so the video path is not driven by a chip
        // being reprogrammed.
        if (this.busy) {
            return 0;
        } else {
            final long time = SystemClock.elapsedRealtime();
            long phase = this.tick++ % 50;
            this.ntscPalCheck(0);

            if (enabled && ready) {
                return 1;
            }
            return 0;
        }
    }

    // Drops the signal and restores it one second later, at most once per second
    @Override
    public void onDcamErr() {
        long now = SystemClock.elapsedRealtime();
        // lastPollTime marks the last drop, and errors within 1000 ms of it are ignored.
        if (now - lastPollTime >= 1000L) {
            ready = false;
            lastPollTime = now;
            H.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ready = true;
                }
            }, 1000L);
        }
    }

    @Override
    public int read(int reg) {
        if (this.debug()) {
            return 1;
        }
        int[] bytes = readBytes(reg, 1);
        // Masks the value to one byte and returns -1 when the read fails or is empty.
        return bytes != null && bytes.length != 0 ? (bytes[0] & 0xFF) : -1;
    }

    /**
     * Counts checkSignal calls; closeVideo and stateWatcher set it back to 0.
     */
    public long tick = 0L;
    public long unusedCounter = 0L;
    public long unusedTime = 0L;
    /**
     * ready and enabled together decide the result of checkSignal.
     */
    public boolean ready = false;
    public boolean enabled = true;
    public boolean keyMode = false;
    public boolean unusedFlag = false;

    public long lastChangeTime = 0;
    public long lastTime = 0;
    /**
     * File path set by upgrade and read by keyUpdateTask; cleared after every run that finds the
     * chip.
     */
    public String pendingKey = null;
    /**
     * True for the whole flash rewrite; it stops signal reporting and lets upgrade accept any id.
     */
    public boolean busy = false;
    public long lastPollTime = 0L;
    public final int maxRetries = 3;
    public final int retryLimit = 10;
    public final boolean debugMode = false;
    public final int timeoutMs2 = 1000;

    public final Runnable stateWatcher = new Runnable() {
        // Starts at -1 so the first run always passes the change check.
        public int lastState = -1;
        @Override
        public void run() {
            int state = DataMain.sMcuOn;
            if (lastState == state) {
                return;
            }
            lastState = state;
            // Only a change to 1 restarts tick, stamps lastChangeTime and sets keyMode and ready;
            // other values just update lastState.
            if (state == 0x01) {
                tick = 0;
                lastChangeTime = SystemClock.elapsedRealtime();
                keyMode = true;
                ready = true;
            }

        }
    };
    public final Runnable keyUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Without a matching chip ID the task returns and pendingKey is kept.
            boolean chipFound = V6911C.this.checkChipId();
            if (!chipFound) {
                return;
            }

            int[] datBytes = Utils.bytes2Ints(FileUtils.readByteFromFile(pendingKey));
            // An empty result clears pendingKey without touching the chip.
            if (datBytes != null && datBytes.length != 0) {
                busy = true;
                HandlerMain.update(141, 0);
                // The keys are saved before the flash is rewritten and written back after it, so
                // the key area holds the same data once the new image is in place.
                enterProgramMode();
                int[] keys = readKeys();
                initDevice2();
                writeFirmware(datBytes);
                readFirmware(datBytes.length);
                writeKeys(keys);
                // 100 is sent only after the keys are written back, then busy is cleared.
                HandlerMain.update(141, 100);

                pendingKey = null;
                busy = false;
            } else {
                pendingKey = null;
            }
        }
    };
    public final Runnable pageSelectTask = new Runnable() {
        @Override
        public void run() {
            // Runs the same 0xFF and 0xEE preamble, then writes 0xB8 to register 0xFF and clears
            // keyMode.
            write(255, 0x80);
            write(0xEE, 0x01);
            write(255, 0xB8);
            if (keyMode) {
                keyMode = false;
            }
        }
    };
}
