/*
 * A subclass whose put is synchronized on the instance. Every other call goes straight to the
 * unsynchronized parent.
 */
package util;

/**
 * ComparableSparseIntArray whose calls may come from several threads.
 */
public class ConcurrentComparableSparseIntArray<K extends Comparable<K>> extends ComparableSparseIntArray<K> {

	public ConcurrentComparableSparseIntArray(int capacity, int defaultValue) {
		super(capacity, defaultValue);
	}

	@Override
	public synchronized void put(K key, int value) {
		super.put(key, value);
	}
}
