package app.util;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface ObjectListener {
    void onEvent(Object object);
}
