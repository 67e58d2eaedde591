package util;

public class ContainerHelpers {
	public static final int[] EMPTY_INTS     = new int[0];
	public static final long[] EMPTY_LONGS   = new long[0];
	public static final Object[] EMPTY_OBJECTS = new Object[0];

	/**
	 * array[0..size) must be ascending. Returns the index if the value is found, otherwise
	 * ~insertionPoint, which is negative. Example: [2, 5, 9] searched for 6 gives ~2 = -3.
	 */
	public static int binarySearchInts(int[] array, int size, int value) {
		int lo = 0;
		int hi = size - 1;

		while (lo <= hi) {
			// The unsigned shift keeps the midpoint correct even if lo + hi overflows.
			final int mid = (lo + hi) >>> 1;
			final int midVal = array[mid];

			if (midVal < value) {
				lo = mid + 1;
			} else if (midVal > value) {
				hi = mid - 1;
			} else {
				return mid;  // value found
			}
		}
		return ~lo;  // value not present
	}

	/**
	 * Same contract, but uses compareTo. Elements in range must be non-null and Comparable.
	 */
	public static <T extends Comparable<T>> int binarySearchObjects(Object[] array, int size, T value) {
		int lo = 0;
		int hi = size - 1;

		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			final Comparable<T> midVal = (Comparable<T>) array[mid];
			final int midObj = midVal.compareTo(value);

			if (midObj < 0) {
				lo = mid + 1;
			} else if (midObj > 0) {
				hi = mid - 1;
			} else {
				return mid;  // value found
			}

		}
		return ~lo;  // value not present
	}

	/**
	 * Array length to grow to for need ints: the smallest (2^k - 12) / 4, k >= 4, not below need,
	 * so that growth doubles; 10 gives 13, 20 gives 29.
	 */
	public static int idealIntArraySize(int need) {
		int bytes = need * 4;
		for (int i = 4; i < 32; i++) {
			if (bytes <= (1 << i) - 12) {
				return ((1 << i) - 12) / 4;
			}
		}
		return need;
	}
}
