/*
 * Shares amplifier state through static fields: the command object, event handlers, callback
 * lists, a data buffer, use and presence flags, and the destination volume, balance, fade, EQ and
 * SRS values that AmpBase's calc methods fill in.
 */
package module.amp;

import util.IEventHandler;
import util.ModuleCallbackList;

public class DataAmp
{
	// Module ID
	public static int sModuleId = 0;
	/**
	 * Static fields are initialised in order, so this copies sModuleId's starting value of 0.
	 */
	public static int sModuleIdPre = sModuleId;

	// Cmd
	public static AmpBase sCmd = new AmpBase();

	// Ver
	public static String sVer;

	// Use for EQ
	public static IEventHandler sCalcEqDstHandler;
	// Use for SRS
	public static IEventHandler sCalcSrsDstHandler;
	// Use for Vol
	public static IEventHandler sCalc4VolDst;
	// Use for Field
	public static IEventHandler sCalc4FieldDst;

	// Callback
	public static final ModuleCallbackList[] MCLS =
		new ModuleCallbackList[120];
	/**
	 * The 120 slots of MCLS above stay null until assigned, while this single list exists from
	 * class load.
	 */
	public static final ModuleCallbackList CB_LIST =
		new ModuleCallbackList();

	// Data Buffer
	public static final int[] DATA = new int[120];

	// AMP TYPE
	public static int sAmpType = 1;
	public static int mEQ_LINK_DEF = 1;

	public static int sAmpExist = 0;
	public static int sAmpUsed = 0;
	public static int sAmpExistMCU = 0;
	public static int sUseAmpVol = 0;
	public static int sUseAmpField = 0;
	public static int sUseAmpEq = 0;
	public static int sUseAmpSrs = 0;

	// Vol Dst
	public static int sVolDst;
	// Field Dst
	public static int sBalDst;
	public static int sFadeDst;

	// EQ Field Dst
	public static final int[] EQ_GAIN_DST = new int[48];
	/**
	 * The EQ and SRS tables each hold 48 entries, indexed by the band numbers passed to
	 * AmpBase.calcEqDst and calcSrsDst.
	 */
	public static final int[] EQ_CF_DST = new int[48];
	public static final int[] EQ_Q_DST = new int[48];

	// SRS Field Dst
	public static final int[] SRS_GAIN_DST = new int[48];
	public static final int[] SRS_CF_DST = new int[48];

	public static int sExistAmpVol;
	public static int sExistAmpField;
	public static int sExistAmpEq;
	public static int sExistAmpSrs;

	public static int sFrozenAmpVol;
	public static int sFrozenAmpField;
	public static int sFrozenAmpEq;
	public static int sFrozenAmpSrs;
}
