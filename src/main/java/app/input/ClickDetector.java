/*
 * Tracks pressed keys in pressRecords by their start time and, through run() on the main handler,
 * polls every 50 ms while any record remains. Each poll passes a key's elapsed time to
 * checkRepeat, which asks the subclass's handleCombo to consume it and drops consumed records.
 */
package app.input;

import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import app.util.MainHandler;

/**
 * 可以重写 {@code handleSingle, handleCombo }方法来实现自定义的多按键操作
 */
public abstract class ClickDetector implements Runnable {
	public boolean enabled = false;
	public SparseArray<PressRecord> pressRecords = new SparseArray<>();
	public SparseBooleanArray validKeys;
	public final Handler handler;

	public static class PressRecord {
		// time the key press started
		public long timestamp;
	}

	public ClickDetector() {
		validKeys = new SparseBooleanArray();
		validKeys.append(0, true);

		// run() reposts itself on this handler, so all polling happens on that thread.
		handler = MainHandler.closeVideo2();
	}

	public boolean checkRepeat(int key, long delta) {
		int size = validKeys.size();

		for (int i = 0; i < size; i++) {
			// Only the first two validKeys entries are examined; with the default single entry 0,
			// nothing matches and false is returned.
			if (i >= 2) {
				return false;
			}
			// keys of validKeys are intervals in units of 500 ms
			int interval = validKeys.keyAt(i);
			if (interval == 0) {
				continue;
			}
			// Example: interval 1 with delta 1200 gives 700 > 500 and is skipped, while delta 900
			// gives 400 and calls handleCombo; the first interval that fits decides the result.
			if ((delta - interval * 500) > 500) {
				continue;
			}

			final boolean consumed = handleCombo(key, interval);
			if (consumed) {
				pressRecords.delete(key);
			}
			return consumed;
		}

		return false;
	}

	public abstract boolean handleSingle(int key);

	/**
	 * @param key1      - key code
	 * @param intervals - interval between 2 key press, in units of 500 ms
	 */
	public abstract boolean handleCombo(int key1, int intervals);

	@Override
	public void run() {
		// Removing before reposting keeps at most one pending callback, and polling stops once no
		// records are left.
		handler.removeCallbacks(this);
		int size = pressRecords.size();
		if (size > 0) {
			handler.postDelayed(this, 50);
		} else {
			return;
		}

		final long now = SystemClock.elapsedRealtime();
		// Walking backwards keeps the remaining indexes valid while records are removed.
		for (int i = size - 1; i >= 0; i--) {
			PressRecord r = pressRecords.valueAt(i);
			long delta = now - r.timestamp;
			int key = pressRecords.keyAt(i);
			if (checkRepeat(key, delta)) {
				pressRecords.remove(key);
			}
		}
	}
}
