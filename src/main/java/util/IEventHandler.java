/*
 * Callback contract passing a code plus optional int, float, string and object arguments.
 */
package util;

public interface IEventHandler {
    /**
     * In ScheduledCallbackQueue, returning true stops the remaining callbacks of the chain.
     */
    boolean onHandle(int code, int[] ints, float[] floats, String[] strings, Object extra);
}
