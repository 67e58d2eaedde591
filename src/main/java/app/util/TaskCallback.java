package app.util;

public interface TaskCallback {
    /**
     * In ScheduledCallbackQueue, returning true stops the remaining callbacks of the chain.
     */
    boolean onResult(int keycode, int[] paravalue, float[] dataPart2, String[] ppackage, Object paraObj);
}
