/*
 * Holds the radio module's shared state as static fields: the active command implementation,
 * tuning range and current frequency, RDS texts, per-band preset frequency and name tables, and
 * the on/off values that the command classes read when they resolve a toggle request of 2.
 */
package module.radio;

public class DataRadio {
	public static int sModuleId = 0;

	/**
	 * Starts as an ICmdRadio.Stub instance rather than null.
	 */
	public static ICmdRadio sCmd = new ICmdRadio.Stub();

	public static boolean defHandleNativeRadio = false;
	
	public static int sFreqStepCnt;
	public static int sFreqStepLen;
	public static int sFreqMin;
	public static int sFreqMax;
	public static int sFreq;
	
	public static int sPtyId;
	public static String sRdsText;
	public static String sPsText;
	
	/**
	 * The preset arrays below are sized from these counts, so FM indexes run 0 to 17 and AM
	 * indexes 0 to 11.
	 */
	public static final int CHANNEL_FM_CNT = 18;
	public static final int CHANNEL_AM_CNT = 12;
	/**
	 * The arrays are final, so only their elements change; frequencies start at 0 and texts start
	 * as null.
	 */
	public static final int[] FREQ_AM = new int[CHANNEL_AM_CNT];
	public static final int[] FREQ_FM = new int[CHANNEL_FM_CNT];
	public static final String[] RDS_CHANNEL_TEXT_AM = new String[CHANNEL_AM_CNT];
	public static final String[] RDS_CHANNEL_TEXT_FM = new String[CHANNEL_FM_CNT];
	
	public static int sBand = 65536;
	public static int sChannel;
	public static int sArea;
	public static int sScan;
	public static int sStereo;
	public static int sLoc;
	
	public static int sSensityFm;
	public static int sSensityAm;
	public static int sAutoSensity;
	public static int sRdsEnable;
	public static int sRdsAfEnable;
	public static int sRdsTaEnable;
	public static int sRdsTp;
	public static int sRdsTa;
	public static int sRdsPiSeek;
	public static int sRdsPtySeek;
	
	public static int sPowerOn;
	public static int sSortType;
	/**
	 * Starts at -1, which is neither 0 nor 1, so a toggle before any other value is set resolves
	 * to airLine(0).
	 */
	public static int sAirLine = -1;
	
	public static int sRdsTaSeek;
	public static int sSearchState;
	
	public static int sSupportAm = 1;
	public static int sSupportArea = -1;
	
	public static boolean rdsWorkNotTouchKey = false;
	public static int sExtraInfoByMcu = 1;
	
	/**
	 * The values pair up: roll left and key down are both 4, and roll right and key up are both 3,
	 * the same as the tone minus and plus pair.
	 */
	public static int sMcuKeyRollLeft = 0x4;
	public static int sMcuKeyRollRight = 0x3;
	public static int sMcuKeyUp = 0x3;
	public static int sMcuKeyDown = 0x4;
	public static int sKeyTonePlus = 3;
	public static int sKeyToneMinus = 4;

	/**
	 * Radio options the board modes set (C_031/C_032/C_053 timeMode and timeFormat, C_112
	 * defaultMode and fallbackMode, C_003 slotA/slotB, C_035/C_098/C_099 clear radioFlag) and
	 * CameraChipConfig sets timeEnabled. No file of the tree reads them.
	 */
	public static int timeMode, timeFormat, defaultMode, fallbackMode, slotA, slotB;
	public static boolean radioFlag = true, timeEnabled;

}
