/*
 * Holds the program's shared state as public static fields, so any class reads or writes a value
 * directly by name, with no accessor, copy or change notice. Fields declared without an
 * initializer hold Java's defaults (0, false or null) until a caller writes them; the rest get
 * starting values from their declarations or from the static block at the end. Loading the class
 * also constructs a CmdMain for sCmd, reads one system property and builds the app-id table. None
 * of the fields is volatile, so a write made on one thread is not guaranteed to be seen on another
 * unless the callers order their accesses.
 */
package module.main;

import android.os.SystemProperties;
import android.util.SparseIntArray;

import util.IEventHandler;
import util.LimitStack;
import util.ModuleCallbackList;

/**
 * Process-wide mutable state that controllers read and write with no locking here. Field
 * initializers run first, then the static block in its written order.
 */
public class DataMain {

    /**
     * Starts at 0, like every int here without an initializer; the current, previous, pending,
     * saved, target and last groups below all start at zero.
     */
    public static int currentMode;
    /**
     * Target of a switchApp(-1) request; if this is also -1, that request does nothing.
     */
    public static int sAppIdPre;
    public static int currentState;
    /**
     * switchApp checks this and clears it when leaving app 0x0a.
     */
    public static boolean sLastTopThirdPlayerIsMutex;
    /**
     * switchApp compares against this but never sets it.
     */
    public static int sAppId;
    public static int currentStatus;
    public static int currentValue;
    /**
     * Starts null, unlike defaultText and the other strings given "", so calling a method on it
     * before it is written throws NullPointerException.
     */
    public static String titleText;
    public static String labelText;
    public static String infoText;
    public static int currentLevel;
    public static int currentIndex;
    public static String nameText;
    public static int currentCount;
    public static String summaryText;
    public static int currentOption;
    public static int currentSetting;
    public static int currentParam;
    public static int currentCode;
    public static int currentType;
    public static String detailText;
    public static int currentStep;
    public static int currentOffset;
    public static String captionText;
    public static int currentPosition;
    public static String headerText;
    public static int currentSize;
    /**
     * The previous group mirrors the current group name for name, but nothing here copies one into
     * the other; each is written on its own.
     */
    public static int previousMode;
    public static int previousState;
    public static int previousStatus;
    public static int previousValue;
    public static int previousLevel;
    public static int previousIndex;
    public static int previousCount;
    public static int previousOption;
    public static int previousSetting;
    public static int previousParam;
    public static int previousCode;
    public static int previousType;
    public static int previousStep;
    public static int previousOffset;
    public static int previousPosition;
    public static int previousSize;
    public static int pendingMode;
    public static int pendingState;
    public static int pendingStatus;
    public static int pendingValue;
    public static int pendingLevel;
    /**
     * A double that starts at 0.0; dividing by it before it is written gives Infinity or NaN, not
     * an exception.
     */
    public static double scaleRatio;
    public static int pendingIndex;
    public static int pendingOption;
    public static int pendingParam;
    public static double offsetRatio;
    public static int pendingCode;
    public static int pendingType;
    public static int pendingStep;
    public static int pendingOffset;
    public static int pendingPosition;
    public static int pendingSize;
    /**
     * savedMode and the saved group below start at 0, and nothing here fills them.
     */
    public static int savedMode;
    public static int savedState;
    /**
     * Starts at 0, so switchApp refuses every switch until this is set nonzero.
     */
    public static int sMcuOn;
    public static int savedStatus;
    public static int savedValue;
    public static int savedLevel;
    public static int savedIndex;
    /**
     * While sStandbyType is 0, any nonzero value here makes switchApp refuse.
     */
    public static int sStandby;
    public static int savedCount;
    public static String footerText;
    public static int savedOption;
    public static int savedSetting;
    public static int savedParam;
    public static String noteText;
    public static int savedCode;
    public static int savedType;
    public static int savedStep;
    public static String hintText;
    public static int savedOffset;
    public static int savedPosition;
    public static String statusText;
    public static int savedSize;
    /**
     * The target group starts at 0 like the others, so before a write a target equal to 0 cannot
     * be told apart from one that was never set.
     */
    public static int targetMode;
    /**
     * pollTask sends nothing while this is 1.
     */
    public static int sConnectMcu;
    public static int targetState;
    public static int targetStatus;
    public static int targetValue;
    public static int targetLevel;
    public static int targetIndex;
    public static int targetCount;
    public static int targetOption;
    public static int targetSetting;
    public static int targetParam;
    public static int targetCode;
    public static int targetType;
    public static int targetStep;
    public static int targetOffset;
    public static int targetPosition;
    public static int targetSize;
    /**
     * The last group below also starts at 0, so comparing a new value against a last field before
     * it is written compares against 0.
     */
    public static int lastMode;
    public static int lastState;
    public static int lastStatus;
    public static int lastValue;
    public static int lastLevel;
    public static int lastIndex;
    public static int lastCount;
    public static int lastOption;
    public static int lastSetting;
    public static int lastParam;
    public static int lastCode;
    public static int lastType;
    public static int lastStep;
    public static int lastOffset;
    public static int lastPosition;
    public static int lastSize;
    public static int nextMode;
    public static int nextState;
    public static String messageText;
    public static int nextStatus;
    public static int nextValue;
    public static int nextLevel;
    /**
     * Null when there is no third-party player. setThirdPlayer only stores platform app names
     * here.
     */
    public static String sLastTopThirdPlayer;
    /**
     * The main command (source and app switching to the MCU); switchApp clears the player through it.
     */
    public static ICmdMain sCmd = new CmdMain();
    /**
     * This and every later initializer run after sCmd's CmdMain has been constructed, so that
     * constructor would see channelSel and the fields below still at 0, false or null.
     */
    public static int channelSel = -1;
    public static int modeFlag = 0;
    public static int fadeState = 0;
    /**
     * nextIndex, nextSetting, nextCode, nextType, nextPosition and nextSize start at -1, while
     * nextCount, nextParam and nextStep start at 1, so the next group is not uniformly zero.
     */
    public static int nextIndex = -1;
    public static int nextCount = 1;
    public static int nextOption = 0;
    public static int nextSetting = -1;
    public static int nextParam = 1;
    public static int nextCode = -1;
    public static int nextType = -1;
    public static int nextStep = 1;
    public static int nextOffset = 0;
    public static int nextPosition = -1;
    /**
     * Stays -1 until switchApp records its first request.
     */
    public static int sAppIdUIRequest = -1;
    public static int nextSize = -1;
    /**
     * The primary group mixes starting values of 1, -1, 5 and 100; each field keeps its own value,
     * and none is derived from another.
     */
    public static int primaryMode = 1;
    public static int primaryState = -1;
    public static int primaryStatus = 1;
    public static int primaryValue = 5;
    /**
     * 27 is 0x1b, the default appCodeMap entry. retryTask never resends a code equal to this
     * value.
     */
    public static int sMcuState = 27;
    public static int primaryLevel = 100;
    public static int primaryIndex = 1;
    public static int primaryCount = -1;
    /**
     * Starts nonzero, so the sAccOn check in switchApp passes until this is set to 0.
     */
    public static int sAccOn = -1;
    public static int primaryOption = -1;
    public static int primarySetting = -1;
    public static int primaryParam = -1;
    public static int primaryCode = -1;
    public static int primaryType = 1;
    public static int primaryStep = 1;
    public static int primaryOffset = 1;
    public static int primaryPosition = -1;
    public static int primarySize = 1;
    /**
     * secondaryIndex starts at 120 and secondaryCount at 25; the other secondary fields start at
     * 1, -1 or 0 as written.
     */
    public static int secondaryMode = 1;
    public static int secondaryState = -1;
    public static int secondaryStatus = -1;
    public static int secondaryValue = 0;
    public static int secondaryLevel = 0;
    public static int secondaryIndex = 120;
    public static int secondaryCount = 25;
    public static int secondaryOption = -1;
    public static int secondarySetting = 0;
    public static int secondaryParam = -1;
    public static int secondaryCode = -1;
    public static int secondaryType = 0;
    public static int secondaryStep = 0;
    public static int secondaryOffset = 0;
    public static int secondaryPosition = 0;
    /**
     * mainEnabled and auxEnabled start true while extraEnabled starts false; they are independent
     * flags.
     */
    public static boolean mainEnabled = true;
    public static boolean auxEnabled = true;
    public static boolean extraEnabled = false;
    /**
     * Starts as an empty string rather than null, so it can go straight into string operations
     * before anything is written.
     */
    public static String defaultText = "";
    public static String savedText = "";
    public static String cachedText = "";
    public static int secondarySize = 0;
    public static int extraMode = 0;
    /**
     * Twelve zeroed slots with valid indexes 0 to 11; index 12 throws
     * ArrayIndexOutOfBoundsException. The field is not final, so a caller may replace the array,
     * and a reader still holding the old reference would not see the change.
     */
    public static int[] channelLevels = new int[12];
    /**
     * Forty zeroed ints, indexes 0 to 39; the field is not final, so a write may swap in a
     * different array.
     */
    public static int[] mGPS_GSV = new int[40];
    public static int extraState = 0;
    /**
     * extraStatus starts at 50 and extraLevel at 5, while extraMode, extraState and extraValue
     * start at 0.
     */
    public static int extraStatus = 50;
    public static int extraValue = 0;
    /**
     * Of the flags that follow, userEnabled, localEnabled, displayEnabled, soundEnabled,
     * syncEnabled and updateEnabled start true; the rest start false.
     */
    public static boolean autoEnabled = false;
    public static boolean userEnabled = true;
    public static boolean systemEnabled = false;
    public static boolean localEnabled = true;
    public static boolean remoteEnabled = false;
    public static boolean displayEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean syncEnabled = true;
    public static int extraLevel = 5;
    public static boolean updateEnabled = true;
    public static int extraIndex = 0;
    /**
     * All sixteen level fields from here to fallbackLevel start at 10 and are separate ints, so
     * changing one does not move the others.
     */
    public static int baseLevel = 10;
    public static int userLevel = 10;
    public static int systemLevel = 10;
    public static int localLevel = 10;
    public static int remoteLevel = 10;
    public static int activeLevel = 10;
    public static int reservedLevel = 10;
    public static int backupLevel = 10;
    public static int alternateLevel = 10;
    public static int customLevel = 10;
    public static int preferredLevel = 10;
    public static int initialLevel = 10;
    public static int tempLevel = 10;
    public static int cachedLevel = 10;
    public static int defaultLevel = 10;
    public static int fallbackLevel = 10;
    public static int extraCount = 0;
    /**
     * extraOption, extraSetting, extraParam and extraCode start at -1, unlike extraCount at 0.
     */
    public static int extraOption = -1;
    public static int extraSetting = -1;
    public static int extraParam = -1;
    public static int extraCode = -1;
    /**
     * Final, so the reference built with 20 never changes and every caller shares this one
     * instance.
     */
    public static final LimitStack recentApps = new LimitStack(20);
    /**
     * A separate instance, also built with 20, so pushing to one stack leaves recentApps
     * unchanged.
     */
    public static final LimitStack pendingStack = new LimitStack(20);
    /**
     * SparseIntArray treats 64 as an initial capacity and grows past it; get on a missing key
     * returns 0 unless a default is passed, so a stored 0 and an absent key read the same.
     */
    public static final SparseIntArray channelMap = new SparseIntArray(64);
    /**
     * Each pair starts with min 0x9b (155) below max 0xff (255), a span of 100; the A and B pairs
     * start identical but are separate fields.
     */
    public static int nightMinA = 0x9b;
    public static int nightMaxA = 0xff;
    public static int nightMinB = 0x9b;
    public static int nightMaxB = 0xff;
    /**
     * Starts at 100, while backlightMin below starts at 50.
     */
    public static int sBrightLevelMax = 100;
    public static int backlightMin = 50;
    /**
     * Three entries at indexes 0 to 2 hold 40, 65 and 90 in decimal, rising by 25; the night table
     * holds 30, 60 and 80, each below the day entry at the same index.
     */
    public static int[] sBrightLevelDayTable = new int[]{0x28, 0x41, 0x5a};
    public static int[] sBrightLevelNightTable = new int[]{0x1e, 0x3c, 0x50};
    /**
     * Allocated here with 20 zeroed slots and filled only by the static block, which runs after
     * every declaration; before then each entry reads 0.
     */
    public static int[] APP_ID_SEQUENCE = new int[20];
    /**
     * Has no initializer and is assigned twice in the static block.
     */
    public static boolean fiveTouchCalibration;
    /**
     * Assigned 1000 only in the static block, so a read during class loading before that block
     * runs sees 0; retryCount below works the same way and is set to 3.
     */
    public static int defaultDelay;
    public static int retryCount;
    /**
     * Cleared by every switch that passes the checks in switchApp.
     */
    public static Runnable resumeChannel;
    /**
     * This and the following booleans up to lastEnabled get their values in the static block, not
     * here, so until the block runs they all read false.
     */
    public static boolean activeEnabled;
    public static boolean backupEnabled;
    public static boolean customEnabled;
    public static boolean defaultEnabled;
    public static int extraType;
    public static int extraStep;
    public static boolean tempEnabled;
    public static int extraOffset;
    public static int extraPosition;
    /**
     * Assigned 0 in the static block, the same as Java's default, so the rule stated on sStandby
     * is in effect from the start.
     */
    public static int sStandbyType;
    public static int extraSize;
    public static int baseMode;
    public static int baseState;
    public static boolean initialEnabled;
    public static boolean reservedEnabled;
    public static boolean alternateEnabled;
    public static boolean preferredEnabled;
    public static boolean cachedEnabled;
    public static boolean pendingEnabled;
    public static boolean primaryEnabled;
    public static boolean secondaryEnabled;
    public static int baseStatus;
    public static boolean targetEnabled;
    public static boolean savedEnabled;
    public static boolean lastEnabled;
    public static int baseValue;
    public static int baseIndex;
    public static int baseCount;
    public static int baseOption;
    public static boolean nextEnabled;
    public static int baseSetting;
    public static int baseParam;
    public static int baseCode;
    public static int baseType;
    public static int baseStep;
    public static int baseOffset;
    /**
     * Blank final: Java requires the static block to assign it exactly once, which it does with an
     * 11-slot zeroed array; nothing in the class fills its slots.
     */
    public static final int[] VIDEO_ID_MAP_PORT;
    /**
     * Also a blank final given 11 zeroed slots in the static block; the reference is fixed, but
     * any caller can write its elements.
     */
    public static final int[] stepValues;
    /**
     * Zero lets sendAppState arm retryTask; any other value sends the code once with no retries.
     */
    public static int sMcuStateFrom;
    public static int basePosition;
    public static int baseSize;
    public static int userMode;
    public static int userState;
    public static int userStatus;
    public static int userValue;

