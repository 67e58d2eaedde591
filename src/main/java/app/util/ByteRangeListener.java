package app.util;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface ByteRangeListener {
    void onData(byte[] data, int startIndex, int length);
}
