/*
 * Holds two empty int arrays, one per named video standard, as public static fields that any class
 * can read.
 */
package module.video;

/**
 * Register tables of the T132 for the MCL backup camera (VideoT132, port 28). The tree holds no
 * values for them (the other T132 tables come from the BSP file), so they are empty and
 * VideoT132.refreshVideoParameters writes only its page bracket for them.
 */
public class DataT132 {
	public static int[] T132_MCL_ntsc_Cvbs = new int[0];
	public static int[] T132_MCL_pal_Cvbs = new int[0];
}
