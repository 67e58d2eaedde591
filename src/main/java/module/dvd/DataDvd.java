/*
 * Holds process-wide static state for the DVD module: the chosen command implementation and remote
 * proxy, playback and disc status, ID3 and track text, per-media file and folder name tables with
 * their counts, device presence flags and tick counters. The fields are public statics with no
 * synchronization of their own, so any class in the process reads and writes them directly.
 */
package module.dvd;

import com.valdetra.ipc.RemoteModuleProxy;

import util.LimitStack;
import util.NotifyEvent;

public class DataDvd {

    public static int sModuleId = 0;
    /**
     * Starts as a BaseDvd instance, so sCmd is non-null from class load.
     */
    public static ICmdDvd.BaseDvd sCmd = new ICmdDvd.BaseDvd();
    public static final RemoteModuleProxy PROXY = new RemoteModuleProxy();

    public static final Object DVD_INFO_LOCK = new Object();
    public static boolean dthStatus = false;

    public static int sDvdEnable = -1;
    public static int sDvdEnableDef = 1;

    public static int sDiscType = 0;
    public static int sListMediaType;
    public static int sPlayMediaType;
    public static int sTotalTrack;
    public static int sPlayTrack;
    public static int sPlayTime = 0;
    public static int sTotalTime = 0;
    public static int sPlayFolder;
    public static int sTotalFolder;
    public static int sPage;
    public static int sRepState = 0;
    public static int sRandom = 0;
    public static int sTouchState;
    public static String sDvdVer;
    public static int sSpeedMode = 0;
    public static int sTrackUnsupport = 0;

    public static byte[] sMemData = null;
    public static byte[] sUpgradeBuffer = null;

    public static int sDiscTypeProtocol;
    public static int sPlayMediaTypeProtocol;
    public static int sUpgradeStep;
    public static int sPlayState = 0;
    public static String sId3Title;
    public static String sId3Artist;
    public static String sId3Album;
    public static String sTrackTitle;

    public static int sAudioFolderCnt = 0;
    public static int sPhotoFolderCnt = 0;
    public static int sVideoFolderCnt = 0;
    public static int sAudioFileCnt = 0;
    public static int sPhotoFileCnt = 0;
    public static int sVideoFileCnt = 0;
    public static int sAudioFileCntReal = 0;
    public static int sPhotoFileCntReal = 0;
    public static int sVideoFileCntReal = 0;

    public static int sExistSdOnDvd = 0;
    public static int sExistUsbOnDvd = 0;
    public static int sExistDiscOnDvd = 0;
    public static int sDeviceType = 0;
    public static int sDevice2Switch;

    public static int sEjectingDevice;
    public static int sLoadingDevice;

    public static int sPageLoadingTick = 0;
    /**
     * Integer division gives 35.
     */
    public static final int sPageLoadingTickCnt = 105 / 3;
    public static final int NO_DATA_TICK_MAX = 180;
    public static int sSphe8288NoDataTick = 0;
    public static int sSphe8202NoMediaAndDeviceInfoTick = 0;
    public static int sReceiveTheLost;
    public static int sExistDeviceOnDvd = 0;
    public static int sExistDiscDetectByMcu = 0;
    public static int sUnsupportTrackTick = 0;

    public static String sCodePage = "Windows-936";
    public static final LimitStack DEVICE_STACK = new LimitStack(8);

    /**
     * Each media type gets a fixed 10240 slots, and writing past that index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] sAudioFiles = new String[10240];
    public static String[] sPhotoFiles = new String[10240];
    public static String[] sVideoFiles = new String[10240];

    /**
     * Each folder table holds 2048 slots, the same size as the *_FILE_ENDS arrays below.
     */
    public static String[] sAudioFolders = new String[2048];
    public static String[] sPhotoFolders = new String[2048];
    public static String[] sVideoFolders = new String[2048];

    /**
     * These references are final, so the arrays are never replaced and only their contents change.
     */
    public static final int[] AUDIO_FILE_ENDS = new int[2048];
    public static final int[] PHOTO_FILE_ENDS = new int[2048];
    public static final int[] VIDEO_FILE_ENDS = new int[2048];

    public static int sMcuKeyRollLeft = 6;
    public static int sMcuKeyRollRight = 7;
    public static int dvdOpen = 1;

    /**
     * Disc options the board modes set (C_NNN config*: timeFlag and timeMode before the Sphe8202
     * is set up, C_021 stateFlag, C_003 syncState, C_011 clockFlag, C_013 hourValue/minuteValue)
     * and Ch7026Chip.start sets discMode. No file of the tree reads them.
     */
    public static int timeFlag, timeMode, stateFlag, syncState, clockFlag, hourValue, minuteValue, discMode;
    /**
     * Ch7026Chip stops the disc when this fires. No file of the tree fires it.
     */
    public static final NotifyEvent discChannel = new NotifyEvent();

}
