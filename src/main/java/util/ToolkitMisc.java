/*
 * Small stateless helpers. They cover big-endian byte packing into ints, null-tolerant string
 * equality, minimum-length checks on arrays, and whole-file reads sized by
 * FileInputStream.available. The file helpers print and swallow exceptions, and signal failure
 * through -1 or null.
 */
package util;

import java.io.FileInputStream;

public class ToolkitMisc {
    /**
     * Big-endian, first byte most significant. The masks remove byte sign extension:
     * (0x01,0x02,0x03,0x04) gives 0x01020304.
     */
    public static int makeInt(byte firstByte, byte secondByte, byte thirdByte, byte fourthByte) {
        // The top byte's sign bit is kept, so (0x80,0,0,0) gives a negative int.
        return ((firstByte << 24) & (-16777216)) | ((secondByte << 16) & 16711680) | ((thirdByte << 8) & 65280) | (fourthByte & 255);
    }

    /**
     * The three-byte form gives 0..16777215. For example, (0x01,0x02,0x03) gives 0x010203.
     */
    public static int makeInt(byte firstByte, byte secondByte, byte thirdByte) {
        return ((firstByte << 16) & 16711680) | ((secondByte << 8) & 65280) | (thirdByte & 255);
    }

    /**
     * Result is 0..65535 and is never negative.
     */
    public static int makeInt(byte firstByte, byte secondByte) {
        return ((firstByte << 8) & 65280) | (secondByte & 255);
    }

    /**
     * Two nulls count as equal.
     */
    public static boolean strEqual(String str1, String str2) {
        if (str1 == null) {
            if (str2 != null) {
                return false;
            }
        } else if (!str1.equals(str2)) {
            return false;
        }
        return true;
    }

    /**
     * Size comes from available(). Returns -1 if the file cannot be opened or read.
     */
    public static int getFileSize(String filePath) {
        int size = -1;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            size = fis.available();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Returns false for null or for an array that is too short. A minLength of 0 accepts any
     * non-null array.
     */
    public static boolean strsOk(String[] arr, int minLength) {
        return arr != null && arr.length >= minLength;
    }

    public static boolean intsOk(int[] arr, int minLength) {
        return arr != null && arr.length >= minLength;
    }

    /**
     * Returns null if the file cannot be opened.
     */
    public static byte[] readFile(String filePath) {
        byte[] bytes = null;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // The buffer is sized once from available(), so an empty file gives a zero-length
            // array rather than null.
            bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
