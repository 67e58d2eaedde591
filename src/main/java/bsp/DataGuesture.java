/*
 * Holds a fixed 34-entry int table that is filled once when the class loads, next to a same-sized
 * array left all zero.
 */
package bsp;

public class DataGuesture {
    /**
     * Both arrays hold 34 slots, indices 0 to 33. initKeyTable never writes slots 0 and 33, so
     * they stay 0, and GUESTURE_CUSTOM stays all zeros here.
     */
    public static final int[] keyTable = new int[34];
    public static final int[] GUESTURE_CUSTOM;

    static {
        // The final field is assigned exactly once here, but the elements of both arrays stay
        // writable by any code.
        GUESTURE_CUSTOM = new int[34];
        // Runs after keyTable's field initializer, because static initializers run in textual
        // order, so the array already exists when it is filled.
        initKeyTable();
    }

    /**
     * Writes fixed values only, so calling it again restores the same table.
     */
    public static void initKeyTable() {
        keyTable[1] = 7;
        keyTable[2] = 8;
        keyTable[3] = 6;
        keyTable[4] = 3;
        keyTable[5] = 1;
        keyTable[6] = 7;
        keyTable[7] = 2;
        keyTable[8] = 9;
        keyTable[9] = 1;
        keyTable[10] = 3;
        keyTable[11] = 2;
        keyTable[12] = 3;
        keyTable[13] = 1;
        keyTable[14] = 3;
        keyTable[15] = 2;
        keyTable[16] = 3;
        keyTable[17] = 2;
        keyTable[18] = 1;
        keyTable[19] = 3;
        keyTable[20] = 6;
        keyTable[21] = 1;
        keyTable[22] = 3;
        keyTable[23] = 2;
        keyTable[24] = 3;
        keyTable[25] = 0;
        keyTable[26] = 2;
        keyTable[27] = 0;
        keyTable[28] = 1;
        keyTable[29] = 1;
        keyTable[30] = 5;
        keyTable[31] = 2;
        keyTable[32] = 5;
    }
}