    public static int sHostBackcar;
    public static int sPlayTime;
    public static int sTrack;
    public static int sGpsSpeed;
    public static int sHostbackcarEnable;
    public static int sTrackCnt;
    public static int sVaAudioOccupeid;
    public static int sLanguage;
    public static int sLamplet;
    public static String sId3Title;
    public static int sSleepWakeup;
    public static int sBlackScreen;
    public static String sId3Artist;
    public static int sSteerAngle;
    public static boolean sArmMuteAndAmpMute;
    public static int sSignalNtscPal;
    public static int sVideoId;
    public static String sGpsTime;
    public static int sScreenOn;
    public static String sId3Album;
    public static int sRadar;
    public static int sBspAirKey;
    public static int sGpsAngle;
    public static String sNaviPackage;
    public static String sVoicePkg;
    public static int sGpsHB;
    public static String sGpsJingdu;
    public static int sRightlight;
    public static int sLeftlight;
    public static int sKeyLongVOl;
    /**
     * Starts at -1, not 0, unlike most of the s-prefixed ints around it.
     */
    public static int sAppIdForce = -1;
    public static String sGpsWeidu;
    public static int sWhat;
    public static boolean sStandbyAndMute;
    public static boolean noAudioForcedMute;
    public static int sCarBackcar;
    public static int sBootAnimOn;
    public static int mAhdEnable;
    public static int s7870RightCamera;
    public static String sFolderName;
    public static int sHandbrakeEnable;
    public static int sGpsJD;
    public static int sLeftRightlight;
    public static int sBackcarRadarEnable;
    public static int sCurrentApp;
    public static int sTrcakReverseEnable;
    public static int sMcuCarUsb;
    public static int sRandomMode;
    public static String sMcuVer;
    public static int sVaAudioOccupiedTick;
    /**
     * Only the array is created: all 203 slots, indexes 0 to 202, start null, so dereferencing an
     * entry before it is stored throws NullPointerException.
     */
    public static final ModuleCallbackList[] MCLS = new ModuleCallbackList[203];
    public static int sBrightLevelDayDef;
    public static int sBrightLevelNightDef;
    public static int sBrightLevel;
    public static int sMuteBtMusicTickByWifi;
    public static boolean sMuteBtMusicStream;
    public static int sBackcarMirror;
    public static int sPlayStatus;
    public static int sRepeatMode;
    public static int sSignalOn;
    public static int sTrunkState;
    public static int sHandbrake;
    public static int sVideoAuxTv;
    public static int sPowerOn;
    public static int sMcu0x0AFlag;
    public static int sKeyCodeStudyState;
    public static boolean SLEEP_CONTROL_RELAYS;
    public static int sLampletByTime;
    public static int sAudioPlayStatus;
    public static int sMcuAirKeyfunction;
    public static int sGpsStarNo;
    public static boolean sHasMcu;
    public static boolean mBootPlayVideo;
    /**
     * Starts at -1 while sMcuOn starts at 0, so the two read differently until a caller writes
     * them.
     */
    public static int sMcuOnForUi = -1;
    public static int sAnyKeyBoot;
    public static int sSleepAirplane;
    public static boolean sHostBackcarNotTouch;
    public static int sBrightDayMin;
    public static int sBrightNightMin;
    public static int go2AppLastDelay;
    public static boolean sJumpAppByPowerOn;
    /**
     * Null until assigned; invoking it earlier throws NullPointerException.
     */
    public static IEventHandler sEHBrightLevel;
    public static int sMuteTickByChangeAppIdEnable;
    public static boolean sendSpectrumToMcu;
    public static boolean sPhoneFront;
    public static int s360TurnLightOnoff;
    public static int s360RadarActivation;
    public static boolean sCanbusFrame2Ui;
    public static boolean usingGspSpeed;
    public static int sModuleId;
    public static int scanbusHandbrake;
    public static int sBlackstanby;
    public static int sNaviOnBoot;
    public static int sExistSd1OnArm;
    public static int sExistSd2OnArm;
    public static int sExistUsbOnArm;
    public static int sRadarFl;
    public static int sRadarFml;
    public static int sRadarFmr;
    public static int sRadarFr;
    public static int sRadarRl;
    public static int sRadarRml;
    public static int sRadarRmr;
    public static int sRadarRr;
    public static int sBackcarRadar;
    public static int sBackcarTrackEnable;
    public static int sCutAccPower;
    public static int sOsdTime;
    public static int sBrightLevelDay;
    public static int sBrightLevelNight;
    public static String sMcuSerial;
    public static int sAutoBlackScreen;
    public static int sMcuPowerOption;
    public static int sTempOut;
    public static int sMcuNeedUpdate;
    public static int sBackcarType;
    public static int sPanelKeyType;
    public static int sLampletOnBoot;
    public static int sLampOnAlawys;
    public static int sLampletColorCtrl;
    public static int sPanoramaOn;
    public static int sFanCycle;
    public static int sMirrorUpDownAv1;
    public static int sMirrorUpDownAv2;
    public static int sMirrorUpDownAv3;
    public static int sMcuRequestVideoAv1;
    public static int sMcuRequestVideoAv2;
    public static int sMcuRequestVideoAv3;
    public static int sMcuBootOn;
    public static int sPanelKeyTypeCnt;
    public static int sCutAccTurnOffLcdc;
    public static int sEcarLink;
    public static int sCutAccDelayCloseScreen;
    public static int sAuxEnable;
    public static int sLampletCleanOn;
    public static int sAmbientLightOn;
    public static int sAmbientLightColor;
    public static int sFlashWrite;
    public static int backcarOr360camera;
    public static int sPanelKeyEnable;
    public static int s360BackCarEnable;
    public static String sSpiOsdVer;
    public static String sSpiMcuVer;
    public static int sRadarParkEnable;
    public static int sStartStopEnable;
    public static int sRollKeyEnable;
    public static int sRollKeyType;
    public static int sRadarRSF;
    public static int sRadarRSMF;
    public static int sRadarRSMB;
    public static int sRadarRSB;
    public static int sRadarLSF;
    public static int sRadarLSMF;
    public static int sRadarLSMB;
    public static int sRadarLSB;
    public static int sCncAux1;
    public static int sCncAux2;
    public static int sLedColor;
    public static int sUsbErrorEnable;
    public static int sVideoOutputType;
    public static int sVideoOutputHoriSync;
    public static int sVideoOutputVertSync;
    public static int sVideoOutputHoriPos;
    public static int sVideoOutputVertPos;
    public static int sMicType;
    public static int sVcomvatage;
    public static int sAudioTvIpod;
    public static int sPowerVatage;
    public static int sBoardCurrent;
    public static int sVavdd;
    public static int statusBarScreenShotsEnable;
    public static int mCameraVotage;
    public static int mSteerType;
    public static String reservingPkg;
    public static int sSaveMemType;
    /**
     * Both coordinates start at 0.0, and the string forms sGpsJingdu and sGpsWeidu start null, so
     * the numeric and string fields are not kept in step here.
     */
    public static double sGpsLongitude;
    public static double sGpsLatitude;
    public static int sRadioReady;
    public static int sRdsFlag;
    public static int sRdsPending;
    public static int sReverseState;
    public static int sMirror;
    public static int sIoStatus;
    public static int sAuxStatus;
    public static int sMcuOptions;
    public static int sReverseEnable;

