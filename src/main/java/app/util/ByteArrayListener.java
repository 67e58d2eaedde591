package app.util;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface ByteArrayListener {
    void onBytes(byte[] data);
}
