/*
 * Callback contract that hands one untyped object to the implementer.
 */
package util;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface INotify {
    void onNotify(Object object);
}