    /*
     * Read by HandlerStore.applyBootProps, HandlerChip and ToolkitApp under these names.
     */
    public static String pendingString;
    public static String defaultNaviPackage;
    public static int defaultBackcarMirror;
    public static int defaultNaviOnBoot;
    public static int defaultAutoBlackScreen;
    public static int defaultCutAccLcdc;
    public static int defaultEcLink;
    public static int defaultAux;
    public static int defaultSleepAirplane;
    public static int defaultUsbEnable;
    public static int defaultAnyKeyBoot;
    public static int defaultOsdTime;
    public static int defaultRadarEnable;
    public static int defaultTrackEnable;
    public static int defaultAhd;
    public static int anyKeyBootSupported;
    public static int osdTimeSupported;
    public static int radarSupported;
    public static int trackSupported;
    public static int handbrakeSupported;
    public static int extraOptionsSupported;
    public static boolean sourceSelectEnabled;
    public static int sourceMode;
    public static int volumeChannel;
    public static int storedOption;
    public static int levelA;
    public static int levelB;
    public static int delayMs;
    public static int featureA;
    public static int featureB;
    public static int featureC;
    public static int featureD;
    public static int featureE;
    public static int featureF;
    public static int featureG;
    public static int sleepState;
    public static int exitRequest;
    public static int dayNightMode;
    public static boolean carnetReady;
    public static int speedMax;
    public static boolean showOnTop;
    public static boolean useModeSoundField;
    /**
     * Twelve zeroed slots, indexes 0 to 11.
     */
    public static int[] satIds = new int[12];
    public static int lastAltitude;
    public static int mVideoOnChannel;
    /**
     * All five position ints start at 0.
     */
    public static int posMode, posX0, posY0, posX1, posY1;
    public static boolean positionSupported;
    public static int camStatus;
    public static int countdown;
    /**
     * Starts at 1, while every other int flag in this group starts at 0.
     */
    public static int entryEnabled = 1;
    public static int blockState;
    public static boolean btAvPreferred;

