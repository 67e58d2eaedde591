/*
 * Keeps static mixer tables and, for a fixed set of keys, a RetryTask that sends the newest value
 * through ToolkitDev.write3702 on the HandlerNotRemove handler. setTarget routes a value to the
 * task for its key and drops keys that have no task. The static initializer registers the tasks
 * and fills levels and both attenuation tables, and later calls overwrite chosen entries of
 * levels.
 */
package app.sound;

import util.I2c;
import util.HandlerNotRemove;
import util.ConcurrentSparseArray;
import dev.DataDev;
import dev.ToolkitDev;

public class MixerControl extends EqProcessor {

	public static boolean enabled = true;

	private static final int RETRY_DELAY_MS = 100;

	private static final int MAX_RETRY_COUNT = 5;

	// Posts the latest value and retries it until the write succeeds or the
	// retry limit is reached
	public static class RetryTask implements Runnable {

		public final int key, delayMs;
		public int value;
		/**
		 * While true, scheduleValue only replaces value, so several calls within delayMs collapse
		 * into one write of the latest value.
		 */
		public boolean scheduled = false;
		public int retries = 0;

		public RetryTask(int key, int delayMs) {
			this.key = key;
			this.delayMs = delayMs;
		}

		public synchronized void scheduleValue(int value) {
			this.value = value;
			if (!scheduled) {
				scheduled = true;
				HandlerNotRemove.getInstance().postDelayed(this, delayMs);
			}
		}

		@Override
		public synchronized void run() {
			// Cleared before the write so that the branch below alone decides whether to post
			// again; both methods are synchronized, so a scheduleValue call waits until run
			// returns.
			scheduled = false;
			// A negative result counts as failure and at most five attempts are made: the fifth
			// failure makes retries 5, which is not below MAX_RETRY_COUNT, so the else branch
			// resets it for the next value.
			if (ToolkitDev.write3702(key, value) < 0
					&& ++retries < MAX_RETRY_COUNT) {
				scheduled = true;
				HandlerNotRemove.getInstance().postDelayed(this, delayMs);
			} else {
				retries = 0;
			}
		}

	}

	public static final int[] levels = new int[0x14];

	public static final ConcurrentSparseArray<RetryTask> tasks = new ConcurrentSparseArray<RetryTask>();

	public static final int[] attenuationA = new int[0x25];

	public static final int[] attenuationB = new int[0x34];

	public static final int[] gainSteps = { 0x80, 0x80, 0x80, 0x80, 0x80,
			0x80, 0x80, 0x80, 0x80, 0x83, 0x86, 0x89, 0x8c, 0x8f, 0x92, 0x95,
			0xff };
	public static final int[] weights = { 0xff, 0x99, 0x94, 0x91, 0x8f,
			0x8c, 0x8a, 0x88, 0x86, 0x84, 0x82 };
	public static int stepA = 0x4;
	public static int stepB = 0x5;

	static {
		// The arrays used here are declared above this block, so they already exist when it fills
		// them; setTarget accepts only these twelve keys.
		tasks.put(0x5, new RetryTask(0x5, RETRY_DELAY_MS));
		tasks.put(0x6, new RetryTask(0x6, RETRY_DELAY_MS));
		tasks.put(0x20, new RetryTask(0x20, RETRY_DELAY_MS));
		tasks.put(0x29, new RetryTask(0x29, RETRY_DELAY_MS));
		tasks.put(0x28, new RetryTask(0x28, RETRY_DELAY_MS));
		tasks.put(0x2b, new RetryTask(0x2b, RETRY_DELAY_MS));
		tasks.put(0x2a, new RetryTask(0x2a, RETRY_DELAY_MS));
		tasks.put(0x2c, new RetryTask(0x2c, RETRY_DELAY_MS));
		tasks.put(0x30, new RetryTask(0x30, RETRY_DELAY_MS));
		tasks.put(0x51, new RetryTask(0x51, RETRY_DELAY_MS));
		tasks.put(0x54, new RetryTask(0x54, RETRY_DELAY_MS));
		tasks.put(0x57, new RetryTask(0x57, RETRY_DELAY_MS));
		initLevels();
		initAttenuationTables();
	}

	public static void setTarget(int key, int value) {
		RetryTask task = tasks.get(key);
		if (task != null) {
			task.scheduleValue(value);
		}
	}

