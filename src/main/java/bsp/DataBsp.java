/*
 * Two shared status integers: lastStatus starts at -1 and sMcuOnByTouchDef starts at 0.
 */
package bsp;

public class DataBsp {
    /**
     * Static fields with no locking, readable and writable from any thread.
     */
    public static int lastStatus = -1;
    public static int sMcuOnByTouchDef = 0;
}
