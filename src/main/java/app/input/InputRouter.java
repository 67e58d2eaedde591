/*
 * Singleton registry mapping int keys to handlers, conditions and guard conditions. dispatch,
 * check and checkGuard return false when nothing is registered for the key, otherwise the
 * callback's result. The setters remove the entry when given null and ignore null for an absent
 * key. Only guard access locks its map.
 */
package app.input;

import android.util.SparseArray;

public class InputRouter {
	public static InputRouter instance = new InputRouter();
	public SparseArray<InputHandler> handlers = new SparseArray<>();
	public SparseArray<Condition> conditions = new SparseArray<>();
	public SparseArray<Condition> guards = new SparseArray<>();

	public static InputRouter getInstance() {
		return instance;
	}

	/**
	 * The handler is fetched from a raw map and cast, so param must be of the type the registered
	 * handler expects.
	 */
	public <T> boolean dispatch(int eKey, T param) {
		int index = handlers.indexOfKey(eKey);
		if (index < 0) {
			return false;
		}
		InputHandler<T> handler = handlers.get(eKey);
		return handler != null ? handler.handle(param) : false;
	}

	public boolean check(int eKey) {
		int index = conditions.indexOfKey(eKey);
		if (index < 0) {
			return false;
		}
		Condition condition = conditions.get(eKey);
		return condition != null ? condition.test() : false;
	}

	public boolean checkGuard(int eKey) {
		return evaluateGuard(guards, eKey);
	}

	/**
	 * Locks the map passed in, so concurrent putGuard calls on the same map cannot interleave with
	 * the lookup.
	 */
	public final boolean evaluateGuard(SparseArray<Condition> source, int eKey) {
		if (source == null) {
			return false;
		}
		synchronized (source) {
			int index = source.indexOfKey(eKey);
			if (index < 0) {
				return false;
			}
			Condition condition = source.get(eKey);
			return condition != null ? condition.test() : false;
		}
	}

	public final void putGuard(SparseArray<Condition> source, int eKey, Condition condition) {
		if (source == null) {
			return;
		}
		synchronized (source) {
			if (condition == null && source.indexOfKey(eKey) >= 0) {
				source.remove(eKey);
			} else if (condition != null) {
				source.put(eKey, condition);
			}
		}
	}

	/**
	 * Unlike setGuard this takes no lock, so callers must not change handlers from several
	 * threads.
	 */
	public void setHandler(int eKey, InputHandler h) {
		if ((h == null) && handlers.indexOfKey(eKey) >= 0) {
			handlers.remove(eKey);
		} else if (h != null) {
			handlers.put(eKey, h);
		}
	}



	public void setCondition(int eKey, Condition condition) {
		if ((condition == null) && conditions.indexOfKey(eKey) >= 0) {
			conditions.remove(eKey);
		} else if (condition != null) {
			conditions.put(eKey, condition);
		}
	}

	public void setGuard(int eKey, Condition condition) {
		putGuard(guards, eKey, condition);
	}

	public interface InputHandler<T> {
		boolean handle(T param);
	}

	public interface Condition {
		boolean test();
	}


}
