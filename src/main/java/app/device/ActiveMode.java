/*
 * Mode that DeviceController.setMode installs for mode 1; its start and stop do nothing.
 */
package app.device;

public class ActiveMode implements Mode {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
