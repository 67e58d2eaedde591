/*
 * Declares the key-setting operations that SteerHandler calls through SteerState.handler: page
 * selection, step, angle, speed and timing edits, clear, save, and open and close. NoOpSteerStore
 * implements each as an empty method.
 */
package app.steer;

/**
 * Operations on the steering-wheel key settings.
 */
public interface SteerStore {
    void open();
    void close();
    /**
     * SteerHandler passes SteerState.mcuMode as the second argument, not a value taken from the
     * command.
     */
    void selectPage(int index, int mcuMode);
    void clear();
    int getValue(int index, int mcuMode);
    void setStep(int key, int step, int mcuMode);
    /**
     * SteerHandler calls this with the command's args[0].
     */
    void deleteStep(int mcuMode);
    void setAngle(int key, int value);
    void setTiming(int key, int timing, int value);
    void setSpeed(int key, int value);
    void enableStep(int index);
    void save();

    /**
     * Store that ignores every call; {@link #getValue} always returns 1.
     */
    public static class NoOpSteerStore implements SteerStore {
        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public void selectPage(int index, int mcuMode) {
        }

        @Override
        public void clear() {
        }

        @Override
        public int getValue(int index, int mcuMode) {
            return 1;
        }

        @Override
        public void setStep(int key, int step, int mcuMode) {
        }

        @Override
        public void deleteStep(int mcuMode) {
        }

        @Override
        public void setAngle(int key, int value) {
        }

        @Override
        public void setTiming(int key, int timing, int value) {
        }

        @Override
        public void setSpeed(int key, int value) {
        }

        @Override
        public void enableStep(int index) {
        }

        @Override
        public void save() {
        }
    }

}
