/*
 * Holds preset tables for the sound package and builds them at class load. Three 20-entry tables
 * and a 48-entry mode table are filled from fixed numbers. The step arrays are computed once
 * through scaleByRatio from EqState.baseScale. lookupOffsets holds whichever of three 37-entry
 * lists was loaded last, and prepareOutput sends it with a two-word header through ToolkitDev. The
 * bank methods overwrite selected entries of the fixed tables in place.
 */
package app.sound;

import dev.ToolkitDev;

public class EqTables extends EqProcessor {
    /**
     * Entries 0 and 17 to 19 keep the loop defaults of 14, 9 and 0. Entries 1 to 16 are
     * overwritten by initTableA.
     */
    public static final int[] primaryTable = new int[20];
    public static final int[] secondaryTable = new int[20];
    public static final int[] flagTable = new int[20];
    /**
     * Computed once at class load with the EqState.baseScale value current at that moment;
     * changing baseScale later does not recompute these arrays. With scale 20, 16 becomes 10 and
     * 21 becomes 13.
     */
    public static final int[] stepsSmall = {scaleByRatio(16), scaleByRatio(16), scaleByRatio(16), scaleByRatio(16), scaleByRatio(16), scaleByRatio(16), scaleByRatio(16)};
    public static final int[] stepsLarge = {scaleByRatio(21), scaleByRatio(18), scaleByRatio(12), scaleByRatio(16), scaleByRatio(20), scaleByRatio(24), scaleByRatio(16)};
    public static final int[] stepsMid = {scaleByRatio(14), scaleByRatio(16), scaleByRatio(14), scaleByRatio(15), scaleByRatio(16), scaleByRatio(15), scaleByRatio(13)};
    public static final int[] stepsFlat = {scaleByRatio(18), scaleByRatio(17), scaleByRatio(16), scaleByRatio(16), scaleByRatio(17), scaleByRatio(18), scaleByRatio(19)};
    public static final int[] stepsWave = {scaleByRatio(22), scaleByRatio(20), scaleByRatio(18), scaleByRatio(16), scaleByRatio(18), scaleByRatio(20), scaleByRatio(22)};
    public static final int[] stepsDown = {scaleByRatio(26), scaleByRatio(25), scaleByRatio(22), scaleByRatio(25), scaleByRatio(22), scaleByRatio(19), scaleByRatio(16)};
    public static final int[] stepsSkew = {scaleByRatio(24), scaleByRatio(22), scaleByRatio(19), scaleByRatio(12), scaleByRatio(21), scaleByRatio(12), scaleByRatio(26)};
    public static final int[] stepsUp = {scaleByRatio(16), scaleByRatio(19), scaleByRatio(22), scaleByRatio(25), scaleByRatio(28), scaleByRatio(25), scaleByRatio(26)};
    /**
     * Each loadLookup method replaces all 37 entries. Class load leaves the list from loadLookupB
     * in place.
     */
    public static final int[] lookupOffsets = new int[37];
    public static final int[] modeTable = new int[48];
    public static final int[] rowCounts = {6, 6, 0, 0, 3, 5, 2};
    public static final int[] singleValue = {16};
    public static int selectedIndex;

    /**
     * Switches lookupOffsets to the list from loadLookupC.
     */
    public static void resetLookup() {
        loadLookupC();
    }

    static {
        // The default fill must precede initTableA; otherwise it would overwrite the specific
        // entries.
        for (int i = 0; i < 20; i++) {
            primaryTable[i] = 14;
            secondaryTable[i] = 9;
            flagTable[i] = 0;
        }
        initTableA();
        initTableM();
        loadLookupB();
        selectedIndex = -1;
    }

    public static void loadLookupA() {
        System.arraycopy(new int[]{0, 10, 18, 30, 42, 55, 70, 83, 90, 94, 98, 104, 110, 114, 119, 124, 129, 133, 137, 141, 145, 149, 153, 157, 161, 165, 168, 171, 174, 176, 178, 179, 180, 181, 182, 183, 186}, 0, lookupOffsets, 0, 37);
    }

