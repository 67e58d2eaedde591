package com.valdetra.jni;

/**
 * Stand-in for the vendor's native toolkit binding. openQst gives 0, as on a unit with nothing to
 * report.
 */
public class JniToolkit {
	public static int openQst() {
		return 0;
	}
}
