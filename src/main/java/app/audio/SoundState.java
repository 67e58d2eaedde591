package app.audio;

public class SoundState {
    /**
     * Static fields with no locking, readable and writable from any thread.
     */
    public static int lastStatus = -1;
    public static int statusFlag = 0;
}
