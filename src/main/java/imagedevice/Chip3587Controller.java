/*
 * Drives a video receiver chip over I2C as an ImageDevice. Byte, 16-bit and 32-bit register writes
 * and byte reads share one framing: a two-byte register address sent high byte first, with data
 * sent low byte first. resetState pushes a fixed register sequence, including an EDID block, and
 * ends by calling setLoaded2(true); isSetupComplete calls setReset(true) and reports the inherited
 * loaded flag. getSignalState polls the signal bit through signalMarker, reads the frame size when
 * the marker changes, and reports a stable size to MainControl with message 173. openVideo2 and
 * closeVideo2 set and clear the channel and size state that polling uses, and debug mode
 * short-circuits every bus access with fixed results.
 */
package imagedevice;

import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

import app.fileio.Marker;
import app.settings.MainControl;
import app.util.ElapsedTimeout;
import app.util.I2cDevice;
import app.util.SystemUtil;

public class Chip3587Controller extends ImageDevice {

    /**
     * Current input frame size; -1 in either dimension means no valid video, which getSignalState
     * turns into lastFormat -1 and which closeVideo2 restores.
     */
    public int videoWidth = -1;
    public int videoHeight = -1;
    /**
     * Filters the raw signal bit; getSignalState trusts the result of update and re-reads the
     * frame size only when isChanged reports a transition.
     */
    public Marker signalMarker = new Marker(0, 4);
    /**
     * Limits the CHECK SIGNAL log in getSignalState to once per 200 expiry interval.
     */
    public ElapsedTimeout frameTimer = new ElapsedTimeout();
    /**
     * Last size adopted by getSignalState; comparing it with videoWidth and videoHeight detects a
     * change, and it is the size that message 173 carries.
     */
    public Size lastSize = new Size(-1,-1);
    public Size targetSize = new Size(-1,-1);
    public final boolean resizable = true;
    /**
     * Set when lastSize has just changed; the next getSignalState call that sees the same size
     * clears it and sends message 173, so a size is reported only after it holds for two polls.
     */
    public boolean sizeChanged = false;
    public Chip3587Controller(int id, I2cDevice i2c, int channel, Handler handler) {
        super(0x10, id, i2c, channel, handler);
    }

    @Override
    public boolean isSetupComplete() {
        if(isDebugMode()) {
            return true;
        }
        // Outside debug mode every call invokes setReset(true) before reporting loaded, so polling
        // this method repeats that call each time.
        setReset(true);
        return loaded;
    }

    /**
     * Reads one or two bytes from a 16-bit register address and returns -1 when the bus is null or
     * marked invalid or the read yields nothing. One value gives 0..255; two or more combine the
     * first as low byte and the second as high byte, e.g. [0x3F, 0x07] gives 0x073F. Debug mode
     * always returns 1.
     */
    public final int readByte(int addr) {
        if (isDebugMode()) {
            return 1;
        }
        // Serializes this read with other code that locks the same bus object; i2c is checked
        // again inside the lock, together with i2cInvalid.
        if (i2c != null) synchronized (i2c) {
            if (i2c != null && !i2cInvalid) {
                int[] regs = new int[2];
                int regIdx = 0;
                // The address goes out high byte first, e.g. 0x8520 becomes [0x85, 0x20].
                regs[regIdx++] = (addr >> 0x08) & 0xff;
                regs[regIdx] = addr & 0xff;
                int[] values = i2c.readRegs(1, defaultVideo, false, regs);

                if (values != null && values.length > 0) {
                    if(values.length == 1) {
                        return 0xff & values[0] & 0xff;
                    }
                    // low byte first, high byte second
                    return  0xffff & ((values[0] & 0xff) | ((values[1] << 0x08) & 0xff00));
                }

            }
        }
        return -1;
    }

