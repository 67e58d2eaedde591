/*
 * Holds four parallel arrays of 24 entries, where index i in each array describes the same slot.
 */
package app.obd;

/**
 * Table of registered slots; the arrays are indexed in parallel.
 */
public class SlotTable {
    public byte[] slotTypes = new byte[24];
    public int[] slotCodes = new int[24];
    public int[] slotIds = new int[24];
    public RawBuffer[] slotEntries = new RawBuffer[24];
}