    /**
     * Values that the car handlers, the board modes and the monitors set and read under these
     * names; written from their callers.
     */
    public static String genreText = "", mediaText = "", displayText = "";
    public static boolean enabledFlag, moduleActive, ready, sLayoutOverride, altInput, audioActive;
    /**
     * In these multi-declarations an initializer binds only to the name before it, so autoMute,
     * autoStart and the other names without "= true" start false.
     */
    public static boolean autoFlag = true, autoMute, autoStart, bootSwitchPending = true;
    public static boolean dspReady = true, extraFlag, fadeReady, fanActive, fastBoot, flagE2;
    public static boolean initDone, initialized, keepAlive, keepAwake, lrFlag, mirrorFlag = true;
    public static boolean muteOnStart, needInitSound, reverseStream = true, serialReady, sharedFlag;
    public static boolean showAlert = true, sleepAllowed = true, spectrumOn, subFlag = true;
    public static boolean switchPending = true, touchEnabled = true, trimFlag = true, tuned;
    public static boolean unlockedFlag, wideMode, keyGuard, autoMuteActive, dspActive, enableFlag;
    public static boolean extendedStateCheck, fastMode, flagA;
    public static int airLevel, ampOn, bandFlag, carFlag, defaultModeFlag, displayState;
    public static int extraPayload, foregroundApp, hasMediaText, lockFlag, modeValue, navState;
    public static int panelEnabled, pendingReset, powerFlag, powerState, radarAutoHide;
    public static int reportPending, sourceDetail, sourceEnabled, systemReady, valueA, valueB;
    public static int valueC, valueD, alarmMode, balanceMode, expectedFlag, keyStatus, pauseState;
    public static int powerMode, sourceType, unitMode, sLayoutType, sLayoutOffset, sLayoutSize;
    public static int sLayoutStart, sLayoutEnd, acPower, navTrigger, suppressFlag, syncState;
    public static int altMode, eqIndex, hideSpeedKmh, holdTime, maxVolume, mixLevel, modeOn;
    public static int modeReady, phaseOn, pollDelay, rearFlag, regionMode, selectedMode, softMute;
    public static int soundMode, sourceIndex, startupMode, tuneStep, dayBrightnessMode, dvdConnected;
    public static int mode, modeState, navi, nightBrightnessMode, otgConnected, screenMode, tipState;
    public static int waitingCamera, activityFlag, appType, auxValue, cameraFormat, cameraState;
    public static int gpsEnabled, btEnabled, canEnabled, screenSaverEnabled, lampMode, lockState;
    public static int networkCheckEnabled, perfMode, throttleFlag, screenCountdown, screenSaverMode;
    public static int signalState, sleepFlag, totalTime, mcuMode;
    public static int displayMode, filterMode, indicator, rearFlags, state, switchState, zoneMode;
    public static int leftSeat, rightSeat, rearLeftSeat, rearRightSeat, leftHeat, rightHeat, leftVent, rightVent;
    /**
     * Final arrays of 7 and 20 zeroed ints; the references never change, but any caller can write
     * their elements.
     */
    public static final int[] menuState = new int[7], sourceState = new int[20];
    public static int muteSource, mcuFlag, updatedSetting, volumeMode, camValue0, camValue1, camValue2, camValue3;
    public static int lockNavBar, lockVolumeBar, lockLauncher, lockStatusBar, lockRecents, lockSettings, lockAppSwitch;
    public static boolean ambientEnabled, chipDriverActive, chipOption, localUiEnabled, uiReady;
    public static int delayedStartEnabled, startDelay, sourceOn;
    /**
     * All six start null until a caller assigns a handler.
     */
    public static IEventHandler taskA, taskB, taskC, taskD, taskE, taskCallback;
    /** Set by the board modes (module.customer.C_041_HOG); no file of the tree reads them. */
    public static int sourceFlag, maxVol, midVol, lowVol;
    public static boolean hasUi;

