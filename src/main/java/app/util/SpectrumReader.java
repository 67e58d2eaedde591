/*
 * Stores the device handle from JniSpectrum.open for later read calls.
 */
package app.util;

import com.valdetra.jni.JniSpectrum;

public class SpectrumReader {
	public int handle;
	public int open(String dev) {
		handle = JniSpectrum.open(dev);
		return handle;
	}
	public int read() {
		// A handle of zero or below reads as 0.
		return handle > 0 ? JniSpectrum.read(handle) : 0;
	}
}
