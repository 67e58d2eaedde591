/*
 * Detects which of two serial frame formats the canbus link uses, and extracts a vehicle-type code
 * from its version frames. onReceive handles customer ids 112 and 140. For them it sends each
 * chunk to the 2E-style parser or the AA55/5AA5-style parser in turn, until one of them verifies a
 * checksum and fixes mCanbusType. Both parsers share one 1024-byte reassembly buffer and its
 * indices, carry a split frame across calls, and shift consumed bytes out at the end of each call.
 * A verified version frame is mapped to a packed code, stored in DataCanbus.sCanbusTypeInfo and
 * pushed through HandlerCanbus.update, while write wraps outgoing commands in the format
 * mCanbusType selects.
 */
package module.canbus.analysis;

import app.ObjApp;

import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.canbus.ModuleCanbusProxy;
import module.customer.DataCustomer;

import util.Print;
import util.Utils;
import util.log.LogType;

/**
 * Detection results live in static fields, so they are shared by every instance and readable from
 * other classes; the reassembly buffer and its indices belong to the instance.
 */
public class CanbusTypeNull extends AnalysisBase {
    /**
     * -1 while no format is known; onWCReceive sets 1 and on2EReceive sets 2 when a checksum
     * matches, and a null or empty chunk in onReceive sets it back to -1.
     */
    public static int mCanbusType = -1;
    /**
     * Counts non-empty chunks; while the type is -1 it wraps to 0 once it passes 10, and its value
     * decides which parser onReceive tries.
     */
    public static int mCanbusCheckCnt = 0;
    /**
     * Goes into the top byte of sCanbusTypeInfo: 2 after any valid AA55/5AA5 frame, 3 after a 2E
     * version string containing "RZ".
     */
    public static int mCanbus_company = 0;
    /**
     * Packed result of getWCCanbusInf or getRZCCanbusInf; only its low 24 bits reach
     * sCanbusTypeInfo.
     */
    public static int mCanbus_carset = 0;
    /**
     * Bytes from consecutive chunks are appended here, so one frame may span several calls.
     */
    private final byte[] DATA_MISC = new byte[1024];
    /**
     * Number of valid bytes held at the start of DATA_MISC.
     */
    private int mSize = 0;
    /**
     * Scan position; each call ends by shifting out the bytes before it and resetting it to 0.
     */
    private int mFrameStartIndex = 0;
    /**
     * Between calls, a nonzero value marks a frame whose checksum byte has not arrived yet and
     * holds that byte's index in the compacted buffer, where the frame begins at 0.
     */
    private int mChecksumIndex = 0;

