/*
 * Implements the I2C delegate over a native video I2C object that is addressed by csi; the slave
 * argument is ignored. open and reOpen only set the descriptor to 1, and close sets it to -1.
 * Reads and writes run only while the descriptor is positive and csi is non-negative, so setCsi
 * and an open must come first. Each transfer takes exactly one register. The single-register read
 * relies on mLastReadFailed, which the array read updates.
 */
package util.i2c;

import android.util.Log;

import com.valdetra.jni.I2c6225VideoJni;

import util.Print;
import util.Utils;

public class S6225I2cImpl implements I2cDelegate {

	private static final String TAG = "S6225I2c";
	private String mPath;
	private int mFd;
	private int csi = -1;
	private I2c6225VideoJni i2cDev = new I2c6225VideoJni();
	private boolean mLastReadFailed;

	@Override
	public int open(String path) {
		// The path is ignored and no device is opened; descriptor 1 only satisfies the mFd > 0
		// check in read and write.
		mFd = 1;
		return mFd;
	}

	@Override
	public int open() {
		// Requires a non-empty path from setPath, even though the overload it calls ignores it.
		if (Utils.isEmptyStr(mPath)) {
			throw new IllegalArgumentException("I2c error: dev path is NULL!!");
		}
		return open(mPath);
	}

	@Override
	public int reOpen() {
		mFd = 1;
		return mFd;
	}

	@Override
	public void close() {
		mFd = -1;
	}

	/**
	 * csi starts at -1, and until it is set non-negative every read and write fails.
	 */
	public void setCsi(int csi) {
		this.csi = csi;
	}

	@Override
	public void setPath(String path) {
		this.mPath = path;
	}

	@Override
	public String getPath() {
		return mPath;
	}

	@Override
	public int getFd() {
		return mFd;
	}

	@Override
	public void setFd(int fd) {
		this.mFd = fd;
	}

	@Override
	public synchronized int write(int slave, int reg, int param) {
		return write(slave, new int[] { reg }, new int[] { param });
	}

	@Override
	public synchronized int read(int slave, int reg) {
		int[] rd = read(1, slave, false, reg);
		// The flag is needed because a failed native read still returns elements of -1, which
		// masking would turn into 255.
		if (rd == null || rd.length == 0 || mLastReadFailed) {
			return -1;
		}
		// Failed or skipped reads return -1. A register holding 0xFF masks to 255.
		return (0xff & rd[0]);
	}

	@Override
	public synchronized int[] read(int length, int slave, boolean cacleFlag, int... reg) {
		// length only sizes the buffer handed to the native read.
		if (reg == null || reg.length != 1) {
			throw new RuntimeException("I2c Read Reg Size most be 1!!");
		}

		int[] readData = null;
		if (mFd > 0 && csi >= 0) {
			byte regData = (byte) reg[0];
			byte[] readDatas = new byte[length];

			int result = i2cDev.lsecVideoI2cRead(regData, readDatas, csi);
			// Set on every native call so the single-register read sees this call's outcome.
			mLastReadFailed = result < 0;
			if (result < 0) {
				Log.e(TAG, new StringBuilder("csi: " + csi + " " + String.format("read reg: %02X", regData)).append("  readlen:").append(length)
						.append(" result:").append(result).append(" read Data: ").append(Print.hex(readDatas, 0, readDatas.length)).toString());
			}

			readData = Utils.array(length);
			for (int i = 0; i < readData.length; i++) {
				// Bytes are sign-extended, so 0xC8 becomes -56; the single-register read masks it
				// back to 200.
				readData[i] = result < 0 ? -1 : (int) readDatas[i];
			}
		} else {
			// When closed or without a csi, this returns one element of -1 whatever length was
			// asked for.
			readData = new int[] { -1 };
			mLastReadFailed = true;
		}
		return readData;
	}

	@Override
	public synchronized int write(int slave, int[] reg, int... params) {
		if (reg == null || reg.length != 1) {
			throw new RuntimeException("I2c Write Reg Size most be 1!!");
		}

		if (params == null || params.length != 1) {
			throw new RuntimeException("I2c Write params most be 1!!");
		}

		int result = -1;
		if (mFd > 0 && csi >= 0) {
			byte regData = (byte) reg[0];
			int paramData = params[0];
			// Register and value are truncated to their low byte; the device is chosen by csi, not
			// slave.
			result = i2cDev.lsecVideoI2cWrite(regData, (byte) paramData, csi);
			if (result < 0) {
				Log.e(TAG, "csi: " + csi + " I2C Error:  write regs: " + String.format(" %02X  %02X", regData, paramData) + " result:" + result);
			}
		}
		return result;
	}
}
