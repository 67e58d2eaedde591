/*
 * Callback contract that hands a raw byte array to the implementer.
 */
package util;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface IReceiver {
    void onReceive(byte[] data);
}
