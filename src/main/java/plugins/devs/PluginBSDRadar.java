/*
 * Parses radar packets that begin with two 0x55 bytes and carry a fixed eight-byte body, checking
 * each body against a table-driven checksum byte. The constructor builds the parser and calls
 * ready on it before use. onHandle only logs whatever data it gets as hex, and sendCommand is
 * empty.
 */
package plugins.devs;

import android.util.Log;

import util.Print;

public class PluginBSDRadar extends BaseDevice<PluginBSDRadar.Pack> {

    // Lookup table used by the packet checksum
    final static int[] CRC = new int[]{147, 152, 228, 70, 235, 186, 4, 76, 250, 64, 184,
            150, 14, 178, 183, 192, 12, 50, 155, 128, 255, 48, 127, 157, 179, 129, 88, 231, 241,
            25, 126, 182, 205, 247, 180, 203, 188, 92, 214, 9, 32, 10, 224, 55, 81, 103, 36,
            149, 225, 98, 248, 94, 56, 21, 84, 119, 99, 87, 109, 233, 137, 118, 190, 65, 93, 249,
            177, 77, 108, 83, 156, 162, 35, 196, 142, 200, 5, 66, 97, 113, 197, 0, 24, 111, 95,
            251, 123, 17, 101, 45, 140, 237, 20, 171, 136, 213, 217, 194, 54, 52, 124, 91, 60,
            246, 72, 11, 238, 2, 131, 121, 23, 230, 168, 120, 245, 211, 78, 80, 82, 145, 216,
            198, 34, 236, 59, 229, 63, 134, 6, 207, 43, 47, 61, 89, 28, 135, 239, 79, 16, 210,
            125, 218, 114, 160, 159, 222, 107, 117, 86, 189, 199, 193, 112, 29, 37, 146, 165,
            49, 226, 215, 208, 154, 175, 169, 201, 151, 8, 51, 90, 153, 195, 22, 132, 130, 138,
            243, 74, 206, 219, 41, 15, 174, 110, 227, 139, 7, 58, 116, 71, 176, 187, 181, 122,
            169, 44, 212, 3, 62, 26, 167, 39, 100, 6, 191, 86, 115, 30, 254, 73, 1, 57,
            40, 244, 38, 223, 221, 68, 13, 33, 242, 133, 185, 234, 75, 220, 106, 202, 172,
            18, 252, 46, 42, 163, 240, 102, 232, 96, 69, 161, 141, 104, 53, 253, 143, 158, 31,
            19, 209, 173, 105, 204, 164, 148, 144, 27, 67};

    public PluginBSDRadar(int receicerId, int cmdid) {
        super(receicerId, cmdid);
        pack = new Pack();
        pack.ready();
    }

    @Override
    public void onHandle(int[] data) {
        Log.e("Device", "onHandle : " + Print.hex(data, 0, data.length));
    }

    @Override
    public void sendCommand(int... data) {
    }

    class Pack extends DataPack {
        final int[] headerData = new int[]{0x55, 0x55};
        /**
         * Holds the checksum for the current packet once computed; null means not yet computed,
         * and clear resets it so the next packet gets its own value.
         */
        Integer crc = null;

        @Override
        public int[] header() {
            return headerData;
        }

        @Override
        public boolean typeBefore() {
            // A missing length defaults to eight bytes, so the body size is fixed here rather than
            // read from the stream.
            if (len == null) {
                len = 8;
            }
            return super.typeBefore();
        }

        @Override
        public boolean dataCount(int bite) {
            // Reports the count as known once len is set, which typeBefore has already ensured.
            return len != null;
        }

        @Override
        public boolean fixedDataLength() {
            return true;
        }

        @Override
        public boolean checksum(int bite) {
            if (crc == null) {
                crc = calcCrc();
            }
            // Only the low eight bits of the incoming byte are compared, so a value sign-extended
            // above 255 still matches.
            return crc == (bite & 0xff);
        }

        @Override
        public void clear() {
            super.clear();
            crc = null;
        }

        private int calcCrc() {
            int crc = 0;
            int index;
            // Each step XORs the next body byte with the running value and looks the result up in
            // the table, so every result is a table entry; with len zero the checksum stays 0.
            for (int i = 0; i < len; i++) {
                index = (data[i] ^ crc) & 0xFF;
                crc = CRC[index];
            }
            return crc;
        }
    }
}