    /**
     * Returns company<<8 | carset by testing substrings in a fixed order, and the first hit wins,
     * so a string holding both "VW" and "PA" gets carset 2. No match returns 0, and a null string
     * throws NullPointerException from contains. Example: "LN" gives company 0x1f and carset 7, so
     * 0x1F07.
     */
    public static int getWCCanbusInf(String canbusver) {
        int carset = 0;
        int company = 0;
        if (canbusver.contains("VW")) {
            carset = 2;
        } else if (canbusver.contains("PA")) {
            carset = 0x37;
        } else if (canbusver.contains("FT") || canbusver.contains("FTF")) {
            carset = 0x21;
            company = 0x37;
        } else if (canbusver.contains("AR")) {
            carset = 0x62;
        } else if (canbusver.contains("LN")) {
            carset = 7;
            company = 0x1f;
        } else if (canbusver.contains("UA")) {
            carset = 0x57;
        } else if (canbusver.contains("LD")) {
            carset = 0x33;
        } else if (canbusver.contains("AB")) {
            carset = 0x5b;
        } else if (canbusver.contains("AU")) {
            carset = 0x27;
        } else if (canbusver.contains("BM")) {
            carset = 0x24;
        } else if (canbusver.contains("BZ")) {
            carset = 0x25;
        } else if (canbusver.contains("OP") || canbusver.contains("GM")) {
            carset = 2;
        } else if (canbusver.contains("FD")) {
            carset = 4;
        } else if (canbusver.contains("JP")) {
            carset = 0x23;
            company = 0x34;
        } else if (canbusver.contains("TA")) {
            carset = 0x4c;
        } else if (canbusver.contains("MA")) {
            carset = 0x55;
        } else if (canbusver.contains("TY")) {
            carset = 6;
        } else if (canbusver.contains("LS")) {
            carset = 6;
        } else if (canbusver.contains("HD")) {
            carset = 5;
        } else if (canbusver.contains("NS")) {
            carset = 7;
        } else if (canbusver.contains("IF")) {
            carset = 0x3a;
        } else if (canbusver.contains("SZ")) {
            carset = 0x32;
        } else if (canbusver.contains("IZ")) {
            carset = 0x31;
        } else if (canbusver.contains("MZ")) {
            carset = 0x2d;
        } else if (canbusver.contains("MT")) {
            carset = 0x22;
        } else if (canbusver.contains("HY")) {
            carset = 8;
        } else if (canbusver.contains("PT")) {
            carset = 0x3e;
        } else if (canbusver.contains("PD")) {
            carset = 0x69;
        } else if (canbusver.contains("BJ")) {
            carset = 0x17;
        } else if (canbusver.contains("BA")) {
            carset = 30;
        } else if (canbusver.contains("FW")) {
            carset = 13;
        } else if (canbusver.contains("BY")) {
            carset = 15;
        } else if (canbusver.contains("GA")) {
            carset = 18;
        } else if (canbusver.contains("SA")) {
            carset = 40;
        } else if (canbusver.contains("DF")) {
            carset = 20;
        } else if (canbusver.contains("HM")) {
            carset = 14;
        } else if (canbusver.contains("GL")) {
            carset = 0x1a;
        } else if (canbusver.contains("RF")) {
            carset = 0x18;
        } else if (canbusver.contains("LF")) {
            carset = 0x1d;
        } else if (canbusver.contains("SA")) {
            carset = 0x19;
            company = 0x10;
        } else if (canbusver.contains("CR")) {
            carset = 0x11;
        } else if (canbusver.contains("CN")) {
            carset = 0x13;
        } else if (canbusver.contains("CC")) {
            carset = 0x1c;
        } else if (canbusver.contains("SR")) {
            carset = 0x38;
        }
        // Company fills bits 8-15 and carset bits 0-7; everything above stays zero.
        return (company << 8) & 0xFF00 | 0x000000 | (carset & 0xFF);
    }

