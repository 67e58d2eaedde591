/*
 * Callback contract that reports a change as a single boolean flag.
 */
package util;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface ITopListener {
    void topChanged(boolean flag);
}
