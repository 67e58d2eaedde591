/*
 * An int-to-object map whose public operations, except gc, synchronize on the instance. Entries
 * sit in keys and values arrays sorted by key and searched with ContainerHelpers.binarySearchInts.
 * size counts used slots, including any marked DELETED. When needsGc is set, size, keyAt and
 * valueAt compact first so index-based access sees a dense array. put reuses a tombstone at its
 * insertion point and compacts only when the arrays are full.
 */
package util;

/**
 * Map from int to object held in parallel arrays. keys[0..size) stay ascending. Removed entries
 * are marked DELETED and compacted later by gc().
 */
public class ConcurrentSparseArray<E> implements Cloneable {
    /**
     * Sentinel compared by identity, so no stored value can be mistaken for it.
     */
    public static final Object DELETED = new Object();
    /**
     * While true, raw array positions may include DELETED slots that keyAt and valueAt would skip
     * after compaction.
     */
    public boolean needsGc = false;
    /**
     * Public arrays. Positions in them match keyAt and valueAt only after gc has run.
     */
    public int[] keys;
    public Object[] values;
    public int size;


    public ConcurrentSparseArray() {
        this(10);
    }

    @Override
    public synchronized ConcurrentSparseArray<E> clone() {
        // Stays null only if super.clone throws, which does not happen because the class
        // implements Cloneable.
        ConcurrentSparseArray<E> clone = null;

        try {
            // The arrays are copied so inserts into the clone leave this map untouched. The values
            // themselves are shared.
            clone = (ConcurrentSparseArray<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException e) {

        }

        return clone;
    }

    /**
     * Slides live entries left, keeping key order, and nulls the vacated slots. Example: values
     * [A, DELETED, B] with size 3 become [A, B, null] with size 2.
     */
    public final void gc() {
        // Two-pointer pass: i scans every used slot, and o marks where the next live entry goes.
        int n = size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;
        for (int i = 0; i < n; ++i) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                ++o;
            }
        }

        needsGc = false;
        size = o;
    }

    public synchronized E get(int key) {
        return get(key, null);
    }

    public synchronized E get(int key, E valueIfKeyNotFound) {
        int i = ContainerHelpers.binarySearchInts(keys, size, key);
        // A key that is found but marked DELETED reads as absent.
        if (i >= 0 && values[i] != DELETED) {
            return (E) values[i];
        } else {
            return valueIfKeyNotFound;
        }
    }


    public synchronized int keyAt(int index) {
        // Positions refer to the compacted layout, so gc runs first.
        if (needsGc) {
            gc();
        }
        return keys[index];
    }


    public synchronized void put(int key, E value) {
        int i = ContainerHelpers.binarySearchInts(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;
            // A tombstone exactly at the insertion point is reused without shifting anything.
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }
            // Compacts only when full, to try to avoid growing. The insertion point is recomputed
            // because compaction moves entries.
            if (needsGc && size >= keys.length) {
                gc();
                i = ~ContainerHelpers.binarySearchInts(keys, size, key);
            }
            if (size >= keys.length) {
                // The new length comes from ContainerHelpers.idealIntArraySize for size + 1.
                int n = ContainerHelpers.idealIntArraySize(size + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                // Copies every old slot in order, so binary search stays valid on the new arrays.
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }
            // Shifts the tail right by one to open slot i.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }
            // e.g. keys [2, 5, 9] with size 3, putting 7: the search gives ~2, so i is 2, 9 shifts
            // to index 3, and 7 lands at index 2.
            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    public synchronized int size() {
        if (needsGc) {
            gc();
        }
        return size;
    }


    public synchronized E valueAt(int index) {
        if (needsGc) {
            gc();
        }
        return (E) values[index];
    }


    @Override
    public synchronized String toString() {
        // size() also compacts, so the loop below sees no DELETED entries.
        if (size() <= 0) {
            return "{}";
        }
        // Allows a rough 28 characters per entry; the builder grows if that is too few.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            // keyAt and valueAt re-enter the same lock, which Java monitors allow.
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            // Guards against endless recursion when the map contains itself.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    public ConcurrentSparseArray(int initialCapacity) {
        // Zero capacity shares the empty arrays. The first put grows them.
        if (initialCapacity == 0) {
            keys = ContainerHelpers.EMPTY_INTS;
            values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            // The requested capacity is rounded by idealIntArraySize before the arrays are
            // allocated.
            initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
        size = 0;
    }
}
