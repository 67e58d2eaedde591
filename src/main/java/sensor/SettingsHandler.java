/*
 * Defines the start and stop lifecycle and the six setters shared by the sensor controllers, with
 * NoOp as the empty default.
 */
package sensor;

/**
 * Common interface for built-in sensor settings controllers.
 */
public interface SettingsHandler {

    /**
     * SettingsSender.setSensorType calls stop on the old handler before start on the new one.
     */
    void start();

    void stop();

    void setSensitivity(int value);

    void setRecording(int value);

    void setInterval(int value);

    void setPower(int value);

    void setLevel(int value);

    void setCapture(int value);

    /**
     * No-op settings handler.
     */
    class NoOp implements SettingsHandler {
        /**
         * Every method is empty, so commands that arrive before a sensor type is chosen are
         * dropped.
         */
        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void setSensitivity(int value) {
        }

        @Override
        public void setRecording(int value) {
        }

        @Override
        public void setInterval(int value) {
        }

        @Override
        public void setPower(int value) {
        }

        @Override
        public void setLevel(int value) {
        }

        @Override
        public void setCapture(int value) {
        }
    }
}
