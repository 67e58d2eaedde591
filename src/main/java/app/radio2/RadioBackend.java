/*
 * Defines the operations RadioService uses to control a radio tuner, each taking plain int
 * arguments that come straight from command arrays. RadioService calls these methods through
 * TimeState.backend, and for subscriptions it first asks handleRequest whether the backend answers
 * the request itself. The nested NoOpRadioBackend accepts every call and does nothing, and its
 * handleRequest returns false, so RadioService then replies from its cached TimeState values.
 */
package app.radio2;

import app.ipc.Request;

public interface RadioBackend {
    /**
     * Returns true when the backend has answered the subscribed item itself; false makes
     * RadioService enqueue its cached value for item i instead.
     */
    boolean handleRequest(Request request, int i);

    void reset();

    void save();

    /**
     * i is a sub-command code; RadioService passes the remaining ints as a new array, or null when
     * only the code was given.
     */
    void sendExtended(int i, int[] iArr, float[] fArr, String[] strArr);

    void setAmEnabled(int i);

    void setAudioMute(int i);

    void setAutoStore(int i);

    void setChannelGroup(int i);

    void setChannelIndex(int i);

    void setDxMode(int i);

    void setLocalFlag(int i);

    /**
     * Both ints are taken in order from the first two entries of the command's int array.
     */
    void setPresetAt(int i, int i2);

    void setPresetMode(int i);

    void setRdsEnabled(int i);

    /**
     * Both ints come in order from a two-entry command array; RadioService ignores the command
     * when fewer than two ints are given.
     */
    void setRegionRange(int i, int i2);

    void setScanStep(int i);

    void setSeekGain(int i);

    void setSeekSensitivity(int i);

    void setStereoMode(int i);

    void setTrackingFlag(int i);

    void setTuneLevel(int i);

    void setVolumeLevel(int i);

    void start();

    void startSearch();

    void stop();

    void stopSearch();

    void seekUp();

    void seekDown();

    void seekStop();

    void tuneUp();

    void tuneDown();

    /**
     * Null-object implementation: every command is ignored, and since handleRequest returns false,
     * RadioService still serves subscriptions from TimeState.
     */
    class NoOpRadioBackend implements RadioBackend {
        @Override
        public boolean handleRequest(Request request, int i) {
            // False so that the caller falls back to its own cached values for every item.
            return false;
        }

        @Override
        public void reset() {
        }

        @Override
        public void save() {
        }

        @Override
        public void sendExtended(int i, int[] iArr, float[] fArr, String[] strArr) {
        }

        @Override
        public void setAmEnabled(int i) {
        }

        @Override
        public void setAudioMute(int i) {
        }

        @Override
        public void setAutoStore(int i) {
        }

        @Override
        public void setChannelGroup(int i) {
        }

        @Override
        public void setChannelIndex(int i) {
        }

        @Override
        public void setDxMode(int i) {
        }

        @Override
        public void setLocalFlag(int i) {
        }

        @Override
        public void setPresetAt(int i, int i2) {
        }

        @Override
        public void setPresetMode(int i) {
        }

        @Override
        public void setRdsEnabled(int i) {
        }

        @Override
        public void setRegionRange(int i, int i2) {
        }

        @Override
        public void setScanStep(int i) {
        }

        @Override
        public void setSeekGain(int i) {
        }

        @Override
        public void setSeekSensitivity(int i) {
        }

        @Override
        public void setStereoMode(int i) {
        }

        @Override
        public void setTrackingFlag(int i) {
        }

        @Override
        public void setTuneLevel(int i) {
        }

        @Override
        public void setVolumeLevel(int i) {
        }

        @Override
        public void start() {
        }

        @Override
        public void startSearch() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void stopSearch() {
        }

        @Override
        public void seekUp() {
        }

        @Override
        public void seekDown() {
        }

        @Override
        public void seekStop() {
        }

        @Override
        public void tuneUp() {
        }

        @Override
        public void tuneDown() {
        }
    }
}