    /**
     * Like readByte, but keeps only the first returned byte and logs the address and value.
     * Returns -1 for a null bus, an invalid bus or an empty result, so callers test the sign to
     * detect failure.
     */
    public final int readRegister(int addr) {
        if (isDebugMode()) {
            return 1;
        }
        if (i2c != null) synchronized (i2c) {
            if (i2c != null && !i2cInvalid) {
                int[] regs = new int[2];
                int regIdx = 0;
                regs[regIdx++] = (addr >> 0x08) & 0xff;
                regs[regIdx] = addr & 0xff;
                int[] values = i2c.readRegs(1, defaultVideo, false, regs);
                int value = values != null && values.length != 0 ? values[0] & 0xff : -1 ;
                // The log masks the value, so a failed read prints FF while -1 is still returned.
                Log.e("Chip3587", String.format("READ [%02X  - %04X] -- value : %02X", defaultVideo, addr, value & 0xff) + "   i2c: " + i2c );
                return value;
            }
        }
        return -1;
    }

    /**
     * Writes a 16-bit value low byte first after a high-first address, e.g. 0x0F00 to 0x0002 sends
     * address [0x00, 0x02] and data [0x00, 0x0F]. Returns true only when writeRegs reports a
     * positive result; a null or invalid bus leaves result at -1 and returns false, and debug mode
     * returns true without touching the bus.
     */
    public final boolean writeWord16(int addr, int value) {
        if (isDebugMode()) {
            return true;
        }
        int result = -1;

        int[] regs = new int[2];
        int regIdx = 0;
        regs[regIdx++] = (addr >> 0x08) & 0xff;
        regs[regIdx] = addr & 0xff;

        int[] d = new int[2];
        int idx = 0;
        d[idx++] = value & 0xff;
        d[idx] = (value >> 0x08) & 0xff;

        if (i2c != null && !i2cInvalid) {
            result = i2c.writeRegs(defaultVideo, regs, d);
        }

        // Logs each non-debug attempt, including those skipped for a null or invalid bus, which
        // show result -1.
        Log.e("Chip3587", String.format("WRITE [%02X  - ", defaultVideo) + (Arrays.toString(SystemUtil.intsToHex(regs)) + " - " + Arrays.toString(SystemUtil.intsToHex(d)) + "]  result : " + result)+ " chipid : " + chipId);
        return result > 0;
    }

    /**
     * Same framing as writeWord16 with four data bytes, least significant first: 0xA3008087 goes
     * out as [0x87, 0x80, 0x00, 0xA3], and a small value such as 0x04 is padded to [0x04, 0x00,
     * 0x00, 0x00].
     */
    public final boolean writeWord32(int addr, int value) {
        if (isDebugMode()) {
            return true;
        }
        int result = -1;

        int[] regs = new int[2];
        int regIdx = 0;
        regs[regIdx++] = (addr >> 0x08) & 0xff;
        regs[regIdx] = addr & 0xff;

        int[] d = new int[4];
        int idx = 0;
        d[idx++] = value & 0xff;
        d[idx++] = (value >> 0x08) & 0xff;
        d[idx++] = (value >> 0x10) & 0xff;
        d[idx] = (value >> 0x18) & 0xff;

        if (i2c != null && !i2cInvalid) {
            result = i2c.writeRegs(defaultVideo, regs, d);
        }
        Log.e("Chip3587", String.format("WRITE [%02X  - ", defaultVideo) + (Arrays.toString(SystemUtil.intsToHex(regs)) + " - " + Arrays.toString(SystemUtil.intsToHex(d)) + "]  result : " + result)+ " chipid : " + chipId);
        return result > 0;
    }

    /**
     * Sends a single data byte to a 16-bit address. The data is passed through unmasked, and every
     * call in resetState passes a value within 0..0xFF. Returns the same success flag as the word
     * writers.
     */
    public final boolean writeByte(int addr, int data) {
        if (isDebugMode()) {
            return true;
        }
        int result = -1;

        int[] regs = new int[2];
        int regIdx = 0;
        regs[regIdx++] = (addr >> 0x08) & 0xff;
        regs[regIdx] = addr & 0xff;

        if (i2c != null && !i2cInvalid) {
            result = i2c.writeRegs(defaultVideo, regs, data);
        }
        Log.e("Chip3587", String.format("WRITE [%02X  - ", defaultVideo) + (Arrays.toString(SystemUtil.intsToHex(regs)) + " - " + String.format("%02X", data) + "]  result : " + result)+ " chipid : " + chipId);
        return result > 0;
    }

