/*
 * Keeps the Bluetooth module's state in public static fields, so any class in the process reads
 * and writes one copy of call, pairing, device and audio-playback values without passing objects
 * around. Integer constants give the handling modes for the dial and phone keys, and the
 * key-handle fields below start on one of them when the class loads.
 */
package module.bt;

import android.os.SystemClock;
import android.util.SparseArray;

import com.valdetra.ipc.RemoteModuleProxy;

import java.util.HashMap;

public class DataBt {
	// Handling modes for the dial key
	public static final int KEY_DIAL_AND_HANG = 1;
	/**
	 * The dial-key modes take the values 0 to 3 but are declared out of numeric order;
	 * sKeyDialHandle defaults to 1, which is KEY_DIAL_AND_HANG.
	 */
	public static final int KEY_DIAL_ONLY = 0;
	public static final int KEY_DIAL_THREE = 3;
	public static final int KEY_DIAL_TWO = 2;
	// Handling modes for the phone key
	public static final int KEY_PHONE_FBS_TYPE1 = 2;
	/**
	 * The phone-key modes take the values 0 to 2; sKeyPhoneHandle defaults to 1, which is
	 * KEY_PHONE_JUMP_DIAL.
	 */
	public static final int KEY_PHONE_JUMP = 0;
	public static final int KEY_PHONE_JUMP_DIAL = 1;

	public static int sHfp;
	public static int sA2dpState;
	public static int sPbapState;
	public static long sRingTime;
	public static int sAutoPick;
	public static int sMicLevel;
	public static int sPairListCnt;
	public static String sBtVer;
	public static String sLocalName, sLocalMacAddr, sPinCode;
	public static String sPhoneName, sPhoneOperator, sPhoneBatry;
	public static int sPhoneStatePre, sTalkTime;
	public static String sPhoneType, sPhoneNumber, sPhoneNumberName;
	public static String[] sPhoneNumbers;
	public static String sPhoneMacAddr;
	public static String sBtAvGenre;
	public static String sBtAvId3Album;
	public static String sBtAvId3Title;
	public static String sBtAvId3Artist;
	
	public static int sBtAvPlayState;
	public static int sBtAvPlayTime;
	public static int sBtAvTotalTime;
	public static int sBtAvTotalTrack;
	public static int sBtAvPlayTrack;
	public static int sAppIdBeforeBtPhoneWork;
	public static int sStandbyBeforeBtPhoneWork;

	public static int sPhoneState;
	public static int sPhoneWork;

	public static int sModuleId = 0;
	/**
	 * sCmd is non-null from class load on, since it starts as a new ICmdBt.Stub, and it can be
	 * reassigned, unlike the final PROXY.
	 */
	public static ICmdBt sCmd = new ICmdBt.Stub();
	public static final RemoteModuleProxy PROXY = new RemoteModuleProxy();
	/**
	 * mSteers stays null until some code assigns a map, so readers have to allow for null.
	 */
	public static HashMap<String, Integer> mSteers = null;
	public static boolean isThreeWayCalling = false;
	public static boolean isCallShowPip = false;
	public static boolean supportMute = false;
	/**
	 * The record array has a fixed length of five, and its entries start null.
	 */
	public static String[] sPhoneRecord = new String[5];
	public static String btavAblumImgPath = "";
	/**
	 * sAutoPickDef starts at -1, while sAutoPick has no initializer and so starts at 0.
	 */
	public static int sAutoPickDef = -1;
	public static int sSignalLevel = 0;
	public static int sAutoReConnectionEnable = 0;
	public static int sHangClearNum = 1;
	public static int sPowerOn = 1;
	public static int sPowerOnDef = 1;
	public static int phoneVoice = 0;
	public static int callShowPipdef = 1;
	public static int bleSteerState = 0;
	public static int sBtAvSampleRate = 48000;
	public static int mMuteFlag = 0;
	/**
	 * The ring percent, its maximum and its default all start at 10, so the ring level begins at
	 * its ceiling.
	 */
	public static int sRingPercent = 10;
	public static int sRingPercentMax = 10;
	public static int sRingPercentDef = 10;
	/**
	 * PAIR_LIST is final, so the map object is never replaced; only its int-keyed entries change.
	 */
	public static final SparseArray<Object> PAIR_LIST = new SparseArray<>();

	/**
	 * sStartRingMillis starts at -1, a value uptimeMillis never returns, while sTalkStartMillis
	 * takes uptimeMillis when the class loads and so holds a time before any call.
	 */
	public static long sStartRingMillis = -1L;
	public static long sTalkStartMillis = SystemClock.uptimeMillis();
	public static boolean sPipShow = true;
	public static int sKeyPhoneHandle = 1;
	public static int sKeyDialHandle = 1;
	public static boolean jumpBtPage = true;
	public static boolean jumpBtPageEnable = false;
	public static boolean weCatState = false;
	/**
	 * Set by the board modes (C_081 profileMode, C_095 normalVolume) and by CarplayChipHandler's
	 * reverse CarPlay setup (connectMode); no file of the tree reads them.
	 */
	public static int profileMode, normalVolume, connectMode;

}