    /**
     * Same lookup for RZ version strings, with case-sensitive tests and a third field, source, in
     * bits 16-23. Example: a string with "DF" but not "DFMC" gives source 0x3a, company 0x15,
     * carset 7, returning 0x3A1507; no match returns 0.
     */
    public static int getRZCCanbusInf(String canbusver) {
        int carset = 0;
        int company = 0;
        int source = 0;
        if (canbusver.contains("VW")) {
            carset = 2;
        } else if (canbusver.contains("AUDI")) {
            carset = 0x27;
        } else if (canbusver.contains("Benz")) {
            carset = 0x25;
        } else if (canbusver.contains("BMW")) {
            carset = 0x24;
        } else if (canbusver.contains("OP")) {
            carset = 0x70;
        } else if (canbusver.contains("GM")) {
            carset = 3;
        } else if (canbusver.contains("FD")) {
            carset = 4;
        } else if (canbusver.contains("JEEP")) {
            carset = 0x23;
            company = 0x29;
        } else if (canbusver.contains("AR")) {
            carset = 0x62;
        } else if (canbusver.contains("FIAT")) {
            carset = 33;
        } else if (canbusver.contains("PSA")) {
            carset = 0x37;
        } else if (canbusver.contains("Renault")) {
            carset = 0x1f;
        } else if (canbusver.contains("DF") && !canbusver.contains("DFMC")) {
            carset = 7;
            company = 0x15;
            source = 0x3a;
        } else if (canbusver.contains("FT")) {
            carset = 6;
        } else if (canbusver.contains("HD")) {
            carset = 5;
        } else if (canbusver.contains("MZD")) {
            carset = 0x2d;
        } else if (canbusver.contains("MB")) {
            carset = 0x22;
        } else if (canbusver.contains("LM")) {
            carset = 0x32;
        } else if (canbusver.contains("HYK")) {
            carset = 8;
        } else if (canbusver.contains("SL")) {
            carset = 0x5f;
        } else if (canbusver.contains("VOLVO")) {
            carset = 0x2c;
        } else if (canbusver.contains("LR")) {
            carset = 0x39;
        } else if (canbusver.contains("VF")) {
            carset = 0x6a;
        } else if (canbusver.contains("LADA")) {
            carset = 0x33;
        } else if (canbusver.contains("UAZ")) {
            carset = 0x57;
        } else if (canbusver.contains("TATA")) {
            carset = 0x4c;
        } else if (canbusver.contains("Mahindra")) {
            carset = 0x55;
        } else if (canbusver.contains("SU") && !canbusver.contains("BISU")) {
            carset = 0x38;
        } else if (canbusver.contains("QR")) {
            carset = 0x11;
        } else if (canbusver.contains("YQBT")) {
            carset = 13;
        } else if (canbusver.contains("HT")) {
            carset = 0x45;
        } else if (canbusver.contains("SAIC")) {
            carset = 0x10;
            company = 0x19;
            source = 0x28;
        } else if (canbusver.contains("Baoj")) {
            carset = 0x17;
            company = 0x41;
        } else if (canbusver.contains("JAC")) {
            carset = 0x18;
        } else if (canbusver.contains("GAC")) {
            carset = 0x12;
        } else if (canbusver.contains("GRW")) {
            carset = 0x1c;
        } else if (canbusver.contains("HM")) {
            carset = 0xe;
        } else if (canbusver.contains("JL")) {
            carset = 0x31;
        } else if (canbusver.contains("BISU")) {
            carset = 0x44;
        } else if (canbusver.contains("GiL")) {
            carset = 0x1a;
        } else if (canbusver.contains("ZH")) {
            carset = 27;
        } else if (canbusver.contains("LF")) {
            carset = 29;
        } else if (canbusver.contains("DN")) {
            carset = 0x26;
        } else if (canbusver.contains("ChAn")) {
            carset = 0x13;
        } else if (canbusver.contains("BAIC")) {
            carset = 30;
        } else if (canbusver.contains("ZT")) {
            carset = 0x16;
        } else if (canbusver.contains("JB")) {
            carset = 60;
        } else if (canbusver.contains("HH")) {
            carset = 0x4d;
        } else if (canbusver.contains("YM")) {
            carset = 0x42;
        } else if (canbusver.contains("DFMC")) {
            carset = 20;
        } else if (canbusver.contains("LG")) {
            carset = 0x4a;
        } else if (canbusver.contains("WC")) {
            carset = 0x3d;
        } else if (canbusver.contains("LW")) {
            carset = 70;
        } else if (canbusver.contains("GZ")) {
            carset = 0x49;
        } else if (canbusver.contains("HQ")) {
            carset = 0x59;
        } else if (canbusver.contains("SWM")) {
            carset = 0x3b;
        }
        return (source << 16) & 0xFF0000 | (company << 8) & 0xFF00 | (carset & 0xFF);
    }

