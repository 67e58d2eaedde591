/*
 * Decodes serial frames that start with two 0x55 bytes, have a fixed length of 8 and carry a
 * one-byte table-driven checksum, and logs each accepted payload as hex. The constructor installs
 * a ChecksumCodec as the protocol and then calls loadHeader on it. The codec sets frameLength to 8
 * the first time needsHeaderCheck runs, which is what lets readLength succeed. It computes the
 * checksum over the buffer at most once per frame and caches it until reset.
 */
package device;

import android.util.Log;

import app.util.HexFormatter;

public class ChecksumDevice extends SerialPlugin<ChecksumDevice.ChecksumCodec> {

    /**
     * Lookup table with 256 entries, one per byte index, each within 0..255; computeChecksum
     * replaces the running value with the entry chosen by the running value XOR the next byte.
     */
    public static final int[] crcTable = new int[]{
            147,
            152,
            228,
            70,
            235,
            186,
            4,
            76,
            250,
            64,
            184,
            150,
            14,
            178,
            183,
            192,
            12,
            50,
            155,
            128,
            255,
            48,
            127,
            157,
            179,
            129,
            88,
            231,
            241,
            25,
            126,
            182,
            205,
            247,
            180,
            203,
            188,
            92,
            214,
            9,
            32,
            10,
            224,
            55,
            81,
            103,
            36,
            149,
            225,
            98,
            248,
            94,
            56,
            21,
            84,
            119,
            99,
            87,
            109,
            233,
            137,
            118,
            190,
            65,
            93,
            249,
            177,
            77,
            108,
            83,
            156,
            162,
            35,
            196,
            142,
            200,
            5,
            66,
            97,
            113,
            197,
            0,
            24,
            111,
            95,
            251,
            123,
            17,
            101,
            45,
            140,
            237,
            20,
            171,
            136,
            213,
            217,
            194,
            54,
            52,
            124,
            91,
            60,
            246,
            72,
            11,
            238,
            2,
            131,
            121,
            23,
            230,
            168,
            120,
            245,
            211,
            78,
            80,
            82,
            145,
            216,
            198,
            34,
            236,
            59,
            229,
            63,
            134,
            6,
            207,
            43,
            47,
            61,
            89,
            28,
            135,
            239,
            79,
            16,
            210,
            125,
            218,
            114,
            160,
            159,
            222,
            107,
            117,
            86,
            189,
            199,
            193,
            112,
            29,
            37,
            146,
            165,
            49,
            226,
            215,
            208,
            154,
            175,
            169,
            201,
            151,
            8,
            51,
            90,
            153,
            195,
            22,
            132,
            130,
            138,
            243,
            74,
            206,
            219,
            41,
            15,
            174,
            110,
            227,
            139,
            7,
            58,
            116,
            71,
            176,
            187,
            181,
            122,
            169,
            44,
            212,
            3,
            62,
            26,
            167,
            39,
            100,
            6,
            191,
            86,
            115,
            30,
            254,
            73,
            1,
            57,
            40,
            244,
            38,
            223,
            221,
            68,
            13,
            33,
            242,
            133,
            185,
            234,
            75,
            220,
            106,
            202,
            172,
            18,
            252,
            46,
            42,
            163,
            240,
            102,
            232,
            96,
            69,
            161,
            141,
            104,
            53,
            253,
            143,
            158,
            31,
            19,
            209,
            173,
            105,
            204,
            164,
            148,
            144,
            27,
            67
    };


    public class ChecksumCodec extends FrameParser {
        public final int[] header9 = new int[]{0x55, 0x55};

        public ChecksumCodec() {

        }

        @Override
        public boolean verifyChecksum(int checksum) {
            // Computes only on the first call after reset, so repeated checks of the same frame
            // reuse the stored value.
            if (cachedChecksum == null) {
                cachedChecksum = computeChecksum();
            }

            // Only the low byte of the received value counts, e.g. 0x1A5 is compared as 0xA5; the
            // computed value is a table entry or 0, so it needs no mask.
            return cachedChecksum == (checksum & 0xFF);
        }

        @Override
        public boolean readLength(int length) {
            // The length argument is ignored: in this class frameLength is only assigned in
            // needsHeaderCheck, so this returns true once that call has fixed it at 8.
            return  frameLength != null;
        }


        @Override
        public int[] getHeader() {
            return header9;
        }

        /**
         * Null means no checksum has been computed for the current frame.
         */
        public Integer cachedChecksum = null;

        @Override
        public boolean needsHeaderCheck() {
            // The frame length is fixed
            if (frameLength == null) {
                // Set before delegating, so the length is already in place when
                // super.needsHeaderCheck runs.
                frameLength = 8;
            }
            return super.needsHeaderCheck();
        }

        @Override
        public boolean hasTrailer() {
            return true;
        }

        @Override
        public void reset() {
            super.reset();
            // Clearing the cache after the base reset makes the next frame compute its own
            // checksum instead of reusing this one.
            cachedChecksum = null;
        }

        public final int computeChecksum() {
            int checksum = 0;

            // Runs over buffer[0] to buffer[7]; frameLength must already be set by
            // needsHeaderCheck, since a null value here would fail on unboxing.
            for (int i = 0; i < frameLength; ++i) {
                int data = buffer[i];
                // The mask keeps the index within 0..255 even if a buffered value has higher bits,
                // e.g. running value 0x00 and data 0x1A3 select index 0xA3.
                checksum = crcTable[(checksum ^ data) & 0xFF];
            }

            return checksum;
        }
    }


    public ChecksumDevice(int can, int baudRate) {
        super(can, baudRate);
        protocol = new ChecksumCodec();
        // loadHeader is called through the protocol field, so the codec must be assigned first.
        protocol.loadHeader();
    }


    @Override
    public void handleFrame(int[] payload) {
        // Accepted payloads are only logged, at error level, as a hex string.
        Log.e("Device","onHandle : " + HexFormatter.toHexString(payload, 0, payload.length));
    }
}
