/*
 * Holds a zero-filled 126-byte payload; length and flag start at zero.
 */
package app.obd;

public class Record {
    public byte[]payload;
    public int length;
    public byte flag;

    public Record()
    {
        flag=0;
        length=0;
        payload=new byte[126];
    }

}