	public static void initLevels() {
		levels[0] = 11;
		levels[1] = 0;
		levels[2] = 11;
		levels[3] = 11;
		levels[4] = 3;
		levels[5] = 2;
		levels[6] = 1;
		levels[7] = 10;
		levels[8] = 11;
		levels[9] = 11;
		levels[0xa] = 11;
		levels[0xb] = 2;
		levels[0xc] = 2;
		levels[0xd] = 2;
		levels[0xe] = 3;
		levels[0xf] = 11;
		levels[0x10] = 11;
	}

	/**
	 * Changes only indices 1, 2, 3, 5, 8, 9 and 0xa; the other entries keep the values from
	 * initLevels.
	 */
	public static void adjustLevels() {
		levels[1] = 2;
		levels[5] = 0xa;
		levels[8] = 3;
		levels[9] = 3;
		levels[0xa] = 3;
		levels[3] = 3;
		levels[2] = 3;

	}

	/**
	 * Each of these four methods sets only levels[7], to 1 or 3, so whichever runs last decides
	 * its value.
	 */
	public static void lowerSeventh() {
		levels[7] = 1;
	}

	public static void raiseSeventh() {
		levels[7] = 3;
	}

	public static void raiseSeventhAgain() {
		levels[7] = 3;
	}

	public static void lowerSeventhAgain() {
		levels[7] = 1;
	}

	/**
	 * Entry 0 of each table is 0xff; the rest are offsets shifted by 0x80, e.g. 0x36 gives 0xb6
	 * and -3 gives 0x7d. offsetsA[0] and offsetsB[0] are never read.
	 */
	public static void initAttenuationTables() {
		int[] offsetsA = { 0x80, 0x36, 0x32, 0x2e, 0x2a, 0x26, 0x22, 0x20, 0x1e,
				0x1c, 0x1b, 0x19, 0x17, 0x15, 0x14, 0x13, 0x12, 0x11, 0x10,
				0xf, 0xe, 0xc, 0xb, 0xa, 0x9, 0x8, 0x7, 0x6, 0x5, 0x4, 0x3,
				0x2, 0x1, 0x0, -1, -2, -3 };
		attenuationA[0] = 0xff;
		for (int i = 1; i <= 0x24; ++i) {
			attenuationA[i] = offsetsA[i] + 0x80;
		}

		int[] offsetsB = { 0x80, 0x26, 0x21, 0x20, 0x1f, 0x1e, 0x1d, 0x1c, 0x1b,
				0x1a, 0x19, 0x18, 0x17, 0x16, 0x15, 0x14, 0x13, 0x12, 0x11,
				0x10, 0xf, 0xe, 0xd, 0xc, 0xb, 0xa, 0x9, 0x8, 0x7, 0x6, 0x5,
				0x4, 0x3, 0x2, 0x1, 0x0, -1, -2, -3, -4, -5, -6,
				-7, -7, -7, -7, -7, -7, -7, -7, -7, -7 };
		// attenuationB falls from 0xa6 at index 1 to 0x79, and indices 42 through 51 all hold 0x79
		// because each of their offsets is -7.
		attenuationB[0] = 0xff;
		for (int i = 1; i <= 0x33; ++i) {
			attenuationB[i] = offsetsB[i] + 0x80;
		}
	}

	public static final int curveValues[] = { 0x8a, 0x89, 0x88, 0x87, 0x86,
			0x85, 0x84, 0x83, 0x82, 0x81, 0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6,
			0x7, 0x8, 0x9, 0xa };

	public static final int modeA[] = { 0xa, 0xa, 0xa };

	public static final int modeB[] = { 0x10, 0xa, 0x10 };

	public static final int modeC[] = { 0x10, 0xe, 0x10 };

	public static final int modeD[] = { 0xe, 0xe, 0x8 };

	public static final int modeE[] = { 0xe, 0xe, 0xc };

	public static final int modeF[] = { 0xa, 0xe, 0xe };

	public static final int modeG[] = { 0xa, 0xe, 0xc };

	public static final int modeH[] = { 0xe, 0xc, 0xa };

	/**
	 * Writes 0xff for 0x20 and 0x30 straight through the I2c device rather than through their
	 * RetryTasks, so a failed write here is not retried.
	 */
	public static void applyDefaults() {
		I2c device = DataDev.I2C_BD3702;
		device.write(DataDev.sSlaveAddr3702, 0x20, 0xff);
		device.write(DataDev.sSlaveAddr3702, 0x30, 0xff);
	}

}
