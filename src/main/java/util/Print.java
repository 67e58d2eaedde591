/*
 * Static helpers that turn byte or int buffers into hex text and send that text, or a caller's
 * message, to the Android debug log. screenMsg, screenHex and jumpPage use fixed tags, while
 * logHex takes the caller's tag.
 */
package util;

import android.util.Log;

import java.util.Arrays;

/**
 * Hex formatting and the debug messages of the modules, written to the log.
 */
public class Print {
	private static final String TAG = "Print";

	/**
	 * len values from start as two-digit upper-case hex, space separated: {0x0A, -1} gives "0A FF".
	 */
	public static String hex(byte[] data, int start, int len) {
		if (data == null) {
			return "null";
		}
		// Three characters per value are enough: two digits plus a separator. start+len must stay
		// within data, and a len of 0 gives an empty string.
		StringBuilder sb = new StringBuilder(len * 3);
		for (int i = start; i < start + len; i++) {
			if (i > start) {
				sb.append(' ');
			}
			// The mask turns the signed byte into 0..255, so -1 prints FF rather than FFFFFFFF.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * As hex(byte[], int, int); each int gives its low byte.
	 */
	public static String hex(int[] data, int start, int len) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(len * 3);
		for (int i = start; i < start + len; i++) {
			if (i > start) {
				sb.append(' ');
			}
			// Only the low eight bits survive the mask: 0x1FF prints FF and 256 prints 00.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	public static void screenMsg(String msg) {
		Log.d(TAG, msg);
	}

	public static void screenHex(byte[] data, int start, int len) {
		Log.d(TAG, hex(data, start, len));
	}

	public static void logHex(String tag, byte[] data, int start, int len) {
		Log.d(tag, hex(data, start, len));
	}

	public static void jumpPage(String msg) {
		Log.d("JumpPage", msg);
	}

	/**
	 * One line for a module command: its code and its three value arrays.
	 */
	public static String formatModuleCmd(int what, int[] ints, float[] flts, String[] strs) {
		return "what=" + what + " ints=" + Arrays.toString(ints) + " flts=" + Arrays.toString(flts)
				+ " strs=" + Arrays.toString(strs);
	}
}
