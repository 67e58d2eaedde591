/*
 * Stores values as strings under decimal keys in one preferences file, either at once with put or
 * after a short delay with putDelay. A pending value sits in cachedValues while its countdown in
 * flags is nonzero. The one-second tick calls run, which counts each queued key down and writes it
 * when the count reaches zero. getLastPut prefers such a pending value, and removeTick writes
 * everything still pending. The flags array is both the lock and the store for the countdowns and
 * the queue.
 */
package util;

import android.content.SharedPreferences;

import app.App;

/**
 * Write-behind cache of values stored as strings under the decimal key. Keys must lie in
 * 0..capacity-1. They are packed into 16 bits, so keys above 65535 do not round-trip.
 */
public class SharedPreferencesHelper implements Runnable {
    // Low 16 bits of flags[key]: remaining ticks before the cached value of key is written.
    // High 16 bits of flags[slot]: key queued in that slot (slots 0..usedSlots-1).
    public int[] flags;
    public int usedSlots;
    public String[] cachedValues;
    public int capacity;
    public SharedPreferences prefs;
    /**
     * capacity bounds both the valid keys and the queue slots, since each key is queued at most
     * once.
     */
    public SharedPreferencesHelper(String prefName, int size) {
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = App.getInstance().getSharedPreferences(prefName, 0);
        capacity = size;
        flags = new int[size];
        cachedValues = new String[size];
    }
    public void addTick() {
        // After addTick, run() is called on each one-second tick.
        Tick.$1S.addTick(this);
    }
    /**
     * A missing key gives back defValue itself, since it is passed down as a string; a stored
     * value that is not an integer is logged and also yields defValue.
     */
    public int get(int key, int defValue) {
        try {
            defValue = Integer.parseInt(get(key, Integer.toString(defValue)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }
    /**
     * Reads storage directly and ignores any value still pending from putDelay.
     */
    public String get(int key, String defValue) {
        return prefs.getString(Integer.toString(key), defValue);
    }
    public int getLastPut(int key, int defValue) {
        if (key < 0 || key >= capacity) {
            return defValue;
        }
        synchronized (flags) {
            // A nonzero countdown means the cached value is newer than the stored one.
            if ((flags[key] & 0xFFFF) != 0) {
                try {
                    defValue = Integer.parseInt(cachedValues[key]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return defValue;
            }
        }
        return get(key, defValue);
    }
    public void put(int key, int value) {
        put(key, Integer.toString(value));
    }
    public void put(int key, String value) {
        if (key < 0 || key >= capacity) {
            return;
        }
        synchronized (flags) {
            // Drops the pending value so a later tick cannot overwrite this direct write. The
            // queue slot stays, and run() discards it because the countdown goes negative.
            if ((flags[key] & 0xFFFF) != 0) {
                flags[key] &= (~0xFFFF);
                cachedValues[key] = null;
            }
        }
        // Skips the synchronous commit() when the stored value already matches.
        if (!ToolkitMisc.strEqual(get(key, null), value)) {
            prefs.edit().putString(Integer.toString(key), value).commit();
        }
    }
    public void putDelay(int key, int value) {
        putDelay(key, Integer.toString(value));
    }
    public void putDelay(int key, String value) {
        if (key < 0 || key >= capacity) {
            return;
        }
        synchronized (flags) {
            // A key is queued only once. Setting it again while it is pending just restarts its
            // countdown.
            if ((flags[key] & 0xFFFF) == 0 && !isQueued(key)) {
                // Clears the slot's old key bits first. The low bits belong to that index in its
                // role as a key.
                flags[usedSlots] &= 0xFFFF;
                flags[usedSlots++] |= (key << 16);
            }
            // A key whose direct put zeroed its countdown still sits in its old slot; isQueued
            // finds it there, so only its countdown restarts and run picks it up again.
            flags[key] &= (~0xFFFF);
            // The value is written on the second tick after the last set: tick one leaves 1, tick
            // two reaches 0 and writes.
            flags[key] |= 2;
            cachedValues[key] = value;
        }
    }
    // Caller holds the flags monitor.
    private boolean isQueued(int key) {
        // Linear scan over the used slots, so each first-time putDelay costs O(usedSlots).
        for (int slot = 0; slot < usedSlots; slot++) {
            if (((flags[slot] >> 16) & 0xFFFF) == key) {
                return true;
            }
        }
        return false;
    }
    /**
     * Writes every value still counting down at once, then empties the queue.
     */
    public void flushPending() {
        synchronized (flags) {
            for (int slot = 0; slot < usedSlots; slot++) {
                final int key = (flags[slot] >> 16) & 0xFFFF;
                final int flsg = flags[key] & 0xFFFF;
                if (flsg != 0) {
                    flags[key] &= (~0xFFFF);
                    // put re-enters the flags monitor, which Java allows because monitors
                    // are reentrant.
                    put(key, cachedValues[key]);
                    cachedValues[key] = null;
                }
            }
            // Slots whose countdown was already zero are dropped too.
            usedSlots = 0;
        }
    }
    /**
     * Ends the periodic countdown, then writes whatever it left pending.
     */
    public void removeTick() {
        Tick.$1S.removeTick(this);
        flushPending();
    }
    @Override
    public void run() {
        synchronized (flags) {
            // Compacts the queue in place, so keys still counting down move to the front in their
            // original order.
            int writeIndex = 0;
            // Example: slots hold keys 5, 7 and 9 with countdowns 1, 2 and 0. Key 5 drops to 0 and
            // is written; key 7 drops to 1 and moves into slot 0; key 9 goes to -1 and is dropped.
            // usedSlots ends at 1.
            for (int slot = 0; slot < usedSlots; slot++) {
                final int flag = flags[slot];
                final int key = (flag >> 16) & 0xFFFF;
                int ttl = (flags[key] & 0xFFFF);
                ttl--;
                // The key was already written or cleared directly, so its slot is dropped.
                if (ttl < 0) {
                    continue;
                }
                // Only the low half of flags[key] changes, so the key queued in the slot numbered
                // key is kept.
                flags[key] &= (~0xFFFF);
                flags[key] |= ttl;
                if (ttl == 0) {
                    put(key, cachedValues[key]);
                    cachedValues[key] = null;
                } else {
                    // A slot that is already in place needs no rewrite.
                    if (writeIndex == slot) {
                        writeIndex++;
                    } else {
                        flags[writeIndex] &= 0xFFFF;
                        flags[writeIndex++] |= (key << 16);
                    }
                }
            }
            usedSlots = writeIndex;
        }
    }
}
