/*
 * Gates Android logging behind three checks held in static state: a global on/off flag, a minimum
 * level and a set of enabled tags. Every logging method asks isEnable first, so nothing is printed
 * until setEnable(true) has been called and the tag has been added with enableTag.
 */
package util.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class LogUtils {
	static HashMap<String, Boolean> usedTags = new HashMap<String, Boolean>();

	static boolean enable = false;
	static int logLevel = Log.VERBOSE;
	static boolean smallpox = false;

	public static void setEnable(boolean on) {
		enable = on;
	}

	public static void enableAll(boolean on) {
		smallpox = on;
	}

	static void setShowSwitch(Context context, String showSwitch) {
	}

	/**
	 * Starts the log recorder only when a file exists at the given path, so creating that file is
	 * what switches recording on.
	 */
	static void setLogRecordSwitch(Context context, String showSwitch, boolean enableLogcat) {
		File showInfoSwitch = new File(showSwitch);
		if (!showInfoSwitch.exists()) return;
		LogRecorder.getInstance(context).start(enableLogcat);
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void enableTag(String... Tag) {
		for (String tag : Tag) {
			Boolean enable = usedTags.get(tag);
			if (enable == null || !enable) {
				usedTags.put(tag, true);
			}
		}
	}

	public static void disEnableTag(String... Tag) {
		for (String tag : Tag) {
			if (usedTags.containsKey(tag)) {
				usedTags.remove(tag);
			}
		}
	}

	public static void e(String Tag, String msg) {
		if (isEnable(Log.DEBUG, Tag)) {
			Log.e(Tag, msg);
		}
	}

	public static void v(String Tag, String msg) {
		if (isEnable(Log.VERBOSE, Tag)) {
			Log.v(Tag, msg);
		}
	}

	public static void d(String Tag, String msg) {
		if (isEnable(Log.DEBUG, Tag)) {
			Log.d(Tag, msg);
		}
	}

	public static void i(String Tag, String msg) {
		if (isEnable(Log.INFO, Tag)) {
			Log.i(Tag, msg);
		}
	}

	/**
	 * With logLevel set to Log.INFO (4), a d() call passes DEBUG (3) and 4 <= 3 fails, so it is
	 * dropped; an i() call on an enabled tag passes.
	 */
	static Boolean isEnable(int level, String tag) {
		Boolean isOn = false;
		if (enable && logLevel <= level) {
			Boolean e = usedTags.get(tag);
			isOn = e != null ? e : false;
		}
		return isOn;
	}
}