    /**
     * Parses frames made of a header AA 55 or 5A A5, a length byte L, L+1 bytes starting with a
     * command byte, then a checksum. The checksum is the byte sum from the length byte through the
     * last payload byte, minus 1, truncated to a byte.
     */
    void onWCReceive(byte[] data) {
        // If the new chunk does not fit, every buffered byte, including a pending partial frame,
        // is dropped before appending.
        if (this.mSize + data.length > 1024) {
            this.mSize = 0;
            this.mFrameStartIndex = 0;
            this.mChecksumIndex = 0;
        }
        System.arraycopy(data, 0, this.DATA_MISC, this.mSize, data.length);
        this.mSize += data.length;
        // A frame left incomplete by the previous call is finished first; compaction moved it to
        // index 0, so its length byte is at 2.
        if (this.mChecksumIndex != 0) {
            // The checksum byte is still missing, so the appended bytes stay buffered and the call
            // waits for more.
            if (this.mChecksumIndex >= this.mSize) {
                return;
            }
            byte checksum = this.DATA_MISC[2];
            for (int i = 3; i < this.mChecksumIndex; i++)
                checksum = (byte) (this.DATA_MISC[i] + checksum);
            checksum = (byte) (checksum - 1 & 0xFF);
            if (checksum == this.DATA_MISC[this.mChecksumIndex]) {
                this.mCanbusType = 1;
                this.mCanbus_company = 2;
                // -16 is 0xF0 as a signed byte; only this command carries the version string, read
                // as L bytes from index 4.
                switch (this.DATA_MISC[3]) {
                    case -16:
                        String canbusVer = new String(this.DATA_MISC, 4, this.DATA_MISC[2] & 0xFF);
                        this.mCanbus_carset = getWCCanbusInf(canbusVer);
                        break;
                }
                // Company goes into bits 24-31 above the low 24 bits of carset; for "LN" the
                // stored value is 0x02001F07.
                DataCanbus.sCanbusTypeInfo = (this.mCanbus_company << 24) & 0xFF000000 | this.mCanbus_carset & 0xFFFFFF;
                HandlerCanbus.update(1051, new int[]{DataCanbus.sCanbusTypeInfo});
                // The next scan starts just past the checksum byte.
                this.mFrameStartIndex = this.mChecksumIndex + 1;
            } else {
                // On a mismatch the scan restarts at index 2, just past the two header bytes, so
                // the remaining data is searched for another header.
                this.mFrameStartIndex = 2;
            }
            this.mChecksumIndex = 0;
        }
        // Stopping three bytes short ensures the header, length and command bytes can be read; the
        // unscanned tail survives compaction, so a header split across chunks is still found.
        int end = this.mSize - 3;
        while (this.mFrameStartIndex < end) {
            if (((this.DATA_MISC[this.mFrameStartIndex] == -86) && (this.DATA_MISC[this.mFrameStartIndex + 1] == 85))
                    || ((this.DATA_MISC[this.mFrameStartIndex] == 90) && (this.DATA_MISC[this.mFrameStartIndex + 1] == -91))) {//AA55  5AA5
                if (this.mChecksumIndex <= 512) {//0x200
                    // The checksum lies L+4 bytes past the header start; a header at 10 with L = 2
                    // gives index 16, and bytes 12 to 15 are summed.
                    this.mChecksumIndex = ((this.DATA_MISC[this.mFrameStartIndex + 2] & 0xFF) + this.mFrameStartIndex + 4);
                    if (this.mChecksumIndex >= this.mSize) {
                        // Stored relative to the frame start because compaction below moves the
                        // frame to index 0, where the resume step expects it.
                        this.mChecksumIndex -= this.mFrameStartIndex;
                        break;
                    }
                    byte checksum = this.DATA_MISC[this.mFrameStartIndex + 2];
                    for (int i = this.mFrameStartIndex + 3; i < this.mChecksumIndex; i++)
                        checksum = (byte) (this.DATA_MISC[i] + checksum);
                    checksum = (byte) (checksum - 1 & 0xFF);
                    if (checksum == this.DATA_MISC[this.mChecksumIndex]) {
                        this.mCanbusType = 1;
                        this.mCanbus_company = 2;
                        switch (this.DATA_MISC[(this.mFrameStartIndex + 3)]) {
                            case -16:
                                String canbusVer = new String(this.DATA_MISC, this.mFrameStartIndex + 4, this.DATA_MISC[(this.mFrameStartIndex + 2)] & 0xFF);
                                this.mCanbus_carset = getWCCanbusInf(canbusVer);//获取车型信息
                                break;
                        }
                        DataCanbus.sCanbusTypeInfo = (this.mCanbus_company << 24) & 0xFF000000 | this.mCanbus_carset & 0xFFFFFF;
                        HandlerCanbus.update(1051, new int[]{DataCanbus.sCanbusTypeInfo});//更新车型信息到UI
                        // Set to the checksum index so the increment at the bottom of the loop
                        // lands on the byte after it.
                        this.mFrameStartIndex = this.mChecksumIndex;
                    } else {
                        // Together with the loop's own increment, a failed check moves the scan
                        // two bytes on.
                        this.mFrameStartIndex += 1;
                    }
                    // Cleared so a completed or rejected frame is not treated as pending on the
                    // next call.
                    this.mChecksumIndex = 0;
                } else {
                    this.mChecksumIndex = 0;
                }
            }
            this.mFrameStartIndex += 1;
        }
        // Moves the unconsumed bytes to the front of the buffer; mSize drops by the number
        // discarded.
        if (this.mFrameStartIndex != 0) {
            this.mSize -= this.mFrameStartIndex;
            if (this.mSize > 0) {
                System.arraycopy(this.DATA_MISC, this.mFrameStartIndex, this.DATA_MISC, 0, this.mSize);
            }
            this.mFrameStartIndex = 0;
        }
    }

