/*
 * Caches typed preference values in memory by int key and writes changes back later. Each getter
 * loads its key from SharedPreferences on first use and keeps the result. Each putter updates the
 * cached value and marks it dirty only when it differs, without touching storage. A looping task
 * on a private HandlerThread calls flush every 3 seconds, which commits dirty entries by their
 * runtime type. A key should keep one value type, because the getters cast the cached value to
 * their own type. Public methods synchronize on this object, and the SparseIntArray and flush
 * paths also lock prefs.
 */
package util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.App;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Write-behind cache over SharedPreferences, keyed by the decimal form of the int key. Reads fill
 * the cache, puts mark entries dirty, and run() flushes them on the worker thread every 3 seconds.
 */
public class SharedPreferencesUtils implements Runnable {

    /**
     * One cached value, plus whether it still has to be written.
     */
    public class CacheEntry {

        /**
         * Set when the cached value should be committed at the next flush.
         */
        public boolean dirty = false;
        /**
         * Whatever the last getter or putter stored under the key, or null.
         */
        public Object value;
    }

    /**
     * An entry exists once any getter or putter has touched the key, even when nothing was stored
     * for it.
     */
    public SparseArray<CacheEntry> cache = new SparseArray<>();
    public SharedPreferences prefs;
    public Handler handler;
    public Looper looper;

    public SharedPreferencesUtils(String name) {
        prefs = App.getInstance().getSharedPreferences(name, 0);
        // Each instance starts its own worker thread, named after the preferences file.
        HandlerThread handlerThread = new HandlerThread("SharedPreferencesUtils-work-thread::" + name);
        handlerThread.start();
        // getLooper waits until the new thread has prepared its looper, so the Handler below is
        // bound to that thread.
        looper = handlerThread.getLooper();
        handler = new Handler(looper);
        // The first flush runs 3 seconds after construction. run() then reschedules itself.
        handler.postDelayed(this, 3000);
    }

