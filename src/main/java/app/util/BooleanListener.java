package app.util;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface BooleanListener {
    void setFlag(boolean flag);
}
