package app.bluetooth;

import com.valdetra.ipc.RemoteModuleProxy;
import module.bt.DataBt;
import module.bt.ICmdBt;

import android.os.SystemClock;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * Static runtime state holder for Bluetooth phone/audio data.
 */
public class BtState {
    public static ICmdBt btListener;
    public static final RemoteModuleProxy btLock;
    /**
     * When true, canShowPip allows the PiP page whatever app is on top.
     */
    public static boolean callerFlag = false;
    public static int micMode;
    public static String songTitle;
    public static String btPairCode;
    public static boolean restartFlag;
    public static String songArtist;
    public static String songAlbum;
    public static String phonebookName;
    public static String[] keyCodes;
    public static boolean multiPhoneFlag;
    public static String extraText;
    public static int lastMode;
    /** Current call status code. */
    public static int callStatus;
    /** Audio stream enabled state. */
    public static int audioEnabled;
    /** Bluetooth pairing state. */
    public static int pairState;
    public static int qualityLevel;
    /** Current primary phone number. */
    public static String phoneNumber;
    /** Current phone numbers, or null when none. */
    public static String[] phoneNumbers;
    /** Last call log entry string. */
    public static String callLog;
    public static int hfpState;
    public static int uiVisible;
    /** Call timer elapsed time in ms. */
    public static int talkTime;
    /** Connected peer device name. */
    public static String connectedDevice;
    /** Wall-clock timestamp in ms, sent to the UI as two ints. */
    public static long lastTimeMillis;
    /** A2DP state. */
    public static int a2dpState;
    /** Bluetooth signal state (0/1). */
    public static int signalState;
    public static String lastCommand;
    /** Current call session state. */
    public static int callActive;
    /** Music playback state. */
    public static int musicPlayState;
    /** Gain level setting. */
    public static int gainLevel;
    /** Maximum gain range. */
    public static int gainMax;
    public static int gainSetting;
    /** Echo cancellation mode. */
    public static int echoMode;
    /** Current Bluetooth connection address. */
    public static String btAddress;
    /** Phone contact name. */
    public static String contactName;
    /** Incoming caller name. */
    public static String callerName;
    /** Configured Bluetooth name. */
    public static String btName;
    /** Bluetooth module firmware/version string. */
    public static String btVersion;
    /** Call type indicator. */
    public static int callMode;
    public static String pairedName;
    /** Key function map loaded from ble_steers.config. */
    public static HashMap<String, Integer> keyFuncMap;
    /** Previous phone state. */
    public static int prevPhoneState;
    /** Current phone connection state. */
    public static int phoneState;
    /** Call recording state. */
    public static int recordState;
    /** Saved app view for restore after call. */
    public static int savedSource;
    /** Saved playback mode during call. */
    public static int savedPipState;
    /** Active Bluetooth hardware mode. */
    public static int btMode;
    /** Call timeout duration in seconds. */
    public static int callTimeoutSec;

    public static boolean enabled;
    public static int defaultVolume;
    public static int defaultGain;

    public static int sampleRate = 48000;

    /**
     * Bit set of mute reasons. isMuted tests the low 16 bits, and bit 8 is held across call
     * teardown.
     */
    public static int muteFlags = 0;

    /** Whether the call UI is brought up automatically. */
    public static boolean pipAllowed;
    /**
     * When true, pipListener does not reopen the BT app.
     */
    public static boolean muteBlocked;
    public static boolean debugFlag;
    /**
     * Kept within 0..a2dpVolumeMax by setA2dpVolume.
     */
    public static int a2dpVolume = 10;
    public static int a2dpVolumeMax = 10;
    public static int volumeStep = 10;

    public static final SparseArray<Object> callbackMap;
    public static long timerBaseMs;
    public static long callStartMs;

    static {
        // Starts as NullBtListener so calls before setBtMode are no-ops.
        btListener = new ICmdBt.Stub();
        btLock = DataBt.PROXY;
        // Stays null until loadSteerConfig loads an entry; until then handleKeyFunc returns false.
        keyFuncMap = null;
        multiPhoneFlag = false;
        restartFlag = false;
        // Length 5 matches what setKeyCodes copies and sends.
        keyCodes = new String[5];
        extraText = "";
        lastMode = -1;
        callStatus = 0;
        audioEnabled = 1;
        pairState = 1;
        qualityLevel = 1;
        hfpState = 0;
        uiVisible = 1;
        signalState = 0;
        callbackMap = new SparseArray();
        // Stays -1 until the first entry into phone state 4.
        callStartMs = -1L;
        // Set at class load and reset on each entry into phone state 5.
        timerBaseMs = SystemClock.uptimeMillis();
        enabled = true;
        defaultVolume = 1;
        defaultGain = 1;
        pipAllowed = true;
        muteBlocked = false;
        debugFlag = false;
    }
}
