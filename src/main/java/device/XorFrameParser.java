/*
 * Parses frames made of the header 0x88 0x55, a big-endian two-byte length, the data and an XOR
 * checksum over both length bytes and the data. firstByte and secondByte keep the length bytes
 * across feed calls until both have arrived.
 */
package device;

/**
 * 帧头 0x88 0x55、两字节长度、异或校验的协议解析
 */
public class XorFrameParser extends FrameParser {
    public Integer firstByte = null;
    public Integer secondByte = null;
    public final int[] header5 = new int[]{0x88, 0x55};

    @Override
    public int[] getHeader() {
        return header5;
    }

    @Override
    public boolean verifyChecksum(int checksum) {
        // The checksum starts from the two length bytes XORed together, then folds in each data
        // byte.
        int cs = firstByte ^ secondByte;

        for (int i = 0; i < frameLength; i++) {
            cs = cs ^ buffer[i];
        }

        return (checksum & 0xff) == (cs & 0xff);
    }

    @Override
    public void reset() {
        // Cleared so the next frame collects fresh length bytes; otherwise its length would be
        // rebuilt from the previous frame's bytes.
        firstByte = null;
        secondByte = null;
        super.reset();
    }

    @Override
    public boolean readLength(int location) {

        if (frameLength == null) {
            if (firstByte == null) {
                firstByte = location;
            } else if (secondByte == null) {
                secondByte = location;
            }
            if (firstByte != null && secondByte != null) {
                // Example: 0x01 then 0x02 gives 258. feed rejects lengths above 512.
                frameLength = ((firstByte << 8) & 0xff00) | (secondByte & 0x00ff);
            }
        }

        return frameLength != null;
    }
}
