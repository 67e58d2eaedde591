/*
 * Runs a firmware upgrade to the MCU. cmd(0, ..., path) sends the handshake and loads the file
 * into a zero-padded image of whole 128-byte blocks. It also records the file's size, byte-sum and
 * last 10 bytes, then sends a start frame. Replies arrive through onReceive, which collects bytes
 * in a 1024-byte buffer and finds frames that start 0x88 0x55, carry a two-byte length and end
 * with an XOR checksum. Payloads starting 0xE3 go to handleFrame and then dispatchCommand, which
 * answer block requests from firmwareData, report size and checksum, check the footer echo and
 * raise HandlerCanUp events. out() drops the image, and block requests are then ignored until cmd
 * loads a file again.
 */
package module.canbus.up;

import android.util.Log;

import app.ToolkitApp;
import app.ObjApp;
import util.IReceiver;
import util.ByteSink;
import util.Print;
import dev.DataDev;
import dev.ToolkitDev;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * CAN-bus firmware upgrader.
 *
 * <p>Handles binary firmware transfer over CAN by framing bytes with CAN-specific
 * wrappers. Uses a two-step handshake and XOR checksum verification.</p>
 */
public class UP_KeSaiWei extends CanUpBase implements IReceiver {

    /** Debug flag (not read by this class). */
    public final boolean DEBUG_ENABLED = false;

    // ═══════════════════════════════════════════════════════════════
    //  Receive buffer (protocol framing)
    // ═══════════════════════════════════════════════════════════════

    private static final int CAN_BUFFER_SIZE = 1024;
    /**
     * Holds received bytes between calls. After each call, any unparsed tail, including a partial
     * frame, is moved to start at index 0.
     */
    public final byte[] buffer = new byte[CAN_BUFFER_SIZE];

    /** Current buffer fill level. */
    public int bufferLength = 0;

    /** Parser's scan cursor. */
    public int scanPos = 0;

    /** Expected end position of current frame. */
    public int frameEnd = 0;

    /** First byte of every incoming frame (0x88), followed by 0x55. */
    private static final byte HEADER_BYTE = (byte) 0x88;

    // ═══════════════════════════════════════════════════════════════
    //  Transfer state
    // ═══════════════════════════════════════════════════════════════

    private static final int BLOCK_SIZE = 128;

    /** Protocol state: -1=idle, 0=ready, 1=active. */
    public int frameState = -1;

    /** Loaded firmware data. */
    public byte[] firmwareData;

    /** Aligned and padded file length (multiple of BLOCK_SIZE). */
    public int alignedSize;

    /** Total file size in bytes (unpadded). */
    public int fileSize;

    /** Total number of 128-byte blocks. */
    public int totalBlocks;

    /** Byte-sum checksum over the firmware file. */
    public int totalChecksum;

    /** Current block index being transferred. */
    public int currentBlock;

    /** Block staging buffer: 2-byte block number + 128 data bytes. */
    public byte[] blockPayload = new byte[BLOCK_SIZE + 2];

    /** Size of one transfer block. */
    public int blockSize = 128;

    // ── Other fields ───────────────────────────────────────────────────────────

    /** Reset to 0 once a firmware file has been loaded. */
    public int stateIndex = 0;
    public byte[] initHandshake = new byte[64];
    /** Last 10 bytes of the firmware file, compared with the MCU's 0xE2 reply. */
    public byte[] fileFooterMarker = new byte[10];
    public byte[] fileSizeBytes = new byte[] { 0 };

    // ═══════════════════════════════════════════════════════════════
    //  Frame Sending Helper
    // ═══════════════════════════════════════════════════════════════