    public static void initTableA() {
        primaryTable[1] = 1;
        primaryTable[2] = 24;
        primaryTable[3] = 9;
        primaryTable[4] = 0;
        primaryTable[5] = 1;
        primaryTable[6] = 2;
        primaryTable[7] = 8;
        primaryTable[8] = 21;
        primaryTable[9] = 21;
        primaryTable[10] = 21;
        primaryTable[11] = 1;
        primaryTable[12] = 1;
        primaryTable[13] = 1;
        primaryTable[14] = 5;
        primaryTable[15] = 21;
        primaryTable[16] = 21;
        secondaryTable[1] = 4;
        secondaryTable[2] = 33;
        secondaryTable[3] = 32;
        secondaryTable[4] = 5;
        secondaryTable[5] = 1;
        secondaryTable[6] = 2;
        secondaryTable[7] = 3;
        secondaryTable[8] = 7;
        secondaryTable[9] = 7;
        secondaryTable[10] = 7;
        secondaryTable[11] = 4;
        secondaryTable[12] = 1;
        secondaryTable[13] = 1;
        secondaryTable[14] = 1;
        secondaryTable[15] = 7;
        secondaryTable[16] = 7;
        flagTable[1] = 0;
        flagTable[2] = 0;
        flagTable[3] = 0;
        flagTable[4] = 0;
        flagTable[5] = 0;
        flagTable[6] = 3;
        flagTable[7] = 0;
        flagTable[8] = 0;
        flagTable[9] = 0;
        flagTable[10] = 0;
        flagTable[11] = 0;
        flagTable[12] = 0;
        flagTable[13] = 0;
        flagTable[14] = 2;
        flagTable[15] = 0;
        flagTable[16] = 0;
    }

    /**
     * Sets entries 0 to 11 only; the remaining 36 entries stay 0.
     */
    public static void initTableM() {
        modeTable[0] = 4;
        modeTable[2] = 6;
        modeTable[3] = 0;
        modeTable[1] = 5;
        modeTable[5] = 1;
        modeTable[8] = 2;
        modeTable[4] = 3;
        modeTable[6] = 7;
        modeTable[7] = 6;
        modeTable[11] = 1;
        modeTable[9] = 1;
        modeTable[10] = 1;
    }

    public static void loadLookupB() {
        System.arraycopy(new int[]{0, 15, 25, 55, 75, 90, 100, 107, 114, 120, 125, 130, 134, 135, 139, 143, 147, 151, 155, 159, 163, 167, 171, 175, 179, 183, 186, 189, 192, 195, 198, 200, 202, 203, 204, 205, 207}, 0, lookupOffsets, 0, 37);
    }

    public static void loadLookupC() {
        System.arraycopy(new int[]{0, 15, 25, 55, 75, 90, 100, 107, 114, 120, 125, 130, 134, 135, 139, 143, 147, 151, 155, 159, 163, 167, 171, 175, 179, 183, 186, 189, 191, 193, 194, 195, 196, 197, 198, 199, 200}, 0, lookupOffsets, 0, 37);
    }

    // Scales a value given in 1/32 steps by the base scale, rounded to nearest.
    public static int scaleByRatio(int value) {
        // The added 16 is half of 32, so values round to nearest with halves going up. Example at
        // scale 20: 21 gives (420 + 16) / 32 = 13.
        return (value * EqState.baseScale + 16) / 32;
    }

    public static void prepareOutput() {
        // Two header words followed by the 37 offsets give a length of 39.
        int[] buf = new int[39];
        buf[0] = 0;
        buf[1] = 170;
        System.arraycopy(lookupOffsets, 0, buf, 2, 37);
        ToolkitDev.write8288(buf);
    }

    /**
     * resetBankA and resetBankB assign identical values. activateBanks differs only in setting
     * secondaryTable 8, 9, 10, 15, 16 and modeTable[6] to 7, which are the values initTableA and
     * initTableM load. All three methods leave primaryTable[2], secondaryTable[2] and [3],
     * primaryTable[5], flagTable[5] and modeTable[2] different from the class-load values.
     */
    public static void resetBankA() {
        primaryTable[2] = 7;
        secondaryTable[2] = 8;
        secondaryTable[3] = 0;
        primaryTable[5] = 5;
        flagTable[5] = 2;
        modeTable[2] = 8;
        secondaryTable[8] = 0;
        secondaryTable[9] = 0;
        secondaryTable[10] = 0;
        secondaryTable[15] = 0;
        secondaryTable[16] = 0;
        modeTable[6] = 0;
    }

    public static void activateBanks() {
        primaryTable[2] = 7;
        secondaryTable[2] = 8;
        secondaryTable[3] = 0;
        primaryTable[5] = 5;
        flagTable[5] = 2;
        modeTable[2] = 8;
        secondaryTable[8] = 7;
        secondaryTable[9] = 7;
        secondaryTable[10] = 7;
        secondaryTable[15] = 7;
        secondaryTable[16] = 7;
        modeTable[6] = 7;
    }

    public static void resetBankB() {
        primaryTable[2] = 7;
        secondaryTable[2] = 8;
        secondaryTable[3] = 0;
        primaryTable[5] = 5;
        flagTable[5] = 2;
        modeTable[2] = 8;
        secondaryTable[8] = 0;
        secondaryTable[9] = 0;
        secondaryTable[10] = 0;
        secondaryTable[15] = 0;
        secondaryTable[16] = 0;
        modeTable[6] = 0;
    }
}
