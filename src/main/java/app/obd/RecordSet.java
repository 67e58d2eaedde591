/*
 * Groups twelve Record slots, null until filled, with counters that start at zero.
 */
package app.obd;

public class RecordSet {


    public byte kind;

    public Record[] records = new Record[12];
    public int offset;
    public int index;
    public int count;
    public byte status;

    public RecordSet()
    {
        count=0;
        index=0;
        kind=0;
        offset =0;
        status=0;
    }

}
