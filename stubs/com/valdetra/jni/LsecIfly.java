package com.valdetra.jni;

/**
 * Stand-in for the vendor's native microphone test. The microphone test gives 0.
 */
public class LsecIfly {
	public static int testMicFunc(int mic) {
		return 0;
	}
}
