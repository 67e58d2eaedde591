/*
 * Holds a zero-filled 12-byte array allocated at construction.
 */
package app.obd;

public class RawBuffer {

    public byte[]data;

    public RawBuffer()
    {
        data=new byte[12];
    }

}
