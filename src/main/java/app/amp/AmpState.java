/*
 * Holds the global amplifier state that the controller, the manager, the handlers and the upgrade
 * code read and write directly, with no locking of its own. At start there is a handler that does
 * nothing, sound kind 1 and mode 0.
 */
package app.amp;

import util.ModuleCallbackList;
import util.IEventHandler;

public class AmpState {

	public static AmpHandler currentAmp;
	/**
	 * 120 slots indexed by function code. Each stays null until its first registration puts the
	 * shared list there.
	 */
	public static final ModuleCallbackList[] listeners;
	public static final ModuleCallbackList sharedListener;
	public static final int[] cacheFlags;
	public static int ampMode;
	public static int prevAmpMode;
	public static int soundKind;
	public static int protocolVersion;
	public static int ampActive;
	public static String ampVersion;
	/**
	 * 48 entries each, indexed by EQ slot numbers taken from the index arrays in AmpHandler.
	 */
	public static final int[] tableA;
	public static final int[] tableB;
	public static final int[] tableC;
	public static final int[] tableD;
	public static final int[] tableE;
	/**
	 * Each channel keeps an input, a block flag and a derived output that AmpController recomputes
	 * as input nonzero and block zero.
	 */
	public static int inputI;
	public static int blockI;
	public static int outputI;
	public static int inputH;
	public static int blockH;
	public static int outputH;
	public static int inputP;
	public static int blockP;
	public static int outputP;
	public static int inputG;
	public static int blockG;
	public static int outputG;
	public static IEventHandler filterF;
	public static IEventHandler filterG;
	public static IEventHandler filterH;
	public static IEventHandler filterI;
	public static int selectMode;
	public static int dataX;
	public static int paramY;
	public static int paramZ;
	static {
		currentAmp = new AmpHandler();
		listeners = new ModuleCallbackList[120];
		sharedListener = new ModuleCallbackList();
		cacheFlags = new int[120];
		soundKind = 1;
		protocolVersion = 1;
		tableA = new int[48];
		tableB = new int[48];
		tableC = new int[48];
		tableD = new int[48];
		tableE = new int[48];
	}
}
