/*
 * Adds register programming on top of ImageDevice2. flushParams writes register/value pairs to the
 * chip's slave address while holding the i2c lock. setProperty publishes the frame size and
 * interlace flag for a format as system properties under the chip's prefix. Subclasses supply
 * checkI2cBusy and the signal logic.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import util.I2c;
import util.TickLock;
import util.Utils;

public abstract class LimitDevice extends ImageDevice2{
	protected static final int LOG_DELAY = 300;
	protected final Object lock = new Object();
	protected final TickLock syncLog = new TickLock();

	/**
	 * Per-channel format reading and mAhd value, stored in mChannelFormats keyed by channel.
	 */
	public static class Signal{
		int ntcsPal = -1;
		int mAhd = 0;
		@Override
		public String toString() {
			return "Signal[ntcsPal : " + ntcsPal + " mAhd:" + mAhd + "]";
		}
	}

	protected SparseArray<Signal> mChannelFormats = new SparseArray<LimitDevice.Signal>();

	public LimitDevice(int type, int chipId, I2c i2c, int slave, Handler H) {
		super(type, chipId, i2c, slave, H);
	}

	@Override
	boolean setup() {
		// Resets only when not yet loaded and returns the current loaded flag, which init then
		// stores through setLoaded.
		if(!loaded) {
			reset();
		}
		return loaded;
	}

	/**
	 * Varargs form that returns false instead of throwing when fewer than two values are given.
	 */
	public boolean flushParamsS(int... params) {
		return params.length >= 2 ? flushParams(params) : false;
	}


	@Override
	public boolean flushParams(int[] params) {
		if (params == null || params.length < 2) {
			throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
		}
		// With the bus invalid nothing is written and false is returned.
		if (i2cInvalid) {
			return false;
		}
		synchronized (i2c) {
			boolean flush = true;
			// An odd trailing value is ignored. Example: {0x10, 0x01, 0x20, 0x02} writes 0x01 to
			// register 0x10, then 0x02 to 0x20, stopping at the first negative result.
			int length = params.length / 2;
			for (int i = 0; i < length; i++) {
				int index = params[i * 2];
				int data = params[i * 2 + 1];
				int ret = write(index, data);
				flush = ret >= 0;
				Log.e(TAG, "" + String.format("[ %02X,  %02X]", index, data) + " ret : " + ret);
				if (!flush) {
					break;
				}
			}
			Log.e(TAG, "flushParams  END  data  length = " + params.length + " result:" + flush);
			return flush;
		}
	}

	protected void setProperty(int format) {
		Size size = getVideoSize(format);
		if(size != null && size.isValid()) {
			String property = propertyPrefix();
			String key1 = property + "a.w";
			String key2 = property + "a.h";
			Utils.writeSystemProperties(key1, "" + size.width);
			Utils.writeSystemProperties(key2, "" + size.height);
			Log.e("Signal", "SetProperty  " + key1 + " = " + size.width + "  " + key2 + " = " + size.height);
			Log.e("Signal", "GetProperty  " + key1 + ": " + Utils.getPropForInt(key1, 0) + " " + key2 + " : " + Utils.getPropForInt(key2, 0));
			setCvbsProperty(format);
		}
	}

	public void setCvbsProperty(int format) {
		// Formats 0 and 1 are written as interlaced (true) under the prefix's a.di key; all others
		// as false.
		boolean interlaced = format == 0 || format == 1;
		Size size = getVideoSize(format);
		if(size != null && size.isValid()) {
			String property = propertyPrefix();
			String key3 = property + "a.di";
			Utils.writeSystemProperties(key3, "" + interlaced);
			Log.e("Signal", "SetProperty  " + key3 + " = " + interlaced);
			Log.e("Signal", "GetProperty  " + key3 + ": " + Utils.getPropForBoolean(key3, false));
		}
	}

	public Size getVideoSize(int format) {
		// Unknown formats get a (-1, -1) size, which isValid rejects, so the property writers skip
		// them.
		return mVideoSizes.get(format, new Size(-1, -1));
	}

	public abstract void checkI2cBusy();
}