    /**
     * Parses frames that start with byte 0x2E (46), followed by a command byte, a length byte L, L
     * payload bytes and a checksum at s+L+3. The checksum is the bitwise complement of the byte
     * sum from the command byte through the last payload byte. Example: 2E 69 01 87 sums to 0xF1,
     * so the checksum must be 0x0E.
     */
    void on2EReceive(byte[] data) {
        if (this.mSize + data.length > 1024) {
            this.mSize = 0;
            this.mFrameStartIndex = 0;
            this.mChecksumIndex = 0;
        }
        System.arraycopy(data, 0, this.DATA_MISC, this.mSize, data.length);
        this.mSize += data.length;
        // Resumes a frame left incomplete by the previous call; it now begins at index 0, so its
        // command byte is at 1.
        if (this.mChecksumIndex != 0) {
            if (this.mChecksumIndex >= this.mSize) {
                return;
            }
            byte checksum = this.DATA_MISC[1];
            for (int i = 2; i < this.mChecksumIndex; i++)
                checksum = (byte) (this.DATA_MISC[i] + checksum);
            // XOR with all ones inverts every bit, giving the one's complement of the sum.
            checksum = (byte) (checksum ^ 0xFFFFFFFF);
            if (checksum == this.DATA_MISC[this.mChecksumIndex]) {
                this.mCanbusType = 2;
                // While no type code is stored, every verified frame triggers write(227, 144, 1,
                // 217); mCanbusType is already 2 here, so write builds it in the 2E format.
                if (DataCanbus.sCanbusTypeInfo == 0) {
                    write(227, 144, 1, 217);
                }
                // 105 is 0x69; when the first payload byte is 0x87 (-121), the remaining L-1
                // payload bytes from index 4 are read as the version string.
                switch (this.DATA_MISC[1]) {
                    case 105:
                        if (this.DATA_MISC[3] == -121 && (this.DATA_MISC[2] & 0xFF) > 0) {
                            String canbusVer = new String(this.DATA_MISC, 4, (this.DATA_MISC[2] & 0xFF) - 1);
                            ObjApp.getMsgView().msg(LogType.CANBUS, "Canbus Ver: 2222222222 === " + canbusVer);
                            // Only strings containing "RZ" change the stored type info; any other
                            // string is only logged.
                            if (canbusVer.contains("RZ")) {
                                this.mCanbus_company = 3;
                                this.mCanbus_carset = getRZCCanbusInf(canbusVer);
                                DataCanbus.sCanbusTypeInfo = (this.mCanbus_company << 24) & 0xFF000000 | this.mCanbus_carset & 0xFFFFFF;
                                HandlerCanbus.update(1051, new int[]{DataCanbus.sCanbusTypeInfo});
                                ObjApp.getMsgView().msg(LogType.CANBUS, "DataCanbus.sCanbusTypeInfo: 2222222222 === 0x" + Integer.toHexString(DataCanbus.sCanbusTypeInfo));
                            }
                        }
                        break;
                }
                // Every verified frame, not just version frames, is passed on starting at the
                // command byte. Its length L+2 covers the command, length and payload bytes but
                // not the header or checksum.
                DataCanbus.sCanbus.onHandle(this.DATA_MISC, 1, this.mChecksumIndex - 1);
                this.mFrameStartIndex = this.mChecksumIndex + 1;
            } else {
                // On a mismatch the scan restarts at 1, just past the 0x2E byte.
                this.mFrameStartIndex = 1;
            }
            this.mChecksumIndex = 0;
        }
        // Stopping two bytes short ensures the length byte at s+2 can be read.
        int end = this.mSize - 2;
        while (this.mFrameStartIndex < end) {
            if (this.DATA_MISC[this.mFrameStartIndex] == 46) {
                this.mChecksumIndex = this.DATA_MISC[this.mFrameStartIndex + 2] & 0xFF;
                if (this.mChecksumIndex <= 512) {
                    // Turns L into the absolute checksum index s+L+3.
                    this.mChecksumIndex += this.mFrameStartIndex + 3;
                    // If the checksum byte is already buffered the frame is checked now; otherwise
                    // its position is saved and the scan stops.
                    if (this.mChecksumIndex < this.mSize) {
                        byte checksum = this.DATA_MISC[this.mFrameStartIndex + 1];
                        for (int i = this.mFrameStartIndex + 2; i < this.mChecksumIndex; i++)//校验数据
                            checksum = (byte) (this.DATA_MISC[i] + checksum);
                        checksum = (byte) (checksum ^ 0xFFFFFFFF);
                        if (checksum == this.DATA_MISC[this.mChecksumIndex]) {
                            this.mCanbusType = 2;
                            if (DataCanbus.sCanbusTypeInfo == 0) {
                                write(227, 144, 1, 217);
                            }
                            switch (this.DATA_MISC[(this.mFrameStartIndex + 1)]) {//解析出车型信息。
                                case 105:
                                    if (this.DATA_MISC[(this.mFrameStartIndex + 3)] == -121 && (this.DATA_MISC[(this.mFrameStartIndex + 2)] & 0xFF) > 0) {
                                        String canbusVer = new String(this.DATA_MISC, this.mFrameStartIndex + 4, (this.DATA_MISC[(this.mFrameStartIndex + 2)] & 0xFF) - 1);
                                        ObjApp.getMsgView().msg(LogType.CANBUS, "Canbus Ver: 11111111 === " + canbusVer);
                                        if (canbusVer.contains("RZ")) {
                                            this.mCanbus_company = 3;
                                            this.mCanbus_carset = getRZCCanbusInf(canbusVer);
                                            DataCanbus.sCanbusTypeInfo = (this.mCanbus_company << 24) & 0xFF000000 | this.mCanbus_carset & 0xFFFFFF;
                                            HandlerCanbus.update(1051, new int[]{DataCanbus.sCanbusTypeInfo});
                                            ObjApp.getMsgView().msg(LogType.CANBUS, "DataCanbus.sCanbusTypeInfo: 1111111 === 0x" + Integer.toHexString(DataCanbus.sCanbusTypeInfo));
                                        }
                                    }
                                    break;
                            }
                            // Same hand-off as in the resume path, with offsets counted from the
                            // frame start.
                            DataCanbus.sCanbus.onHandle(this.DATA_MISC, this.mFrameStartIndex + 1, this.mChecksumIndex - this.mFrameStartIndex - 1);
                            // Set to the checksum index so the loop's increment moves past it.
                            this.mFrameStartIndex = this.mChecksumIndex;
                        } else {
                            this.mFrameStartIndex += 1;
                        }
                        this.mChecksumIndex = 0;
                    } else {
                        // Stored relative to the frame start; after compaction the frame sits at
                        // 0, so this becomes the checksum position the next call waits for.
                        this.mChecksumIndex -= this.mFrameStartIndex;
                        break;
                    }
                } else {
                    this.mChecksumIndex = 0;
                }
            }
            this.mFrameStartIndex += 1;
        }
        // Drops the consumed bytes; leftover bytes, including any partial frame, move to the
        // front.
        if (this.mFrameStartIndex != 0) {
            this.mSize -= this.mFrameStartIndex;
            if (this.mSize > 0) {
                System.arraycopy(this.DATA_MISC, this.mFrameStartIndex, this.DATA_MISC, 0, this.mSize);
            }
            this.mFrameStartIndex = 0;
        }
    }

