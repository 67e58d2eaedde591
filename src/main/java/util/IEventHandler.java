package util;

public interface IEventHandler {
    /**
     * In ScheduledCallbackQueue, returning true stops the remaining callbacks of the chain.
     */
    boolean onHandle(int keycode, int[] paravalue, float[] dataPart2, String[] ppackage, Object paraObj);
}
