/*
 * Holds mutable static fields shared process-wide; CanUpService reads state to answer callback
 * type 100.
 */
package app.upgrade;

public class CanState
{
    public static int state;

    public static int busy = 0;
    public static UpgradeBase handler = new UpgradeBase();
    public static final int[] canFrameBuffer = new int[120];
    public static int upgrading = 0;

    public static int lastValue;

}