    /**
     * Forwards each chunk to the UI when requested, then routes it to a parser. After a parser has
     * set the type, every chunk goes to that parser. Otherwise the counter alternates between the
     * two parsers. Chunks are parsed only for customer ids 112 and 140.
     */
    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        if (ModuleCanbusProxy.getInstance().isNeedFrameToUi()) {
            HandlerCanbus.update(1019, Utils.bytes2Ints(data));
        }
        if (data != null && data.length > 0) {//有数据过来
            mCanbusCheckCnt++;
            if (this.mCanbusType == -1) {
                // Tracing from 0: chunks counted 1-4 try the 2E format, 5-9 the AA55 format, and
                // 10 tries neither; the eleventh chunk wraps the count to 0 and goes to the 2E
                // parser.
                if (this.mCanbusCheckCnt > 10) {
                    this.mCanbusCheckCnt = 0;
                }
            }
            if (DataCustomer.sCustomerId == 112 || DataCustomer.sCustomerId == 140) {
                if ((this.mCanbusType == -1 && this.mCanbusCheckCnt < 5) || this.mCanbusType == 2) {
                    on2EReceive(data);
                } else if ((this.mCanbusType == -1 && this.mCanbusCheckCnt < 10) || this.mCanbusType == 1) {
                    onWCReceive(data);
                }
            }
            return;
        }
        // A null or empty chunk restarts detection from scratch, but the shared buffer keeps its
        // contents.
        this.mCanbusCheckCnt = 0;
        this.mCanbusType = -1;
    }

    /**
     * Frames outgoing commands. args[0] is never sent; args[1] onward form the body and feed the
     * checksum. For customer ids other than 112 and 140 the values go out unchanged.
     */
    @Override
    public void write(int... args) {
        if (DataCustomer.sCustomerId == 112 || DataCustomer.sCustomerId == 140) {
            int i;
            // 90 and 165 are 0x5A and 0xA5, one of the headers onWCReceive accepts, and the
            // trailer is (body sum - 1) & 0xFF. Example: write(0, 3, 4) sends 233, 90, 165, 3, 4,
            // 6.
            if (this.mCanbusType == 1) {
                int length = args.length + 3;
                int[] data = new int[length];
                data[0] = 233;
                data[1] = 90;
                data[2] = 165;
                // Copies args[1] through the last argument into slots 3 to length-2, leaving the
                // last slot for the checksum.
                for (i = 3; i < data.length - 1; i++) {
                    data[i] = args[i - 2];
                }
                data[data.length - 1] = 0;
                for (i = 1; i < args.length; i++) {
                    data[data.length - 1] = data[data.length - 1] + args[i];
                }
                data[data.length - 1] = (data[data.length - 1] - 1) & 0xFF;
                realWrite(data);
                ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(data, 1, data.length - 1));
            } else if (this.mCanbusType == 2) {
                int length2 = args.length + 2;
                int[] data2 = new int[length2];
                data2[0] = 233;
                data2[1] = 46;
                for (i = 2; i < data2.length - 1; i++) {
                    data2[i] = args[i - 1];
                }
                data2[data2.length - 1] = 0;
                for (i = 1; i < args.length; i++) {
                    data2[data2.length - 1] = data2[data2.length - 1] + args[i];
                }
                data2[data2.length - 1] = data2[data2.length - 1] ^ 0xFF;
                realWrite(data2);
                ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(data2, 1, data2.length - 1));
            } else {
                int length3 = args.length + 2;
                int[] data3 = new int[length3];
                data3[0] = 233;
                data3[1] = 46;
                for (i = 2; i < data3.length - 1; i++) {
                    data3[i] = args[i - 1];
                }
                data3[data3.length - 1] = 0;
                for (i = 1; i < args.length; i++) {
                    data3[data3.length - 1] = data3[data3.length - 1] + args[i];
                }
                data3[data3.length - 1] = data3[data3.length - 1] ^ 0xFF;
                realWrite(data3);
                ObjApp.getMsgView().msg(LogType.CANBUS, "WR---->: " + Print.hex(data3, 1, data3.length - 1));
            }
        } else {
            realWrite(args);
        }
    }

}