    /**
     * Programs the chip with a fixed, ordered sequence of writes and reads and finally calls
     * setLoaded2(true). No write result is checked, so the sequence continues past failed writes
     * and still reaches setLoaded2. The interleaved reads only produce bus traffic and log lines,
     * because their return values are discarded. Order matters here, since registers such as
     * 0x0002 and 0x0016 are written several times with different values at different points.
     */
    public void resetState() {
        // Writes a nonzero value to 0x0002 and then clears it; the same write-then-clear pattern
        // on 0x0002 recurs later in the sequence.
        writeWord16(0x0002, 0x0F00);
        writeWord16(0x0002, 0x0000);

        writeWord16(0x0020, 0x3063);
        writeWord16(0x0022, 0x0203);
        writeWord16(0x0022, 0x0213);
        writeWord16(0x0016, 0x073F);

        writeByte(0x8502, 0xFF);
        writeByte(0x850B, 0x1F);

        writeWord16(0x0014, 0x073F);

        writeByte(0x8512, 0xFE);
        writeByte(0x851B, 0x1D);

        writeByte(0x8532, 0x80);
        writeByte(0x8536, 0x40);
        writeByte(0x853F, 0x0A);
        writeByte(0x8537, 0x02);
        writeByte(0x8543, 0x32);
        writeByte(0x8544, 0x10);
        writeByte(0x8545, 0x31);
        writeByte(0x8546, 0x2D);
        writeByte(0x85D1, 0x01);
        writeByte(0x8560, 0x24);
        writeByte(0x8563, 0x11);
        writeByte(0x8564, 0x0F);
        writeByte(0x8531, 0x01);
        writeByte(0x8532, 0x80);
        writeByte(0x8540, 0x8C);
        writeByte(0x8541, 0x0A);
        writeByte(0x8630, 0xB0);
        writeByte(0x8631, 0x1E);
        writeByte(0x8632, 0x04);
        writeByte(0x8670, 0x01);
        writeByte(0x8600, 0x00);
        writeByte(0x8602, 0xF3);
        writeByte(0x8603, 0x02);
        writeByte(0x8604, 0x0C);
        writeByte(0x8606, 0x05);
        writeByte(0x8607, 0x00);
        writeByte(0x8620, 0x22);
        writeByte(0x8640, 0x01);
        writeByte(0x8641, 0x65);
        writeByte(0x8642, 0x07);
        writeByte(0x8652, 0x02);
        writeByte(0x85AA, 0x50);
        writeByte(0x85AF, 0xC6);
        writeByte(0x85AB, 0x00);
        writeByte(0x8665, 0x10);
        writeByte(0x8709, 0xFF);
        writeByte(0x870B, 0x2C);
        writeByte(0x870C, 0x53);
        writeByte(0x870D, 0x01);
        writeByte(0x870E, 0x30);
        writeByte(0x9007, 0x10);
        writeByte(0x85C7, 0x01);
        writeByte(0x85CA, 0x00);
        writeByte(0x85CB, 0x01);
        // EDID data
        writeByte(0x8C00, 0x00);
        writeByte(0x8C01, 0xFF);
        writeByte(0x8C02, 0xFF);
        writeByte(0x8C03, 0xFF);
        writeByte(0x8C04, 0xFF);
        writeByte(0x8C05, 0xFF);
        writeByte(0x8C06, 0xFF);
        writeByte(0x8C07, 0x00);
        writeByte(0x8C08, 0x52);
        writeByte(0x8C09, 0x62);
        writeByte(0x8C0A, 0x88);
        writeByte(0x8C0B, 0x88);
        writeByte(0x8C0C, 0x00);
        writeByte(0x8C0D, 0x88);
        writeByte(0x8C0E, 0x88);
        writeByte(0x8C0F, 0x88);
        writeByte(0x8C10, 0x1C);
        writeByte(0x8C11, 0x15);
        writeByte(0x8C12, 0x01);
        writeByte(0x8C13, 0x03);
        writeByte(0x8C14, 0x80);
        writeByte(0x8C15, 0x00);
        writeByte(0x8C16, 0x00);
        writeByte(0x8C17, 0x78);
        writeByte(0x8C18, 0x0A);
        writeByte(0x8C19, 0x0D);
        writeByte(0x8C1A, 0xC9);
        writeByte(0x8C1B, 0xA0);
        writeByte(0x8C1C, 0x57);
        writeByte(0x8C1D, 0x47);
        writeByte(0x8C1E, 0x98);
        writeByte(0x8C1F, 0x27);
        writeByte(0x8C20, 0x12);
        writeByte(0x8C21, 0x48);
        writeByte(0x8C22, 0x4C);
        writeByte(0x8C23, 0x00);
        writeByte(0x8C24, 0x00);
        writeByte(0x8C25, 0x00);
        writeByte(0x8C26, 0x01);
        writeByte(0x8C27, 0x01);
        writeByte(0x8C28, 0x01);
        writeByte(0x8C29, 0x01);
        writeByte(0x8C2A, 0x01);
        writeByte(0x8C2B, 0x01);
        writeByte(0x8C2C, 0x01);
        writeByte(0x8C2D, 0x01);
        writeByte(0x8C2E, 0x01);
        writeByte(0x8C2F, 0x01);
        writeByte(0x8C30, 0x01);
        writeByte(0x8C31, 0x01);
        writeByte(0x8C32, 0x01);
        writeByte(0x8C33, 0x01);
        writeByte(0x8C34, 0x01);
        writeByte(0x8C35, 0x01);
        writeByte(0x8C36, 0x02);
        writeByte(0x8C37, 0x3A);
        writeByte(0x8C38, 0x80);
        writeByte(0x8C39, 0x18);
        writeByte(0x8C3A, 0x71);
        writeByte(0x8C3B, 0x38);
        writeByte(0x8C3C, 0x2D);
        writeByte(0x8C3D, 0x40);
        writeByte(0x8C3E, 0x58);
        writeByte(0x8C3F, 0x2C);
        writeByte(0x8C40, 0x45);
        writeByte(0x8C41, 0x00);
        writeByte(0x8C42, 0xC0);
        writeByte(0x8C43, 0x6C);
        writeByte(0x8C44, 0x00);
        writeByte(0x8C45, 0x00);
        writeByte(0x8C46, 0x00);
        writeByte(0x8C47, 0x1E);
        writeByte(0x8C48, 0x01);
        writeByte(0x8C49, 0x1D);
        writeByte(0x8C4A, 0x00);
        writeByte(0x8C4B, 0x72);
        writeByte(0x8C4C, 0x51);
        writeByte(0x8C4D, 0xD0);
        writeByte(0x8C4E, 0x1E);
        writeByte(0x8C4F, 0x20);
        writeByte(0x8C50, 0x6E);
        writeByte(0x8C51, 0x28);
        writeByte(0x8C52, 0x55);
        writeByte(0x8C53, 0x00);
        writeByte(0x8C54, 0xC0);
        writeByte(0x8C55, 0x6C);
        writeByte(0x8C56, 0x00);
        writeByte(0x8C57, 0x00);
        writeByte(0x8C58, 0x00);
        writeByte(0x8C59, 0x1E);
        writeByte(0x8C5A, 0x00);
        writeByte(0x8C5B, 0x00);
        writeByte(0x8C5C, 0x00);
        writeByte(0x8C5D, 0xFC);
        writeByte(0x8C5E, 0x00);
        writeByte(0x8C5F, 0x54);
        writeByte(0x8C60, 0x6F);
        writeByte(0x8C61, 0x73);
        writeByte(0x8C62, 0x68);
        writeByte(0x8C63, 0x69);
        writeByte(0x8C64, 0x62);
        writeByte(0x8C65, 0x61);
        writeByte(0x8C66, 0x2D);
        writeByte(0x8C67, 0x48);
        writeByte(0x8C68, 0x32);
        writeByte(0x8C69, 0x43);
        writeByte(0x8C6A, 0x0A);
        writeByte(0x8C6B, 0x20);
        writeByte(0x8C6C, 0x00);
        writeByte(0x8C6D, 0x00);
        writeByte(0x8C6E, 0x00);
        writeByte(0x8C6F, 0xFD);
        writeByte(0x8C70, 0x00);
        writeByte(0x8C71, 0x14);
        writeByte(0x8C72, 0x78);
        writeByte(0x8C73, 0x01);
        writeByte(0x8C74, 0xFF);
        writeByte(0x8C75, 0x10);
        writeByte(0x8C76, 0x00);
        writeByte(0x8C77, 0x0A);
        writeByte(0x8C78, 0x20);
        writeByte(0x8C79, 0x20);
        writeByte(0x8C7A, 0x20);
        writeByte(0x8C7B, 0x20);
        writeByte(0x8C7C, 0x20);
        writeByte(0x8C7D, 0x20);
        writeByte(0x8C7E, 0x01);
        writeByte(0x8C7F, 0x8B);
        writeByte(0x8C80, 0x02);
        writeByte(0x8C81, 0x03);
        writeByte(0x8C82, 0x1A);
        writeByte(0x8C83, 0x76);
        writeByte(0x8C84, 0x47);
        writeByte(0x8C85, 0x90);
        writeByte(0x8C86, 0x84);
        writeByte(0x8C87, 0xA2);
        writeByte(0x8C88, 0x82);
        writeByte(0x8C89, 0x93);
        writeByte(0x8C8A, 0x9F);
        writeByte(0x8C8B, 0x20);
        writeByte(0x8C8C, 0x23);
        writeByte(0x8C8D, 0x09);
        writeByte(0x8C8E, 0x07);
        writeByte(0x8C8F, 0x01);
        writeByte(0x8C90, 0x83);
        writeByte(0x8C91, 0x01);
        writeByte(0x8C92, 0x00);
        writeByte(0x8C93, 0x00);
        writeByte(0x8C94, 0x65);
        writeByte(0x8C95, 0x03);
        writeByte(0x8C96, 0x0C);
        writeByte(0x8C97, 0x00);
        writeByte(0x8C98, 0x10);
        writeByte(0x8C99, 0x00);
        writeByte(0x8C9A, 0x01);
        writeByte(0x8C9B, 0x1D);
        writeByte(0x8C9C, 0x80);
        writeByte(0x8C9D, 0x18);
        writeByte(0x8C9E, 0x71);
        writeByte(0x8C9F, 0x38);
        writeByte(0x8CA0, 0x2D);
        writeByte(0x8CA1, 0x40);
        writeByte(0x8CA2, 0x58);
        writeByte(0x8CA3, 0x2C);
        writeByte(0x8CA4, 0x45);
        writeByte(0x8CA5, 0x00);
        writeByte(0x8CA6, 0xC0);
        writeByte(0x8CA7, 0x6C);
        writeByte(0x8CA8, 0x00);
        writeByte(0x8CA9, 0x00);
        writeByte(0x8CAA, 0x00);
        writeByte(0x8CAB, 0x1E);
        writeByte(0x8CAC, 0x8C);
        writeByte(0x8CAD, 0x0A);
        writeByte(0x8CAE, 0xD0);
        writeByte(0x8CAF, 0x8A);
        writeByte(0x8CB0, 0x20);
        writeByte(0x8CB1, 0xE0);
        writeByte(0x8CB2, 0x2D);
        writeByte(0x8CB3, 0x10);
        writeByte(0x8CB4, 0x10);
        writeByte(0x8CB5, 0x3E);
        writeByte(0x8CB6, 0x96);
        writeByte(0x8CB7, 0x00);
        writeByte(0x8CB8, 0xC0);
        writeByte(0x8CB9, 0x6C);
        writeByte(0x8CBA, 0x00);
        writeByte(0x8CBB, 0x00);
        writeByte(0x8CBC, 0x00);
        writeByte(0x8CBD, 0x18);
        writeByte(0x8CBE, 0x01);
        writeByte(0x8CBF, 0x1D);
        writeByte(0x8CC0, 0x00);
        writeByte(0x8CC1, 0xBC);
        writeByte(0x8CC2, 0x52);
        writeByte(0x8CC3, 0xD0);
        writeByte(0x8CC4, 0x1E);
        writeByte(0x8CC5, 0x20);
        writeByte(0x8CC6, 0xB8);
        writeByte(0x8CC7, 0x28);
        writeByte(0x8CC8, 0x55);
        writeByte(0x8CC9, 0x40);
        writeByte(0x8CCA, 0xC0);
        writeByte(0x8CCB, 0x6C);
        writeByte(0x8CCC, 0x00);
        writeByte(0x8CCD, 0x00);
        writeByte(0x8CCE, 0x00);
        writeByte(0x8CCF, 0x1E);
        writeByte(0x8CD0, 0x02);
        writeByte(0x8CD1, 0x3A);
        writeByte(0x8CD2, 0x80);
        writeByte(0x8CD3, 0xD0);
        writeByte(0x8CD4, 0x72);
        writeByte(0x8CD5, 0x38);
        writeByte(0x8CD6, 0x2D);
        writeByte(0x8CD7, 0x40);
        writeByte(0x8CD8, 0x10);
        writeByte(0x8CD9, 0x2C);
        writeByte(0x8CDA, 0x45);
        writeByte(0x8CDB, 0x80);
        writeByte(0x8CDC, 0xC0);
        writeByte(0x8CDD, 0x6C);
        writeByte(0x8CDE, 0x00);
        writeByte(0x8CDF, 0x00);
        writeByte(0x8CE0, 0x00);
        writeByte(0x8CE1, 0x1E);
        writeByte(0x8CE2, 0x00);
        writeByte(0x8CE3, 0x00);
        writeByte(0x8CE4, 0x00);
        writeByte(0x8CE5, 0x00);
        writeByte(0x8CE6, 0x00);
        writeByte(0x8CE7, 0x00);
        writeByte(0x8CE8, 0x00);
        writeByte(0x8CE9, 0x00);
        writeByte(0x8CEA, 0x00);
        writeByte(0x8CEB, 0x00);
        writeByte(0x8CEC, 0x00);
        writeByte(0x8CED, 0x00);
        writeByte(0x8CEE, 0x00);
        writeByte(0x8CEF, 0x00);
        writeByte(0x8CF0, 0x00);
        writeByte(0x8CF1, 0x00);
        writeByte(0x8CF2, 0x00);
        writeByte(0x8CF3, 0x00);
        writeByte(0x8CF4, 0x00);
        writeByte(0x8CF5, 0x00);
        writeByte(0x8CF6, 0x00);
        writeByte(0x8CF7, 0x00);
        writeByte(0x8CF8, 0x00);
        writeByte(0x8CF9, 0x00);
        writeByte(0x8CFA, 0x00);
        writeByte(0x8CFB, 0x00);
        writeByte(0x8CFC, 0x00);
        writeByte(0x8CFD, 0x00);
        writeByte(0x8CFE, 0x00);
        writeByte(0x8CFF, 0x43);

        // The EDID block above writes each byte from 0x8C00 through 0x8CFF once, in ascending
        // order. These reads of 0x8520 discard their results; readRegister only logs them.
        readRegister(0x8520);

        readRegister(0x8520);
        readRegister(0x8520);

        writeWord16(0x0016, 0x053F);
        writeWord16(0x0002, 0x0001);
        writeWord16(0x0002, 0x0000);

        // readByte does not log, so this read of 0x0014 leaves no trace beyond the bus
        // transaction.
        readByte(0x0014);

        readRegister(0x8502);
        readRegister(0x850B);

        readRegister(0x8520);

        // Repeats the 0x0016, 0x8502, 0x850B and 0x0014 writes made before the EDID block; the
        // same group appears again after the next round of reads.
        writeWord16(0x0016, 0x073F);
        writeByte(0x8502, 0xFF);
        writeByte(0x850B, 0x1F);
        writeWord16(0x0014, 0x073F);

        writeWord16(0x0016, 0x053F);

        writeByte(0x854A, 0x01);

        writeWord16(0x0002, 0x0000);

        readByte(0x0014);

        readRegister(0x8502);
        readRegister(0x850B);

        readRegister(0x8520);

        writeWord16(0x0016, 0x073F);
        writeByte(0x8502, 0xFF);
        writeByte(0x850B, 0x1F);
        writeWord16(0x0014, 0x073F);

        // Fourteen single-byte reads whose results are discarded here, including the 0x8582/0x8583
        // and 0x8588/0x8589 pairs that getSignalState later combines into width and height.
        readRegister(0x852E);
        readRegister(0x852F);
        readRegister(0x858A);
        readRegister(0x858B);
        readRegister(0x8582);
        readRegister(0x8583);
        readRegister(0x858C);
        readRegister(0x858D);
        readRegister(0x8588);
        readRegister(0x8589);
        readRegister(0x8528);
        readRegister(0x8522);
        readRegister(0x8525);
        readRegister(0x8526);

        // 0x0004 is written here with 0x0EDC and at the end of the sequence with 0x0EDF.
        writeWord16(0x0004, 0x0EDC);
        writeWord16(0x0002, 0x0200);
        writeWord16(0x0002, 0x0000);
        writeWord16(0x0002, 0x0001);

        writeWord16(0x0020, 0x3063);
        writeWord16(0x0022, 0x0203);
        writeWord16(0x0022, 0x0213);
        writeWord16(0x0002, 0x0000);

        writeByte(0x8573, 0xC1);
        writeByte(0x8574, 0x08);
        writeByte(0x8576, 0xA0);

        writeWord16(0x0006, 0x0078);

        // Zero-fills four bytes at each address from 0x0140 through 0x0150, stepping by 4.
        writeWord32(0x0140, 0x0000);
        writeWord32(0x0144, 0x0000);
        writeWord32(0x0148, 0x0000);
        writeWord32(0x014C, 0x0000);
        writeWord32(0x0150, 0x0000);

        // Values here are sent little-endian, e.g. 0x1770 becomes [0x70, 0x17, 0x00, 0x00].
        writeWord32(0x0210, 0x1770);
        writeWord32(0x0214, 0x04);
        writeWord32(0x0218, 0x1E03);
        writeWord32(0x021C, 0x01);
        writeWord32(0x0220, 0x0405);
        writeWord32(0x0224, 0x4E20);
        writeWord32(0x0228, 0x0A);
        writeWord32(0x022C, 0x03);
        writeWord32(0x0230, 0x05);
        writeWord32(0x0234, 0x1F);
        writeWord32(0x0238, 0x00);

        writeWord32(0x0204, 0x01);
        writeWord32(0x0518, 0x01);
        writeWord32(0x0500, 0xA3008087);

        writeByte(0x8502, 0xFF);
        writeByte(0x8503, 0x7F);
        writeByte(0x8504, 0xFF);
        writeByte(0x8505, 0xFF);
        writeByte(0x8506, 0xFF);
        writeByte(0x850B, 0x1F);

        writeWord16(0x0014, 0x073F);
        writeWord16(0x0016, 0x053F);

        writeWord16(0x0004, 0x0EDF);

        Log.e("Chip3587", "==============================>> flushParams() result : true chipid : " + chipId);
        // Reached after every step above, whatever the individual write results; isSetupComplete
        // reports the inherited loaded flag.
        setLoaded2(true);
    }