    /**
     * Build a frame from the given values and send it to the MCU.
     */
    public static void sendPacket(int... args) {
        // packFrameMcu wraps the values into one MCU frame. A null result is dropped, so nothing
        // is written and no event is raised.
        byte[] frame = ToolkitDev.packFrameMcu(args);
        if (frame != null) {
            DataDev.SERIAL_MCU.write(frame);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Initialization and Handshake
    // ═══════════════════════════════════════════════════════════════

    /**
     * Reset upgrade state before starting firmware update.
     */
    @Override
    public void out() {
        // Setting frameState back to -1 and clearing sOccupiedMcu ends the session. The receive
        // buffer, block counters and footer marker keep their values.
        this.frameState = -1;
        // With no image, hasBlock is false, so block requests are ignored until a file is loaded
        // again.
        this.firmwareData = null;
        DataCanUp.sOccupiedMcu = 0x00;
    }

    /**
     * Send handshake frames to MCU (01 56 AA and 01 56 55).
     */
    public final void sendHandshake() {
        ByteSink sink = DataDev.SERIAL_MCU;
        // The two frames are written to the MCU serial sink in this order, one after the other,
        // with no wait between them.
        sink.write(ToolkitDev.packFrameMcu(1, 86, 170));
        sink.write(ToolkitDev.packFrameMcu(1, 86, 85));
    }

    // ═══════════════════════════════════════════════════════════════
    //  Frame Handling
    // ═══════════════════════════════════════════════════════════════

    /**
     * Accept a verified frame whose payload starts with 0xE3 and pass the rest on.
     */
    public void handleFrame(byte[] buffer, int payloadOffset, int frameLength) {
        // -29 is 0xE3 as a signed byte.
        if (buffer[payloadOffset] == -29) {
            // frameState becomes 1 for any 0xE3 frame, before the command byte has been looked at.
            frameState = 1;
            // The 0xE3 byte is stripped, so the command byte lands at payloadOffset and the count
            // shrinks by one.
            dispatchCommand(buffer, payloadOffset + 1, frameLength - 1);
        }
    }

    /**
     * React to an upgrade command sent by the MCU.
     */
    public final void dispatchCommand(byte[] buffer, int payloadOffset, int frameLength) {
        final String TAG = "LG";

        // The case labels below cast to byte, so command values above 0x7F match this signed
        // value.
        byte commandID = buffer[payloadOffset];

        Log.d(TAG, "updateCanUpInfo :" + Print.hex(buffer, payloadOffset, frameLength));

        switch (commandID) {

            case 0x03:
                Log.d(TAG, "0x03 :" + Print.hex(buffer, payloadOffset, frameLength));
                break;

            case (byte) 0xe0:
                Log.d(TAG, "0xE0 :" + Print.hex(buffer, payloadOffset, frameLength));

                // The sub-code is read two bytes after the command byte. Sub-codes not listed
                // below are ignored.
                switch (buffer[payloadOffset + 2]) {
                    case 2:
                        HandlerCanUp.update(2, 3);
                        break;

                    case 1:
                        // Sub-code 1 resends the block last requested through 0xE1.
                        if (!hasBlock(currentBlock)) {
                            break;
                        }
                        blockPayload[0] = (byte) (currentBlock & 0xFF);
                        blockPayload[1] = (byte) ((currentBlock >> 8) & 0xFF);
                        // hasBlock has already proved that the 128-byte source range lies inside
                        // firmwareData. Example: block 3 copies bytes 384 to 511.
                        System.arraycopy(firmwareData, currentBlock * BLOCK_SIZE,
                                blockPayload, 2, BLOCK_SIZE);
                        // Sends the same frame layout that the 0xE1 path uses, so the MCU receives
                        // that block again.
                        sendBlock(0xEA, 0x82, blockPayload);
                        break;

                    case 3:
                        Log.d(TAG, "0xE03 :" + Print.hex(buffer, payloadOffset, frameLength));
                        Log.d(TAG, "size =" + fileSize + " checksum =" + totalChecksum);

                        // 0x08 counts the bytes that follow: 4 bytes of unpadded size, then 4
                        // bytes of byte-sum checksum, both big-endian.
                        sendPacket(0xE3, 0xE9, 0x08,
                                ((fileSize >> 24) & 0xFF),
                                ((fileSize >> 16) & 0xFF),
                                ((fileSize >> 8) & 0xFF),
                                (fileSize & 0xFF),
                                ((totalChecksum >> 24) & 0xFF),
                                ((totalChecksum >> 16) & 0xFF),
                                ((totalChecksum >> 8) & 0xFF),
                                (totalChecksum & 0xFF));
                        break;

                    // These labels are signed bytes, so -1 is 0xFF and -15 is 0xF1.
                    case -1:
                    case -2:
                    case -6:
                    case -7:
                    case -8:
                    case -9:
                    case -10:
                    case -11:
                    case -12:
                    case -13:
                    case -14:
                    case -15:
                    case 0:
                    case 16:
                        // All of these sub-codes raise the same event (2,4).
                        HandlerCanUp.update(2, 4);
                        break;
                }
                break;

            case (byte) 0xe1:
                Log.d(TAG, "0xE1 :" + Print.hex(buffer, payloadOffset, frameLength));

                // The MCU sends the block number big-endian at payload offsets 2 and 3.
                // blockPayload below stores it low byte first.
                currentBlock = ((buffer[payloadOffset + 2] & 0xFF) << 8) & 0xFF00;
                currentBlock |= buffer[payloadOffset + 3] & 0xFF;

                Log.d(TAG, "block =" + (currentBlock & 0xFFFF) +
                        " block0 =" + buffer[payloadOffset + 2] +
                        " block1=" + buffer[payloadOffset + 3]);

                // Ignores requests outside the loaded image, or requests arriving before any file
                // is loaded. Without this check, the arraycopy would throw.
                if (!hasBlock(currentBlock)) {
                    break;
                }

                blockPayload[0] = (byte) (currentBlock & 0xFF);
                blockPayload[1] = (byte) ((currentBlock >> 8) & 0xFF);
                // The copy starts at currentBlock * 128. Example: block 7 of a 1024-byte image
                // copies bytes 896 to 1023.
                System.arraycopy(firmwareData, currentBlock * BLOCK_SIZE,
                        blockPayload, 2, BLOCK_SIZE);
                // Progress in percent. Example: block 4 of 8 gives 50.
                HandlerCanUp.update(0, currentBlock * 100 / totalBlocks);
                sendBlock(0xEA, 0x82, blockPayload);
                break;

            case (byte) 0xe2:
                // Reads the 10 bytes that start two past the command byte. frameLength is not
                // consulted here.
                byte[] tempData = new byte[10];

                for (int i = 0; i < 10; i++) {
                    tempData[i] = buffer[payloadOffset + i + 2];
                }

                Log.d(TAG, "0xE2 :" + Print.hex(tempData, 0, 10));

                // The confirmation is sent only when the MCU echoes the file's last 10 bytes.
                // Event (2,1) is raised either way.
                if (Arrays.equals(tempData, fileFooterMarker)) {
                    Log.d(TAG, "Arraysequals OK");

                    // The confirmation frame is E3 EB with the single data byte 0x01.
                    sendPacket(0xE3, 0xEB, 0x01, 0x01);
                } else {
                    Log.d(TAG, "Arraysequals  ERROR");
                }

                HandlerCanUp.update(2, 1);
                break;

            // Commands 10 and 12 only raise events. Any other command byte falls through the
            // switch with no effect.
            case 10:
                HandlerCanUp.update(2, 3);
                break;

            case 12:
                HandlerCanUp.update(2, 7);
                break;
        }
    }

    /**
     * Whether the loaded firmware contains the given block.
     */
    private boolean hasBlock(int block) {
        // The product is computed as a long so it cannot wrap. Example: with a 1024-byte image,
        // block 7 passes because 8 * 128 = 1024, and block 8 fails.
        return firmwareData != null && block >= 0
                && (long) (block + 1) * BLOCK_SIZE <= firmwareData.length;
    }

    /**
     * Build and send a data block frame (block number + 128 data bytes) to the MCU.
     */
    public final void sendBlock(int e3Byte, int ebByte, byte[] dataBuffer) {
        // Three header values come before the data: E3, the command byte and the length byte.
        // Every value goes in through a byte cast, so values above 0x7F are stored in the int
        // array sign-extended.
        int[] payload = new int[dataBuffer.length + 2 + 1];
        payload[0] = (byte) 0xE3;
        payload[1] = (byte) e3Byte;
        // The length byte is taken from dataBuffer.length. For a 130-byte blockPayload it is 0x82.
        payload[2] = (byte) dataBuffer.length;
        for (int i = 0; i < dataBuffer.length; i++) {
            payload[i + 3] = dataBuffer[i];
        }

        sendPacket(payload);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Lifecycle Callbacks
    // ═══════════════════════════════════════════════════════════════

    /**
     * Handle start command from upper layer.
     */
    @Override
    public void cmd(int cmdName, int[] intParams, float[] floatParams, String[] stringParams) {
        // Only command 0, which loads a file and starts the upgrade, is handled. Other values do
        // nothing.
        switch (cmdName) {
            case 0:
                Log.d("LG", "C_UP_FILE_PATH");

                // The handshake is sent even when no file path is given.
                sendHandshake();

                if (stringParams == null || stringParams.length <= 0) {
                    return;
                }

                InputStream inputStream = null;
                try {
                    // stringParams[0] is the firmware file path, and any further entries are not
                    // read.
                    inputStream = new FileInputStream(stringParams[0]);

                    // The size comes from available(), taken before any byte is read.
                    fileSize = inputStream.available();

                    Log.d("CAN", "size = " + fileSize);

                    if (fileSize == 0) {
                        HandlerCanUp.update(2, 5);
                        return;
                    } else if (fileSize > (2 << 20)) {
                        // 2 << 20 is 2097152 bytes. Larger files raise event (2,6) before any
                        // memory is allocated.
                        HandlerCanUp.update(2, 6);
                        return;
                    } else {
                        // Rounds up to whole blocks. Example: a 1000-byte file gives alignedSize
                        // 1024 and 8 blocks.
                        if (fileSize % BLOCK_SIZE == 0) {
                            alignedSize = (fileSize / BLOCK_SIZE) * BLOCK_SIZE;
                        } else {
                            alignedSize = ((fileSize / BLOCK_SIZE) + 1) * BLOCK_SIZE;
                        }

                        firmwareData = new byte[alignedSize];
                        // The image is filled by a single read whose returned count is not
                        // checked. The loop below zeroes every byte past fileSize.
                        inputStream.read(firmwareData);

                        for (int i = fileSize; i < alignedSize; i++) {
                            firmwareData[i] = 0;
                        }

                        // Needs at least 10 bytes. A shorter file gives a negative index, and the
                        // catch below reports event (2,4).
                        for (int i = 0; i < 10; i++) {
                            fileFooterMarker[i] = firmwareData[(fileSize - 10) + i];
                        }

                        // alignedSize is a multiple of 128, so this division is exact. Example:
                        // 1024 / 128 gives 8.
                        totalBlocks = alignedSize / BLOCK_SIZE;
                        totalChecksum = 0;

                        // The sum covers only the unpadded bytes. At most 2 MiB of bytes of value
                        // 255 fits in an int.
                        for (int i = 0; i < fileSize; i++) {
                            totalChecksum += firmwareData[i] & 0xFF;
                        }

                        // The start frame is E3 E8 with the data byte 0x01. It is sent only after
                        // size, checksum and footer are ready, so the MCU's later requests can be
                        // answered.
                        sendPacket(0xE3, 0xE8, 0x01, 0x01);

                        // 0 marks a loaded image that is waiting for the MCU. The first 0xE3 reply
                        // moves the state to 1.
                        frameState = 0;
                        HandlerCanUp.update(1, 100);
                        // Integer division: 0 once there are more than 100 blocks.
                        HandlerCanUp.update(0, 100 / totalBlocks);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while opening or reading raises event (2,4), and finally still
                    // closes the stream before the return.
                    HandlerCanUp.update(2, 4);
                    return;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    }
                }
                // Reached only after a successful load. Every early return skips these resets.
                DataCanUp.sOccupiedMcu = 0;
                // The calling thread pauses 100 ms after the start frame has gone out.
                ToolkitApp.threadSleep(100L);
                stateIndex = 0;
                break;
        }
    }

    /**
     * Nothing to do on stop.
     */
    @Override
    public void in() {
    }

    // ═══════════════════════════════════════════════════════════════
    //  Byte Stream Processing
    // ═══════════════════════════════════════════════════════════════

    /**
     * Process incoming byte stream with CAN-specific framing.
     */
    @Override
    public void onReceive(byte[] data) {
        if (data == null || data.length <= 0) {
            // Empty input only pauses for 100 ms and logs. The buffer state is left unchanged.
            ToolkitApp.threadSleep(100L);
            ObjApp.getMsgView().log("MCU DATA IS NULL");
            return;
        }

        // On overflow, all buffered bytes are dropped, including any partial frame.
        if (bufferLength + data.length > CAN_BUFFER_SIZE) {
            bufferLength = 0;
            scanPos = 0;
            frameEnd = 0;
        }

        // data.length must be at most 1024, or this copy throws even after the reset above.
        System.arraycopy(data, 0, buffer, bufferLength, data.length);
        bufferLength += data.length;

        // A nonzero frameEnd means the previous call stopped inside a frame and stored that
        // frame's checksum index.
        if (frameEnd != 0) {
            // The checksum byte at index frameEnd must have arrived, so bufferLength has to be
            // strictly greater than frameEnd.
            if (frameEnd >= bufferLength) {
                return;
            }

            // A pending frame always starts at index 0, because the buffer was compacted after the
            // earlier break. Its checksum is the XOR of the two length bytes and every payload
            // byte. The checksum byte sits at frameEnd itself.
            int checksum = buffer[2];
            for (int i = 3; i < frameEnd; i++) {
                checksum ^= buffer[i];
            }

            // Int values of sign-extended bytes, XORed together, keep matching high bits, so this
            // comparison is equal to comparing the low bytes.
            if (checksum == buffer[frameEnd]) {
                // The payload starts at index 4, past the header and length bytes. Example: a
                // length of 3 gives frameEnd 7, so payload bytes 4 to 6 are passed with count 3.
                handleFrame(buffer, 4, frameEnd - 4);
                // The +1 steps past the checksum byte. On a mismatch, scanning resumes at index 2,
                // just past the 0x88 0x55 header, to look for a later header.
                scanPos = frameEnd + 1;
            } else {
                scanPos = 2;
            }

            frameEnd = 0;
        }

        // Keeps scanPos + 3 inside the received bytes, so both length bytes can be read.
        int scanLimit = bufferLength - 3;
        while (scanPos < scanLimit) {
            // A header is the signed byte 0x88 followed by 0x55. Any other byte advances the scan
            // by one.
            if (buffer[scanPos] != HEADER_BYTE
                    || buffer[scanPos + 1] != 0x55) {
                scanPos++;
                continue;
            }

            // The length is big-endian. The mask drops the sign extension of the high byte.
            frameEnd = ((buffer[scanPos + 2] << 8) & 0xFF00)
                    | (buffer[scanPos + 3] & 0xFF);

            // Rejects implausible lengths, so a stray 0x88 0x55 inside data cannot stall the
            // parser. The largest frame, 517 bytes, still fits in the 1024-byte buffer.
            if (frameEnd > 512) {
                frameEnd = 0;
                scanPos++;
                continue;
            }

            // Example: with a length of 3, frameEnd = scanPos + 7. The 4 header and length bytes
            // plus 3 payload bytes come before the checksum at scanPos + 7, so the frame is 8
            // bytes.
            frameEnd += scanPos + 4;

            if (frameEnd >= bufferLength) {
                // Stores the end relative to the frame start. The compaction below moves scanPos
                // to index 0, which makes this value absolute on the next call.
                frameEnd = frameEnd - scanPos;
                break;
            }

            // This XOR is the same as in the pending path. It runs from the high length byte
            // through the last payload byte.
            int checksum = buffer[scanPos + 2];
            for (int i = scanPos + 3; i < frameEnd; i++) {
                checksum ^= buffer[i];
            }

            if (checksum == buffer[frameEnd]) {
                // Example: a frame at scanPos 10 with a length of 3 gives frameEnd 17, payload
                // offset 14 and a count of 3.
                handleFrame(buffer, scanPos + 4, frameEnd - scanPos - 4);
                scanPos = frameEnd;
            } else {
                scanPos++;
            }

            frameEnd = 0;
            // Together with the assignments above, a good frame resumes just past its checksum,
            // and a bad one resumes two bytes later, past its 0x88 0x55.
            scanPos++;
        }

        // Shifts the unscanned tail to the front, so the next frame or partial frame starts at
        // index 0.
        if (scanPos != 0) {
            bufferLength -= scanPos;
            if (bufferLength != 0) {
                // Only the bytes from scanPos onward survive, and they move to the front of the
                // buffer.
                System.arraycopy(buffer, scanPos, buffer, 0, bufferLength);
            }
            scanPos = 0;
        }
    }
}
