package app.settings;

import android.os.SystemProperties;
import android.util.SparseIntArray;

import app.util.DataCell;
import app.util.IntStack;

/**
 * Process-wide mutable state that controllers read and write with no locking here. Field
 * initializers run first, then the static block in its written order.
 */
public class DataState {

    public static int currentMode;
    /**
     * Target of a switchApp(-1) request; if this is also -1, that request does nothing.
     */
    public static int bootState;
    public static int currentState;
    /**
     * switchApp checks this and clears it when leaving app 0x0a.
     */
    public static boolean pendingSwitch;
    /**
     * switchApp compares against this but never sets it.
     */
    public static int currentAppId;
    public static int currentStatus;
    public static int currentValue;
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
    public static DataCell mainCell;
    public static DataCell auxCell;
    public static int pendingMode;
    public static int pendingState;
    public static DataCell extraCell;
    public static int pendingStatus;
    public static int pendingValue;
    public static DataCell backupCell;
    public static int pendingLevel;
    public static double scaleRatio;
    public static DataCell tempCell;
    public static int pendingIndex;
    public static int pendingOption;
    public static int pendingParam;
    public static double offsetRatio;
    public static DataCell cacheCell;
    public static int pendingCode;
    public static int pendingType;
    public static DataCell userCell;
    public static int pendingStep;
    public static int pendingOffset;
    public static int pendingPosition;
    public static DataCell systemCell;
    public static int pendingSize;
    public static int savedMode;
    public static int savedState;
    public static DataCell defaultCell;
    /**
     * Starts at 0, so switchApp refuses every switch until this is set nonzero.
     */
    public static int mcuOn;
    public static int savedStatus;
    public static int savedValue;
    public static int savedLevel;
    public static int savedIndex;
    /**
     * While m3Flag is 0, any nonzero value here makes switchApp refuse.
     */
    public static int gateOpen;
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
    public static int targetMode;
    /**
     * pollTask sends nothing while this is 1.
     */
    public static int screenMode;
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
    public static String thirdPlayerPkg;
    /**
     * switchApp clears the player through this only when it holds an AppSwitchController.
     */
    public static ChangeEvents appHandler = new ChangeEvents.Default();
    public static int channelSel = -1;
    public static int modeFlag = 0;
    public static int fadeState = 0;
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
    public static int activeAppId = -1;
    public static int nextSize = -1;
    public static int primaryMode = 1;
    public static int primaryState = -1;
    public static int primaryStatus = 1;
    public static int primaryValue = 5;
    /**
     * 27 is 0x1b, the default appCodeMap entry. retryTask never resends a code equal to this
     * value.
     */
    public static int lastMcuState = 27;
    public static int primaryLevel = 100;
    public static int primaryIndex = 1;
    public static int primaryCount = -1;
    /**
     * Starts nonzero, so the accOn check in switchApp passes until this is set to 0.
     */
    public static int accOn = -1;
    public static int primaryOption = -1;
    public static int primarySetting = -1;
    public static int primaryParam = -1;
    public static int primaryCode = -1;
    public static int primaryType = 1;
    public static int primaryStep = 1;
    public static int primaryOffset = 1;
    public static int primaryPosition = -1;
    public static int primarySize = 1;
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
    public static boolean mainEnabled = true;
    public static boolean auxEnabled = true;
    public static boolean extraEnabled = false;
    public static String defaultText = "";
    public static String savedText = "";
    public static String cachedText = "";
    public static int secondarySize = 0;
    public static int extraMode = 0;
    public static int[] modeValues = new int[12];
    public static int[] stateValues = new int[40];
    public static int extraState = 0;
    public static int extraStatus = 50;
    public static int extraValue = 0;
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
    public static int extraOption = -1;
    public static int extraSetting = -1;
    public static int extraParam = -1;
    public static int extraCode = -1;
    public static final IntStack recentApps = new IntStack(20);
    public static final IntStack pendingStack = new IntStack(20);
    public static final SparseIntArray channelMap = new SparseIntArray(64);
    public static int nightMinA = 0x9b;
    public static int nightMaxA = 0xff;
    public static int nightMinB = 0x9b;
    public static int nightMaxB = 0xff;
    public static int backlightMax = 100;
    public static int backlightMin = 50;
    public static int[] steps1 = new int[]{0x28, 0x41, 0x5a};
    public static int[] steps2 = new int[]{0x1e, 0x3c, 0x50};
    public static int[] appChannelMap = new int[20];
    public static boolean fiveTouchCalibration;
    public static int defaultDelay;
    public static int retryCount;
    /**
     * Cleared by every switch that passes the checks in switchApp.
     */
    public static Runnable pendingRunnable;
    public static boolean activeEnabled;
    public static boolean backupEnabled;
    public static boolean customEnabled;
    public static boolean defaultEnabled;
    public static int extraType;
    public static int extraStep;
    public static boolean tempEnabled;
    public static int extraOffset;
    public static int extraPosition;
    public static int m3Flag;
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
    public static final int[] levelValues;
    public static final int[] stepValues;
    /**
     * Zero lets sendAppState arm retryTask; any other value sends the code once with no retries.
     */
    public static int suspendFlag;
    public static int basePosition;
    public static int baseSize;
    public static int userMode;
    public static int userState;
    public static int userStatus;
    public static int userValue;

    static {
        // Starts as identity, with channel i for app id i, for all 20 ids.
        for (int i = 0; i < 20; i++) {
            DataState.appChannelMap[i] = i;
        }
        // app ids 10 to 13 have no channel of their own
        int[] channels = DataState.appChannelMap;
        channels[10] = -1;
        channels[11] = -1;
        channels[12] = -1;
        channels[13] = -1;
        fiveTouchCalibration = SystemProperties.getInt("ro.fyt.five_touch_calibration", 0) != 0;
        defaultDelay = 1000;
        retryCount = 3;
        pendingRunnable = null;
        activeEnabled = true;
        backupEnabled = true;
        customEnabled = false;
        defaultEnabled = true;
        extraType = 2;
        extraStep = 255;
        tempEnabled = false;
        extraOffset = 0;
        extraPosition = 1;
        m3Flag = 0;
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
        // Allocated before the MainControl init calls below, so those calls see non-null 11-entry
        // arrays.
        levelValues = new int[11];
        stepValues = new int[11];
        // Runs during DataState class init, after every field initializer and the assignments
        // above it. The assignments below overwrite whatever these calls set for those fields.
        MainControl.initDefaults();
        MainControl.initTables();
        suspendFlag = 0;
        basePosition = 0;
        baseSize = 0;
        userMode = 0;
        userState = 0;
        userStatus = 0;
        userValue = 0;
    }
}
