/*
 * Keeps keys and values in parallel arrays sorted by key and searched with
 * ContainerHelpers.binarySearchObjects; mSize counts the live entries. put inserts by shifting the
 * tail right and doubles capacity when full. remove shifts the tail left and nulls the freed slot.
 */
package util;

/**
 * Map from comparable keys to ints, kept sorted by key (binary search, as SparseIntArray does for
 * int keys). The value given to the constructor is what get(key) gives for a key not in the map.
 */
public class ComparableSparseIntArray<K extends Comparable<K>> {
	private final int mDefault;
	private Object[] mKeys;
	private int[] mValues;
	private int mSize;

	public ComparableSparseIntArray(int defaultValue) {
		this(10, defaultValue);
	}

	public ComparableSparseIntArray(int capacity, int defaultValue) {
		mDefault = defaultValue;
		// Capacity is at least 1, because put grows by doubling mSize and a zero-length array
		// would never grow.
		mKeys = new Object[Math.max(capacity, 1)];
		mValues = new int[mKeys.length];
	}

	public int get(K key) {
		return get(key, mDefault);
	}

	/**
	 * A null or unknown key gives valueIfKeyNotFound.
	 */
	public int get(K key, int valueIfKeyNotFound) {
		if (key == null) {
			return valueIfKeyNotFound;
		}
		int i = ContainerHelpers.binarySearchObjects(mKeys, mSize, key);
		return i < 0 ? valueIfKeyNotFound : mValues[i];
	}

	/**
	 * A key already present gets the new value. A null key is not stored.
	 */
	public void put(K key, int value) {
		if (key == null) {
			return;
		}
		int i = ContainerHelpers.binarySearchObjects(mKeys, mSize, key);
		if (i >= 0) {
			mValues[i] = value;
			return;
		}
		// A negative search result is the complement of the insertion point; e.g. -3 means index
		// 2.
		i = ~i;
		if (mSize == mKeys.length) {
			// Doubles the capacity; e.g. a full 10-slot map grows to 20.
			Object[] keys = new Object[mSize * 2];
			int[] values = new int[mSize * 2];
			System.arraycopy(mKeys, 0, keys, 0, mSize);
			System.arraycopy(mValues, 0, values, 0, mSize);
			mKeys = keys;
			mValues = values;
		}
		System.arraycopy(mKeys, i, mKeys, i + 1, mSize - i);
		System.arraycopy(mValues, i, mValues, i + 1, mSize - i);
		mKeys[i] = key;
		mValues[i] = value;
		mSize++;
	}

	/**
	 * An absent or null key changes nothing.
	 */
	public void remove(K key) {
		if (key == null) {
			return;
		}
		int i = ContainerHelpers.binarySearchObjects(mKeys, mSize, key);
		if (i >= 0) {
			System.arraycopy(mKeys, i + 1, mKeys, i, mSize - i - 1);
			System.arraycopy(mValues, i + 1, mValues, i, mSize - i - 1);
			mSize--;
			// Clears the stale last slot so the removed key is no longer referenced.
			mKeys[mSize] = null;
		}
	}

	public int size() {
		return mSize;
	}

	/**
	 * Keys are in ascending order.
	 */
	@SuppressWarnings("unchecked")
	public K keyAt(int index) {
		return (K) mKeys[index];
	}

	public int valueAt(int index) {
		return mValues[index];
	}
}
