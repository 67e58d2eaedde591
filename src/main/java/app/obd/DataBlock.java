/*
 * Holds public protocol fields; the sections, records and pages arrays are created with null
 * elements, and the constructor zeroes the counters and flags.
 */
package app.obd;

public class DataBlock {

    public byte kind;
    public Section[] sections = new Section[2];
    public Record[] records = new Record[12];

    public DeviceState[]pages;
    public int index;
    public int count;
    public byte status;
    public byte flag;


    public DataBlock()
    {
        count=0;
        index=0;
        kind=0;
        status=0;
        pages=new DeviceState[2];
        flag=0;

    }


}