    @Override
    public synchronized void openVideo2(int ch) {
        super.openVideo2(ch);
        if(currentChannel == ch || isCurrentChannel()) {
            return;
        }
        if(isDebugMode()) {
            videoWidth = SystemUtil.getIntProperty("sys.c8918.w", 1280);
            videoHeight = SystemUtil.getIntProperty("sys.c8918.h", 720);
        }
        currentChannel = ch;
    }

    @Override
    public void closeVideo2() {
        videoWidth = videoHeight = -1;
        lastSize.width = lastSize.height = -1;
        signalMarker.reset();
        sizeChanged = false;
        Log.e("Chip3587", "==============================>> 03 update " + lastSize + " chipid : " + chipId);
        MainControl.sendMessage(173, buildChannelArray(lastSize.width, lastSize.width));
        super.closeVideo2();
    }

    @Override
    public void onInit() {
        setChannelValue(0x0000, 0);
        setChannelValue(0x000B, 1);
        setChannelValue(0x000C, 2);
        setChannelValue(0x000D, 3);
        setChannelValue(0x000E, 4);
    }

    /**
     * Returns the filtered signal as 1 or 0. On the poll where the marker changes to signal, it
     * also requires a frame size above 100 in both dimensions: a 1920x1080 read gives 1, while
     * 64x48 gives 0 and resets the size to -1.
     */
    @Override
    public int getSignalState() {
        // Bit 4 of register 0x8520 is the raw signal bit, e.g. 0x10 gives 1 and 0x0F gives 0. A
        // failed read returns -1, which counts as no signal.
        int signalReg = isDebugMode() ? 0 : readRegister(0x8520);
        // Debug mode feeds a constant 1 into the marker and skips the size reads, so the sizes set
        // by openVideo2 stay in place.
        int signalPinValue = isDebugMode() ? 1 : (signalReg < 0 ? 0 : ((signalReg >> 0x04) & 0x01));
        int hasSignal = signalPinValue == 1 ? 1 : 0;
        boolean markerSignal = signalMarker.update(hasSignal) == 1;
        boolean hasVideo = markerSignal;
        // The size registers are read only when the marker output changes, not on every poll.
        if (!isDebugMode() && signalMarker.isChanged()) {
            if (markerSignal) {
                // Width comes from 0x8582/0x8583 and height from 0x8588/0x8589 through
                // SystemUtil.pack2; a value of 100 or less in either dimension is treated as no
                // video.
                int width = SystemUtil.pack2(readRegister(0x8583), readRegister(0x8582));
                int height = SystemUtil.pack2(readRegister(0x8589), readRegister(0x8588));
                hasVideo = width > 100 && height > 100;
                if (hasVideo && (videoHeight != height || width != videoWidth)) {
                    videoHeight = height;
                    videoWidth = width;
                }
            }

            // Covers both a marker change to no signal and a rejected size, leaving -1 for the
            // size comparison below.
            if (hasVideo == false) {
                videoHeight = videoWidth = -1;
            }

        }

        if(frameTimer.isExpired(200)) {
            frameTimer.start();
            Log.e("Chip3587", "  CHECK SIGNAL : imagType :  " + currentChannel + " last  imagFormat :  " + lastFormat +  "  hasSignal  : " + markerSignal  +" mSignalMarker: " + signalMarker + " chipid : " + chipId);
        }

        // Reports a size over two polls. The poll that sees a new size copies it into lastSize,
        // sets sizeChanged and picks lastFormat (-1 without a size, 14 otherwise), and the next
        // poll with the same size sends message 173 with it. For example, a switch to 1280x720 is
        // copied on one poll and sent on the next, while a size that changes on every poll is
        // never sent.
        if(lastSize.width != videoWidth || lastSize.height != videoHeight) {
            lastSize.width = videoWidth;
            lastSize.height = videoHeight;
            sizeChanged = true;
            lastFormat = videoHeight == -1 || videoWidth == -1 ? -1 : 14;
        } else {
            if(sizeChanged) {
                sizeChanged = false;
                Log.e("Chip3587", "==============================>> 00 SET " + lastSize + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " chipid : " + chipId);
                MainControl.sendMessage(173, buildChannelArray(lastSize.width, lastSize.height));
            }
        }
        return hasVideo ? 1 : 0;
    }

}
