/*
 * Declares a single-method callback through which an int value is delivered.
 */
package device;

public interface ValueListener {
    void onValue(int value);
}
