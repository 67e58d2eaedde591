/*
 * Singleton that debounces each key code with shouldDispatch and then offers it, in registration
 * order, to the ClickDetector list for that code until one's handleSingle returns true. If none
 * does, the fallbackHandler gets it. lastKey and lastTime are the shared debounce state changed on
 * every dispatch, and resetDebounce clears the time so the next key always passes.
 */
package app.input;

import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class KeyDispatcher2 {
	/**
	 * A key from this list pressed again right after itself uses the 150 ms interval instead of
	 * 500 ms.
	 */
	public static final LinkedList<Integer> longDebounceKeys = new LinkedList<>();

	static {
		longDebounceKeys.add(25);
		longDebounceKeys.add(24);
		longDebounceKeys.add(569);
		longDebounceKeys.add(570);
	}

	public static KeyDispatcher2 instance = new KeyDispatcher2();
	public ClickDetector fallbackHandler = null;
	public SparseArray<List<ClickDetector>> multiHandlers = new SparseArray<>();
	public SparseArray<ClickDetector> singleHandlers = new SparseArray<>();
	public int lastKey = -1;
	public long lastTime = 0;
	public LinkedList<Object> pendingKeys = new LinkedList<>();

	public KeyDispatcher2() {
		// Every new dispatcher starts with an AltitudeFilter fallback; setFallbackHandler(null)
		// leaves dispatch with only the registered lists.
		setFallbackHandler(new AltitudeFilter());
	}

	/**
	 * Set timing stamp of next event to 0. This will never cause the next key
	 * to be ignored.
	 */
	public KeyDispatcher2 resetDebounce() {
		lastTime = 0;
		return this;
	}

	public static KeyDispatcher2 getInstance() {
		return instance;
	}

	public final boolean dispatchTo(SparseArray<List<ClickDetector>> handlers, int key) {
		if (handlers == null) {
			return false;
		}
		synchronized (handlers) {
			int index = handlers.indexOfKey(key);
			if (index < 0) {
				return false;
			}
			List<ClickDetector> list = handlers.get(key, new ArrayList<ClickDetector>());
			boolean result = false;
			// Stops at the first handler returning true; an empty list yields false.
			for (ClickDetector h : list) {
				result = h.handleSingle(key);
				if (result) {
					break;
				}
			}
			return result;
		}
	}

	public void registerMultiHandler(int key, ClickDetector handler) {
		addMultiHandler(key, handler);
	}

	/**
	 * A key can have multiple handlers. <br>
	 * Adds the handler for the key if it is not added yet.
	 *
	 * @param key     The key to be handled.
	 * @param handler Handler to handle the event.
	 */
	public void addMultiHandler(int key, ClickDetector handler) {
		if (handler == null) {
			return;
		}
		synchronized (multiHandlers) {
			// A new list is made when the key is absent, and put stores it back either way.
			List<ClickDetector> handlerArr = multiHandlers.get(key, new ArrayList<ClickDetector>());
			if (!handlerArr.contains(handler)) {
				handlerArr.add(handler);
			}
			multiHandlers.put(key, handlerArr);
		}
	}

	public void removeMultiHandler(int key, ClickDetector handler) {
		if (handler == null) {
			return;
		}
		synchronized (multiHandlers) {
			List<ClickDetector> handlerArr = multiHandlers.get(key, null);
			if (handlerArr == null) {
				return;
			}
			if (handlerArr.contains(handler)) {
				// An emptied list stays mapped, so dispatchTo finds the key, loops over nothing
				// and returns false, which lets the fallback run.
				handlerArr.remove(handler);
			}
		}
	}

	public boolean dispatch(int key) {
		// A debounced key is reported as handled so the caller does not process it further.
		if (!shouldDispatch(key)) {
			return true;
		}
		boolean result = dispatchTo(multiHandlers, key);

		if (!result) {
			result = (fallbackHandler == null) ? false : fallbackHandler.handleSingle(key);
		}

		return result;
	}

	public void setFallbackHandler(ClickDetector h) {
		fallbackHandler = h;
	}

	public void registerSingleHandler(int key, ClickDetector handler) {
		putHandler(singleHandlers, key, handler);
	}

	public final void putHandler(SparseArray<ClickDetector> handlers, int key, ClickDetector handler) {
		if (handlers == null) {
			return;
		}
		synchronized (handlers) {
			if (handler == null && handlers.indexOfKey(key) >= 0) {
				handlers.remove(key);
			} else if (handler != null) {
				handlers.put(key, handler);
			}
		}
	}

	public boolean shouldDispatch(int key) {
		final long now = SystemClock.elapsedRealtime();
		// repeating one of the listed keys uses the short interval
		final long interval = (key == lastKey && longDebounceKeys.contains(lastKey)) ? 150 : 500;
		// lastKey changes even for blocked keys, while lastTime moves only on accepted ones, so
		// rapid repeats cannot push the window forward.
		lastKey = key;
		final boolean should = now - lastTime >= interval;
		if (should) {
			lastTime = now;
		}
		return should;
	}
}
