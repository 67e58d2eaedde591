/*
 * Holds the mutable static state shared across the sound package: scalar settings, per-slot arrays
 * of 48 or 36 entries, timers and the message queue aliased from DataSound. Fields initialise in
 * declaration order and then the static block runs. That order puts baseScale at 20 before
 * bankOffsets is filled, and allocates stepThresholds and valueTable before their helper methods
 * write into them. Other classes read and write these fields directly; nothing here synchronises
 * access.
 */
package app.sound;

import module.sound.DataSound;
import util.ConcurrentComparableSparseIntArray;
import util.TickLock;

public class EqState {
    public static int bandCount;
    public static int filteredValue;
    public static int filterMode;
    public static int jumpCount;
    public static int scaledLevel;
    public static int scaledLevelAlt;
    public static int outputMode;
    public static int presetIndex;
    public static int queueLength;
    public static int rowIndex;
    public static int rangeStart;
    public static int rangeEnd;
    public static int toneLevel;
    public static int unitIndex;
    public static int upperLevel;
    public static int volumeLevel;
    public static int crossoverIndex;
    public static int currentState;
    public static int activeSlot;
    public static int channelCount;
    public static int frameIndex;
    public static int itemIndex;
    public static int noteCount;
    public static int position;
    public static int pendingSlot;
    public static int qualityLevel;
    public static int xScale;
    public static int yCount;
    public static int zScale;
    /**
     * The single processor instance reachable through EqState.
     */
    public static EqProcessor sendQueue = new EqProcessor();
    public static int defaultWidth = 18;
    public static int defaultHeight = 18;
    public static int gridSize = 36;
    public static int weightScale = 1;
    /**
     * jitterLimit/kernelSize and lineWidth/matrixSize are the numerator and divisor pairs used by
     * EqProcessor.scaledLevelFrom, and gridSize bounds EqProcessor.applyFilter.
     */
    public static int jitterLimit = 8;
    public static int kernelSize = 16;
    public static int lineWidth = 8;
    public static int matrixSize = 16;
    public static int percentScale = 100;
    public static int errorCode = -1;
    public static int keyValue = 1;
    public static int dataId = 0;
    public static int rollTarget = -1;
    public static boolean pendingUpdate = false;
    public static boolean waitingUpdate = false;
    public static int rowSpan = 18;
    public static int cellSpan = 36;
    public static int bandHeight = 18;
    public static int holdTarget = -1;
    public static int prevPosition = 0;
    public static int stepSize = 1;
    public static int lastTarget = -1;
    public static int incrementCount = 0;
    public static int unitScale = 1;
    public static int unlockTarget = -1;
    public static int minLevel = 20;
    public static int noiseFloor = 10;
    public static int peakLevel = 20;
    public static int qualityLimit = 20;
    public static int spanLimit = 20;
    public static int threshold = 10;
    public static int vertexCount = 0;
    public static int widthScale = 1;
    public static int extraScale = 1;
    public static int dialDelta = 0;
    public static int zoomLevel = 1;
    public static final int[] bankGains = new int[48];
    public static final int[] targetValues = new int[48];
    public static final int[] bankDelays = new int[48];
    public static final int[] bankOffsets = new int[48];
    /**
     * Used as the volume clamp ceiling in EqDispatcher.setVolumeValue and as the multiplier in
     * EqTables.scaleByRatio. Because it is declared before the static block, the block sees 20
     * rather than 0.
     */
    public static int baseScale = 20;
    /**
     * These finals have no initialiser on the declaration. Each is assigned exactly once in the
     * static block below.
     */
    public static final int[] bankPhases;
    public static final int[] bankModes;
    public static final int[] stepThresholds;
    public static final int[] bankLevels;
    public static final int[] bankTimes;
    public static final int[] bankIndex;
    public static int activeBankCount;
    public static int pageCount;
    public static int groupCount;
    public static final int[] gainTable;
    public static final int[] sizeTable;
    public static final int[] widthTable;
    public static final int[] heightTable;
    public static final int[] levelTable;
    public static final int[] valueTable;
    public static final int[] countTable;
    public static final int[] startTable;
    public static final int[] stopTable;
    public static final int[] slotTable;
    public static TickLock bankTimer;
    public static TickLock slotTimer;
    public static int maxSteps;
    public static int focusIndex;
    public static int gainLimit;
    public static float outerScale;
    public static float innerScale;
    public static int jumpOffset;
    public static int keyStep;
    public static final int[] outputValues;
    public static final ConcurrentComparableSparseIntArray<String> messageQueue;
    public static int warningCount;
    public static boolean locked;
    public static int qualityTimer1;
    public static int qualityTimer2;
    public static int qualityTimer3;
    public static int qualityTimer4;
    public static int qualityTimer5;
    public static int qualityTimer6;
    public static int qualityTimer7;
    public static int qualityTimer8;
    public static int qualityTimer9;

