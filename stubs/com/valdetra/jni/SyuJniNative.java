package com.valdetra.jni;

/**
 * Stand-in for the vendor's native "syu" command binding. One instance; every command is taken
 * and gives 0, and the out object is left as the caller passed it.
 */
public class SyuJniNative {
	private static SyuJniNative sInstance;

	public static synchronized SyuJniNative getInstance() {
		if (sInstance == null) {
			sInstance = new SyuJniNative();
		}
		return sInstance;
	}

	public int syu_jni_command(int cmd, Object in, Object out) {
		return 0;
	}
}
