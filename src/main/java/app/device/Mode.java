/*
 * Start and stop hooks that DeviceController.setMode calls when switching modes; IdleMode does
 * nothing.
 */
package app.device;

public interface Mode {

    void start();

    void stop();

    class IdleMode implements Mode {
        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    }
}
