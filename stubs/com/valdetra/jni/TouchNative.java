package com.valdetra.jni;

/**
 * Stand-in for the vendor's native touch-panel binding. One instance; every control reads 0.
 */
public class TouchNative {
	private static TouchNative sInstance;

	public static synchronized TouchNative me() {
		if (sInstance == null) {
			sInstance = new TouchNative();
		}
		return sInstance;
	}

	public int native_get_control(int id) {
		return 0;
	}
}
