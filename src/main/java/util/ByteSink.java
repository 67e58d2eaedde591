/*
 * Wraps a native serial file descriptor. open replaces any previous descriptor, setup configures
 * the line, and write and read refuse to act while mFd is negative. setPosition can swap the
 * descriptor out, which lets a caller lock and release the port.
 */
package util;

import com.valdetra.jni.JniSerial;

/**
 * One serial port of the head unit (MCU, canbus, BT, TPMS, OBD ...), reached through the native
 * serial binding. open takes the device node, setup the baud rate; write sends the bytes as they
 * are and read waits briefly for what the device sent.
 */
public class ByteSink {
	/**
	 * -1 means closed. In that state write returns -1 and read returns null.
	 */
	private int mFd = -1;
	private boolean mDebug;

	public int open(String path) {
		// Closes the old descriptor first so reopening does not leave it open.
		if (mFd >= 0) {
			JniSerial.close(mFd);
		}
		mFd = JniSerial.open(path);
		return mFd;
	}

	/**
	 * 8 data bits, no parity ('N'), 1 stop bit.
	 */
	public int setup(int baud) {
		return JniSerial.setup(mFd, baud, 8, 'N', 1);
	}

	/**
	 * The open descriptor. DevSerialInfo keeps it while it sets -1 to lock the port from other
	 * writers, and puts it back to release it.
	 */
	public int getPosition() {
		return mFd;
	}

	public void setPosition(int fd) {
		mFd = fd;
	}

	/**
	 * Baud rate to apply when a locked port is taken back.
	 */
	public int setPriority(int baud) {
		return setup(baud);
	}

	public int write(byte[] data) {
		if (mFd < 0 || data == null) {
			return -1;
		}
		// Sends the whole array in one call and returns the native call's result.
		return JniSerial.write(mFd, data, 0, data.length);
	}

	/**
	 * Up to 512 bytes; waits up to 0.2 s, then gives an empty array. Null while the port is closed.
	 */
	public byte[] read() {
		if (mFd < 0) {
			return null;
		}
		return JniSerial.read(mFd, 0x200, 2);
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public boolean isDebugEnabled() {
		return mDebug;
	}
}
