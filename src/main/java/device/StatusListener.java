/*
 * Callback receiving one int status value.
 */
package device;

public interface StatusListener {
    void onStatus(int status);
}
