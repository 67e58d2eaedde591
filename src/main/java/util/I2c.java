/*
 * Talks to one I2C device through JNI calls. open stores the path and descriptor, read and write
 * pack register numbers and data into byte arrays and pass them with the device address, and close
 * releases the descriptor. The array read and both write methods are synchronized on the instance,
 * so only one transfer at a time uses the descriptor. Failures come back as negative results or -1
 * entries, not exceptions. The exceptions are a missing path in open() and an empty register list
 * in read.
 */
package util;

import android.util.Log;

import com.valdetra.jni.JniI2c;
import com.valdetra.jni.JniSerial;

/**
 * Wraps one I2C descriptor. fd > 0 means open, and close resets it to -1.
 */
public class I2c {
    /**
     * It starts at 0, which counts as not open because every check tests fd > 0.
     */
    public int fd;
    public String devicePath;

    public void close() {
        if (fd > 0) {
            JniSerial.close(fd);
            this.fd = -1;
        }
    }

    public int getFd() {
        return fd;
    }

    public String getPath() {
        return this.devicePath;
    }

    public int open() {
        if (Utils.isEmptyStr(this.devicePath)) {
            throw new IllegalArgumentException("I2c error: dev path is NULL!!");
        }
        return open(this.devicePath);
    }

    public int open(String path) {
        // Any previous descriptor is closed first so reopening does not leak it.
        if (fd > 0) {
            JniSerial.close(fd);
        }
        this.devicePath = path;
        // Whatever the JNI open returns is stored and returned. Only a value above 0 lets later
        // reads reach the device.
        this.fd = JniI2c.open(this.devicePath);
        Log.e("I2c", "open I2c Device Path:" + this.devicePath + " result: " + this.fd + " i2c: " + this);
        return this.fd;
    }

    /**
     * reg is the single register byte sent. Returns the first byte read, masked to 0..255.
     */
    public int read(int regAddr, int reg) {
        // The mask also applies to the -1 entries that the array form returns for a closed device
        // or a failed read, so they come out here as 255.
        int[] result = read(1, regAddr, false, reg);
        if (result == null || result.length == 0) {
            return -1;
        }
        return result[0] & 255;
    }

    /**
     * Register bytes are truncated to 8 bits. If not open, returns {-1} whatever readLen is. On a
     * failed read every entry is -1. hasNonInvertedResponse picks which JNI read is used.
     */
    public synchronized int[] read(int readLen, int regAddr,boolean hasNonInvertedResponse, int... regs) {
        // At least one register byte is required.
        if (regs == null || regs.length <= 0) {
            throw new RuntimeException("I2c Read RegAddr Can't be NULL!!");
        }
        if (fd <= 0) {
            return new int[]{-1};
        }
        byte[] regBytes = new byte[regs.length];
        for (int i = 0; i < regs.length; i++) {
            regBytes[i] = (byte) (regs[i] & 255);
        }
        byte[] readBuff = new byte[readLen];
        int ret = 0;
        if (hasNonInvertedResponse) {
            ret = JniI2c.readNormalStopHave(fd, regAddr, regBytes, regBytes.length, readBuff, readBuff.length);
        } else {
            ret = JniI2c.readNormalStopNo(fd, regAddr, regBytes, regBytes.length, readBuff, readBuff.length);
        }
        if (ret < 0) {
            Log.e("i2cW", "  read regs: " + Print.hex(regBytes, 0, regBytes.length) + "  readlen:" + readLen + " result:" + ret + " read Data: " + Print.hex(readBuff, 0, readLen));
        }
        int[] result = Utils.array(readLen);
        for (int i = 0; i < result.length; i++) {
            int value;

            if (ret < 0) {
                value = -1;
            } else {
                // The byte cast keeps the sign, so values above 0x7F come out negative, unlike
                // read.
                value = (int) readBuff[i];
            }
            result[i] = value;
        }
        return result;
    }

    /**
     * Only the stored path changes. A descriptor that is already open stays open until open or
     * close is called.
     */
    public void setmPath(String path) {
        this.devicePath = path;
    }

    public synchronized int write(int regAddr, int reg, int value) {
        // Example: write(0x50, 0x10, 0x1FF) sends register byte 0x10 and value byte 0xFF to device
        // address 0x50.
        return write(regAddr, new int[]{reg}, value);
    }

    /**
     * Registers and values are truncated to their low 8 bits. Returns the JNI result, and a
     * negative result is logged.
     */
    public synchronized int write(int regAddr, int[] regs, int... values) {
        byte[] regBytes = new byte[regs.length];
        for (int i = 0; i < regs.length; i++) {
            regBytes[i] = (byte) (regs[i] & 255);
        }
        byte[] valueBytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            valueBytes[i] = (byte) (values[i] & 255);
        }
        // The descriptor is used as it stands, with no open check, so the JNI layer gets whatever
        // fd holds, including -1 after close.
        int ret = JniI2c.writeNormal(fd, regAddr, regBytes, regBytes.length, valueBytes, valueBytes.length);
        if (ret < 0) {
            Log.e("i2cW", devicePath + " I2C Error:  write regs: " + Print.hex(regBytes, 0, regBytes.length) + "  " + Print.hex(valueBytes, 0, valueBytes.length) + " result:" + ret);
        }
        return ret;
    }
}
