/*
 * Keeps a bounded stack of distinct ints in an array whose bottom is index 0 and whose top is at
 * size - 1. push first removes any existing copy of the value, then appends it, dropping the
 * bottom entry when the stack is full; peekOrDefault and pop return the caller's default on an
 * empty stack.
 */
package util;

/**
 * The top is the most recently pushed value, and values stay unique.
 */
public class LimitStack {
    public final int[] items;
    public int size;
    public final int capacity;
    public int[] getItems() {
        return items;
    }

    public synchronized int peekOrDefault(int defaultValue) {
        if (size == 0) {
            return defaultValue;
        }
        return items[size - 1];
    }

    public synchronized int pop(int defaultValue) {
        if (size == 0) {
            return defaultValue;
        }
        size--;
        return items[size];
    }

    public int getSize() {
        return this.size;
    }

    public LimitStack(int capacity) {
        // Non-positive capacity becomes 16, and capacity is capped at 1024.
        this.capacity = capacity <= 0 ? 16 : capacity > 1024 ? 1024 : capacity;
        items = new int[this.capacity];
    }

    public synchronized void push(int value) {
        // if already in stack, remove it
        for (int i = 0; i < size; i++) {
            if (items[i] == value) {
                // With capacity 3 holding {1,2,3}, pushing 2 shifts 3 down over it, leaving {1,3},
                // and then appends 2, giving {1,3,2}.
                int count = size - (i + 1);
                System.arraycopy(items, i + 1, items, i, count);
                size--;
                break;
            }
        }

        // When full, the bottom (oldest) value is dropped.
        if (size == capacity) {
            System.arraycopy(items, 1, items, 0, capacity -1);
            items[capacity -1] = value;
        } else {
            items[size] = value;
            size++;
        }
    }
}