    /**
     * Writes floats as JSON array text, which loadFloatArray parses back.
     */
    public String floatArrayToJson(float[] floats) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < floats.length; i++) {
            try {
                // A non-finite float makes put throw. The exception is logged and that element is
                // skipped.
                jsonArray.put(i, floats[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    public String stringArrayToJson(String[] strings) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < strings.length; i++) {
            try {
                array.put(i, strings[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * Drops every cached entry, dirty ones not yet flushed included, and erases the whole file
     * synchronously.
     */
    public synchronized void clear() {
        cache.clear();
        prefs.edit().clear().commit();
    }

    /**
     * Visits the cached keys in ascending order, since SparseArray keeps its keys sorted.
     */
    public synchronized void flush() {
		// Size is read once. flush neither adds nor removes entries, so the indices stay valid.
		int size = cache.size();
		for (int i = 0; i < size; ++ i) {
			flush(cache.keyAt(i));
		}
    }

    /**
     * Commits one entry synchronously if it is dirty; a key that was never cached is ignored.
     */
    public synchronized void flush(int key) {
        // Locks prefs too, so a flush never overlaps getSparseIntArray or putSparseIntArray, which
        // take the same lock.
        synchronized (prefs) {
			if (cache.indexOfKey(key) < 0) {
				return;
			}
			CacheEntry cacheEntry = cache.get(key);
			if (cacheEntry.dirty) {
				// Integer and Float use native preference types. Arrays and SparseIntArray are
				// stored as JSON strings. Any other type is not written.
				if (cacheEntry.value instanceof Integer) {
					prefs.edit().putInt(key + "", (Integer) cacheEntry.value).commit();
				} else if (cacheEntry.value instanceof Float) {
					prefs.edit().putFloat(key + "", (Float) cacheEntry.value).commit();
				} else if (cacheEntry.value instanceof String) {
					prefs.edit().putString(key + "", (String) cacheEntry.value).commit();
				} else if (cacheEntry.value instanceof int[]) {
					// int arrays go through Utils.intArrayToJson and come back through
					// loadIntArray.
					prefs.edit().putString(key + "", Utils.intArrayToJson((int[]) cacheEntry.value).toString()).commit();
				} else if (cacheEntry.value instanceof String[]) {
					prefs.edit().putString(key + "", stringArrayToJson((String[]) cacheEntry.value)).commit();
				} else if (cacheEntry.value instanceof float[]) {
					prefs.edit().putString(key + "", floatArrayToJson((float[]) cacheEntry.value)).commit();
				} else if (cacheEntry.value instanceof SparseIntArray) {
					String mString = sparseIntArrayToJson((SparseIntArray) cacheEntry.value);
					prefs.edit().putString(key + "", mString).commit();
				}
			}
			// Dirty is cleared even when the type was not written.
			cacheEntry.dirty = false;
        }
    }

    /**
     * On a miss this loads and caches the stored array; missing or unparsable text caches null and
     * returns null.
     */
    public synchronized float[] getFloatArray(int key) {
        CacheEntry cacheEntry;
        // A hit returns the cached value even when it was put but not yet flushed.
        if (cache.indexOfKey(key) >= 0) {
            cacheEntry = cache.get(key);
        } else {
            cacheEntry = new CacheEntry();
            // loadFloatArray goes through getString, which caches a String entry under this key.
            // The put below replaces it.
            cacheEntry.value = loadFloatArray(key);
            cache.put(key, cacheEntry);
        }
        // Returns a copy so caller edits cannot change the cached array behind the dirty check.
        return cacheEntry.value != null ? ((float[]) cacheEntry.value).clone() : null;
    }

    /**
     * Parses the stored JSON text into floats: for example, the text [1,2.5] gives {1.0f, 2.5f}.
     */
    public float[] loadFloatArray(int key) {
        String jsonString = getString(key, "");

        // A missing or empty stored string yields null, and that null is what gets cached.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            float[] floatArray = new float[jsonArray.length()];
            for (int i = 0; i < floatArray.length; i++) {
                // JSON numbers are read as double and narrowed to float.
                floatArray[i] = (float) jsonArray.getDouble(i);
            }
            return floatArray;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized int getInt(int key, int defaultvalue) {
        CacheEntry cacheEntry;
        if (cache.indexOfKey(key) >= 0) {
            cacheEntry = cache.get(key);
        } else {
            cacheEntry = new CacheEntry();
            // The default is cached on a miss, so later calls with a different default still
            // return the first one.
            cacheEntry.value = prefs.getInt(key + "", defaultvalue);
            cache.put(key, cacheEntry);
        }
        return (int) cacheEntry.value;
    }

    /**
     * Same caching and copy rules as getFloatArray, but for ints.
     */
    public synchronized int[] getIntArray(int key) {
        CacheEntry cacheEntry;
        if (cache.indexOfKey(key) >= 0) {
            cacheEntry = cache.get(key);
        } else {
            cacheEntry = new CacheEntry();
            cacheEntry.value = loadIntArray(key);
            cache.put(key, cacheEntry);
        }
        // Returns a copy so callers cannot change the cached array.
        return cacheEntry.value != null ? ((int[]) cacheEntry.value).clone() : null;
    }

    /**
     * getString caches the raw text under the key first, and getIntArray then replaces it with the
     * parsed array. Example: [3,4] gives {3, 4}.
     */
    public int[] loadIntArray(int key) {
        String jsonString = getString(key, "");
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int[] intArray = new int[jsonArray.length()];
            for (int i = 0; i < intArray.length; i++) {
                intArray[i] = jsonArray.getInt(i);
            }
            return intArray;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized SparseIntArray getSparseIntArray(int key) {
        // Locks prefs, like flush and putSparseIntArray. putSparseIntArray calls this while
        // already holding the lock, which is allowed because monitors are reentrant.
        synchronized (prefs) {
            CacheEntry cacheEntry;
            if (cache.indexOfKey(key) >= 0) {
                cacheEntry = cache.get(key);
            } else {
                // A missing key caches an empty SparseIntArray rather than null, so this getter
                // never returns null.
                cacheEntry = new CacheEntry();
                // Reads prefs directly rather than through getString, so no String entry is cached
                // under the key.
                String jsonString = prefs.getString(key + "", "");
                SparseIntArray internal = new SparseIntArray();
                cacheEntry.value = internal;
                // The entry is cached before parsing, so a parse failure still leaves an empty
                // array cached.
                cache.put(key, cacheEntry);
				Log.e("Steer", "------>> put key : " + key);
                if (jsonString != null && !jsonString.isEmpty()) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            Integer v = jsonObject.getInt(k);
                            // JSON object keys are the int keys in decimal. One non-numeric key or
                            // non-int value clears the whole array.
                            internal.put(Integer.valueOf(k), v);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        internal.clear();
                    }
                }
            }
            // A clone goes out, so the caller's edits reach the cache only through
            // putSparseIntArray.
            return ((SparseIntArray) cacheEntry.value).clone();
        }
    }

    /**
     * A missing key caches and returns defaultvalue; a later call with another default still gets
     * the first one.
     */
    public synchronized String getString(int key, String defaultvalue) {
        CacheEntry cacheEntry;
        if (cache.indexOfKey(key) >= 0) {
            cacheEntry = cache.get(key);
        } else {
            cacheEntry = new CacheEntry();
            cacheEntry.value = prefs.getString(key + "", defaultvalue);
            cache.put(key, cacheEntry);
        }
        return (String) cacheEntry.value;
    }

    /**
     * Example: a SparseIntArray mapping 3 to 7 becomes {"3":7}.
     */
    public String sparseIntArrayToJson(SparseIntArray sparseIntArray) {
        // JSONObject needs string keys. getSparseIntArray parses them back to ints.
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0, len = sparseIntArray.size(); i < len; i++) {
            map.put(sparseIntArray.keyAt(i) + "", sparseIntArray.valueAt(i));
        }
        return new JSONObject(map).toString();
    }

    /**
     * Keeps the cache's own copy and never the caller's array, so later edits by the caller do not
     * change it.
     */
    public synchronized void putFltsArray(int key, float[] value) {
        if (cache.indexOfKey(key) >= 0) {
            CacheEntry cacheEntry = cache.get(key);
            float[] existingFloat = cacheEntry.value == null ? null : (float[]) cacheEntry.value;

            // Dirty when nothing is cached or the contents differ. Arrays.equals treats two nulls
            // as equal.
            cacheEntry.dirty = cacheEntry.value == null || !Arrays.equals(value, existingFloat);

            // Example: cached {1,2} and new {1,3} have the same length, so the new values are
            // copied into the cached array; new {1,2,3} gets a fresh array of length 3 instead.
            int j = existingFloat == null ? 0 : existingFloat.length;
            int i = value == null ? 0 : value.length;

            if (j != i) {
                existingFloat = value == null ? null : new float[i];
                if (value != null) {
                    System.arraycopy(value, 0, existingFloat, 0, i);
                }
            } else if (cacheEntry.dirty && j > 0) {
                System.arraycopy(value, 0, existingFloat, 0, j);
            }
            cacheEntry.value = existingFloat;
        } else {
            // A first put is always dirty, even for null, but flush writes nothing for null and
            // only clears the flag.
            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.value = value == null ? null : value.clone();
            cacheEntry.dirty = true;
            cache.put(key, cacheEntry);
        }
    }

    public synchronized void putInt(int key, int value) {
        if (cache.indexOfKey(key) >= 0) {
            CacheEntry cacheEntry = cache.get(key);
            // Dirty only when the value actually changes.
            cacheEntry.dirty = cacheEntry.value == null || (int) cacheEntry.value != value;
            cacheEntry.value = value;
        } else {
            // A first put for a key no getter has read is dirty even when storage already holds
            // the same number.
            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.value = value;
            cacheEntry.dirty = true;
            cache.put(key, cacheEntry);
        }
    }

    /**
     * Same comparison and copy steps as putFltsArray, for int arrays.
     */
    public synchronized void putIntArray(int key, int[] value) {
        if (cache.indexOfKey(key) >= 0) {
            CacheEntry cacheEntry = cache.get(key);
            int[] existingInt = cacheEntry.value == null ? null : (int[]) cacheEntry.value;

            cacheEntry.dirty = cacheEntry.value == null || !Arrays.equals(value, existingInt);

            int j = existingInt == null ? 0 : existingInt.length;
            int i = value == null ? 0 : value.length;

            if (j != i) {
                existingInt = value == null ? null : new int[i];
                if (value != null) {
                    System.arraycopy(value, 0, existingInt, 0, i);
                }
            } else if (cacheEntry.dirty && j > 0) {
                System.arraycopy(value, 0, existingInt, 0, j);
            }
            cacheEntry.value = existingInt;
        } else {
            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.value = value == null ? null : value.clone();
            cacheEntry.dirty = true;
            cache.put(key, cacheEntry);
        }
    }

    public synchronized void putSparseIntArray(int key, SparseIntArray sparseIntArray) {
        synchronized (prefs) {
            // An empty array is ignored: it is neither stored nor cleared.
            if (sparseIntArray.size() <= 0) {
                return;
            }
            if (cache.indexOfKey(key) >= 0) {
                CacheEntry cacheEntry = cache.get(key);
                SparseIntArray existingSparse = cacheEntry.value == null ? null : (SparseIntArray) cacheEntry.value;

                // existingSparse is null only when null was cached under the key; then j is 0 and
                // any non-empty input is dirty.
                int j = existingSparse == null ? 0 : existingSparse.size();
                int i = sparseIntArray.size();

                // Different sizes are dirty. Equal sizes are compared key by key below, with -1
                // standing for absent.
                cacheEntry.dirty = j != i;

                if (cacheEntry.dirty || i <= 0) {
                } else {
                    for (int k = 0; k < i; k++) {
                        int keya = existingSparse.keyAt(k);
                        cacheEntry.dirty = cacheEntry.dirty || (existingSparse.get(keya, -1) != sparseIntArray.get(keya, -1));
                        if (cacheEntry.dirty) {
                            break;
                        }
                    }
                }
                // When nothing changed, the cached array stays as it was and dirty stays false.
                if (cacheEntry.dirty) {
                    // Caches a copy, so later caller edits do not leak into the cache.
                    cacheEntry.value = sparseIntArray.clone();
                }
            } else {
                CacheEntry cacheEntry = new CacheEntry();
                // This call already caches an entry under the key. The put below replaces it.
                SparseIntArray sparseIntArray1 = getSparseIntArray(key);
                cacheEntry.value = sparseIntArray.clone();
                cacheEntry.dirty = true;
                cache.put(key, cacheEntry);
            }
        }
    }

    public synchronized void putString3(int key, String value) {
        if (cache.indexOfKey(key) >= 0) {
            CacheEntry cacheEntry = cache.get(key);
            cacheEntry.dirty = cacheEntry.value == null || (String) cacheEntry.value != value;
            cacheEntry.value = value;
        } else {
            // A new key is always marked dirty, so the string is committed at the next flush.
            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.value = value;
            cacheEntry.dirty = true;
            cache.put(key, cacheEntry);
        }
    }

    @Override
    public void run() {
        // Removes any pending callback, so a direct call to run() does not leave two flush loops
        // scheduled.
        handler.removeCallbacks(this);
        flush();
        // Reposting after the flush keeps 3 seconds between the end of one pass and the start of
        // the next.
        handler.postDelayed(this, 3000);
    }

    /**
     * Removes the key from both the cache and storage, so a pending dirty value is dropped rather
     * than written.
     */
    public synchronized void remove(int key) {
        if (cache.indexOfKey(key) >= 0) {
            cache.remove(key);
        }
        // apply() writes asynchronously, unlike the commit() calls elsewhere.
        prefs.edit().remove(key + "").apply();
    }
}