    static {
        for (int i = 0; i < 48; i++) {
            // Every offset starts at half the base scale: 20 >> 1 = 10.
            bankOffsets[i] = baseScale >> 1;
        }
        bankPhases = new int[48];
        bankModes = new int[48];
        stepThresholds = new int[48];
        // This must follow the allocation of stepThresholds; called earlier, it would hit a null
        // array.
        loadThresholds();
        bankLevels = new int[48];
        bankTimes = new int[48];
        bankIndex = new int[48];
        activeBankCount = 1;
        for (int i = 0; i < bankIndex.length; i++) {
            // -1 is the initial value of every index entry.
            bankIndex[i] = -1;
        }
        pageCount = 1;
        groupCount = 1;
        // 36-entry tables. EqDispatcher writes sizeTable in setHeightValue and levelTable in
        // setWidthValue.
        gainTable = new int[36];
        sizeTable = new int[36];
        widthTable = new int[36];
        for (int i = 0; i < 36; i++) {
            widthTable[i] = 10;
        }
        heightTable = new int[36];
        levelTable = new int[36];
        valueTable = new int[36];
        // Runs after valueTable is allocated, for the same reason as loadThresholds.
        clearValueTable();
        countTable = new int[48];
        startTable = new int[48];
        stopTable = new int[48];
        for (int i = 0; i < 48; i++) {
            startTable[i] = 5;
            stopTable[i] = 10;
        }
        slotTable = new int[20];
        bankTimer = new TickLock();
        slotTimer = new TickLock();
        maxSteps = 13;
        focusIndex = -1;
        gainLimit = 25;
        outerScale = 110.0F;
        innerScale = 105.0F;
        jumpOffset = 0;
        keyStep = 4;
        // Target of EqProcessor.commitPending, which copies entries in from targetValues.
        outputValues = new int[48];
        // Shares the DataSound object rather than creating a new queue.
        messageQueue = DataSound.APP_SOUND_STATE;
        warningCount = 0;
        locked = false;
        qualityTimer1 = 0;
        qualityTimer2 = 0;
        qualityTimer3 = 0;
        qualityTimer4 = 0;
        qualityTimer5 = 0;
        qualityTimer6 = 0;
        qualityTimer7 = 0;
        qualityTimer8 = 0;
        qualityTimer9 = 0;
    }

    /**
     * Fills only entries 0 to 7, with rising values from 30 to 16000. The other 40 entries stay 0.
     */
    public static void loadThresholds() {
        stepThresholds[0] = 30;
        stepThresholds[1] = 80;
        stepThresholds[2] = 170;
        stepThresholds[3] = 400;
        stepThresholds[4] = 1000;
        stepThresholds[5] = 3000;
        stepThresholds[6] = 7000;
        stepThresholds[7] = 16000;
    }

    /**
     * Marks every entry as -1. It can be called again later to reset the table.
     */
    public static void clearValueTable() {
        for (int i = 0; i < valueTable.length; i++) {
            valueTable[i] = -1;
        }
    }
}