    static {
        // Starts as identity, with channel i for app id i, for all 20 ids.
        for (int i = 0; i < 20; i++) {
            // After the loop, APP_ID_SEQUENCE[5] is 5 and APP_ID_SEQUENCE[19] is 19.
            DataMain.APP_ID_SEQUENCE[i] = i;
        }
        // app ids 10 to 13 have no channel of their own
        int[] channels = DataMain.APP_ID_SEQUENCE;
        // channels is the same array object as APP_ID_SEQUENCE, so these writes change it;
        // afterwards ids 0 to 9 and 14 to 19 map to themselves and ids 10 to 13 map to -1.
        channels[10] = -1;
        channels[11] = -1;
        channels[12] = -1;
        channels[13] = -1;
        // SystemProperties.getInt returns the default 0 when the property is unset or not a
        // number, so a missing property makes this comparison false.
        fiveTouchCalibration = SystemProperties.getInt("ro.fyt.five_touch_calibration", 0) != 0;
        defaultDelay = 1000;
        retryCount = 3;
        // Null, which is already its default; the assignment makes the starting state explicit.
        resumeChannel = null;
        activeEnabled = true;
        backupEnabled = true;
        customEnabled = false;
        defaultEnabled = true;
        // extraType becomes 2 and extraStep 255 only here, so both read 0 until the static block
        // reaches these lines.
        extraType = 2;
        extraStep = 255;
        tempEnabled = false;
        extraOffset = 0;
        extraPosition = 1;
        sStandbyType = 0;
        extraSize = 0;
        baseMode = 0;
        baseState = 0;
        initialEnabled = true;
        reservedEnabled = true;
        alternateEnabled = false;
        preferredEnabled = false;
        cachedEnabled = false;
        pendingEnabled = false;
        primaryEnabled = true;
        secondaryEnabled = false;
        baseStatus = 0;
        targetEnabled = false;
        savedEnabled = true;
        lastEnabled = true;
        // Overrides the property read earlier, so fiveTouchCalibration is false once class init
        // ends.
        fiveTouchCalibration = false;
        // baseValue and baseSetting become 1 and baseOption -1; the other base fields are set to
        // 0, matching their defaults.
        baseValue = 1;
        baseIndex = 0;
        baseCount = 0;
        baseOption = -1;
        nextEnabled = false;
        baseSetting = 1;
        baseParam = 0;
        baseCode = 0;
        baseType = 0;
        baseStep = 0;
        baseOffset = 0;
        // The single assignment the blank final requires; all 11 slots stay 0.
        VIDEO_ID_MAP_PORT = new int[11];
        stepValues = new int[11];
        // Set to 0, the same as its default, so class loading ends with this field at zero.
        sMcuStateFrom = 0;
        basePosition = 0;
        baseSize = 0;
        userMode = 0;
        userState = 0;
        userStatus = 0;
        userValue = 0;
    }
}
