/*
 * Plain mutable holder: MIN and HOLD stay 0 until set, and only TIME_LOCK is fixed at
 * construction.
 */
package util;

/**
 * Per-package entry of DataApp.AUDIO_FIX_OBJS. An audio start resets TIME_LOCK; a stop that
 * comes within MIN ms of it only raises the navi or tip tick to HOLD.
 */
public class ObjectAudioFix {
	public final TimeLock TIME_LOCK = new TimeLock();
	public int MIN;
	public int HOLD;
}
