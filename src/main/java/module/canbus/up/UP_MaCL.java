/*
 * Sends a firmware file to a device over the MCU serial link through a fixed sequence of request
 * and acknowledge frames. cmd loads the file, checks its leading checksum byte, sends a 64-byte
 * chunk request and starts retryTask on HandlerCanUp's tick. onReceive rebuilds reply frames from
 * raw bytes and passes each one to parseFrame. parseFrame advances upgradeStep and sends the next
 * frame, or answers each block offset the device asks for. retryTask resends whatever the current
 * step last sent. All of them share upgradeStep, requestCount, resendCount, blockOffset and
 * fileBuffer, so cmd must have loaded fileBuffer before replies or ticks copy from it.
 */
package module.canbus.up;

import android.util.Log;

import app.ToolkitApp;
import app.ObjApp;
import dev.DataDev;
import dev.ToolkitDev;
import util.IReceiver;
import util.Print;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Receives raw serial bytes through onReceive. Its outgoing frames go to DataDev.SERIAL_MCU
 * through sendCanFrame.
 */
public class UP_MaCL extends CanUpBase implements IReceiver {

    /**
     * Holds bytes across reads until whole frames can be parsed. Unparsed bytes are always moved
     * back to index 0 at the end of onReceive.
     */
    public final byte[] receiveBuffer = new byte[1024];
    public final boolean ready = true;
    /**
     * Count of valid bytes in receiveBuffer, starting at index 0.
     */
    public int receiveCount = 0;
    public int parseStart = 0;
    /**
     * Nonzero only while a frame is incomplete. It then holds the checksum index relative to the
     * frame's header.
     */
    public int frameLength = 0;

    /**
     * -1 means idle. Steps 0 to 4 are the chunk request, the 0xE4 request, the length frame, the
     * first block and later blocks, and parseFrame moves forward through them when acknowledgments
     * arrive.
     */
    public int upgradeStep = -1;
    /**
     * Index 0 holds the file's checksum byte. Indexes 1 to bufferSize - 1 hold the data, padded
     * with 0xFF to a multiple of 1024.
     */
    public byte[] fileBuffer;

    /**
     * Always one more than the padded data length, so bufferSize - 1 is the length sent to the
     * device.
     */
    public int bufferSize;
    /**
     * The last data offset the device asked for, counted from fileBuffer[1].
     */
    public int blockOffset = 0;
    public int blockSize = 128;
    /**
     * Reused for every 128-byte block frame.
     */
    public byte[] blockBuffer = new byte[128];
    /**
     * Always filled from fileBuffer indexes 2049 to 2112 before it is sent.
     */
    public byte[] chunkBuffer = new byte[64];

    /**
     * Number of 128-byte blocks in the padded data. It is used only for the first progress value.
     */
    public int blockCount = 0;

    /**
     * Ticks since the last reply. Any reply in parseFrame clears it, and retryTask resends when it
     * reaches 3.
     */
    public int requestCount = 0;
    /**
     * Resends made in the current step. Each acknowledgment clears it, and the third resend
     * attempt gives up instead.
     */
    public int resendCount = 0;

    @Override
    public void in() {
        // Key 0 later carries the percentage that parseFrame computes, so entering starts it at 0.
        HandlerCanUp.update(0, 0);
        HandlerCanUp.update(1, 0);
        HandlerCanUp.update(2, 1);
    }

    @Override
    public void out() {
        // The tick is removed before fileBuffer is dropped, because retryTask copies from
        // fileBuffer in steps 0, 3 and 4.
        HandlerCanUp.remove1STick(retryTask);
        upgradeStep = -1;
        fileBuffer = null;
        // Clears the flag that cmd sets to 1 after a file passes its checks.
        DataCanUp.sOccupiedMcu = 0;
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Only command 0 is handled, and its first string is the file path.
        if (what == 0) {
            Log.d("CAN", "C_UP_FILE_PATH");
            requestMcuUpdate();
            if (strings == null || strings.length <= 0) {
                return;
            }
            String filePath = strings[0];
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(filePath);
                // The size is taken from available() before anything is read, and it decides the
                // buffer size and which checks run.
                int totalSize = inputStream.available();
                Log.d("CAN", "size = " + totalSize);
                if (totalSize == 0) {
                    Log.d("CAN", "size == 0 or not 136*n");
                    ObjApp.getMsgView().msg("size == 0 or not 136*n");
                    HandlerCanUp.update(2, 5);
                    return;
                } else if (totalSize > 2 * 1024 * 1024) {
                    Log.d("CAN", "to large");
                    ObjApp.getMsgView().msg("to large");
                    HandlerCanUp.update(2, 6);
                    return;
                } else {
                    Log.d("CAN", "size = " + totalSize);
                    ObjApp.getMsgView().msg("size = " + totalSize);
                    // Rounds the data length (file minus its leading checksum byte) up to a
                    // multiple of 1024, then adds the checksum byte back. For example, totalSize
                    // 3000 gives 2999 rounded up to 3072, so bufferSize is 3073 and blockCount is
                    // 24.
                    if ((totalSize - 1) % 1024 == 0) {
                        // An exact multiple is kept as it is. For example, totalSize 3073 gives
                        // 3072 and bufferSize 3073, with no padding.
                        bufferSize = (((totalSize - 1) / 1024) * 1024);
                    } else {
                        bufferSize = ((((totalSize - 1) / 1024) + 1) * 1024);
                    }
                    bufferSize = bufferSize + 1;
                    fileBuffer = new byte[bufferSize];
                    // One read call fills the buffer from index 0, so the file's first byte lands
                    // in fileBuffer[0] as the stored checksum.
                    inputStream.read(fileBuffer);
                    // Padding past the file end is 0xFF. The checksum loop below stops at
                    // totalSize, so the padding is not summed.
                    for (int i = totalSize; i < bufferSize; i++) {
                        fileBuffer[i] = (byte) 0xFF;
                    }

                    // The checksum byte is excluded, so 3072 data bytes give 24 blocks.
                    blockCount = ((bufferSize - 1) / 128);

                    Log.d("CAN", "mBufferSize=" + bufferSize + " mBlockConut =" + blockCount);

                    // The first byte of the file holds the inverted sum of the remaining bytes
                    byte mChecksum = 0;
                    byte checksum = (byte) (fileBuffer[0] & 0xFF);
                    for (int i = 1; i < totalSize; i++) {
                        mChecksum = (byte) (mChecksum + fileBuffer[i]);
                    }
                    // XOR with 0xFF inverts every bit of the byte sum. For example, data bytes
                    // 0x10 and 0x20 sum to 0x30, so the stored byte must be 0xCF.
                    mChecksum = (byte) (mChecksum ^ 0xFF);

                    Log.d("CAN", "mChecksum = " + (mChecksum & 0xFF) + " checksum=" + (checksum & 0xFF));

                    // Both values are signed bytes, so the comparison is consistent for values of
                    // 0x80 and above.
                    if (mChecksum != checksum) {
                        HandlerCanUp.update(2, 7);
                        return;
                    }

                    // The 64-byte chunk is taken from bytes 2049..2112, so the buffer must hold at
                    // least 2113 bytes. A shorter file throws here, and the catch reports event
                    // (2, 4). Any file that gets past this point gives bufferSize - 1 of at least
                    // 3072.
                    System.arraycopy(fileBuffer, 2049, chunkBuffer, 0, 64);
                    // The frame goes out as E3 E3 40 followed by the 64 chunk bytes.
                    sendChunkFrame(0xE3, chunkBuffer);

                    Log.d("CAN", "mUpgradeStep = " + upgradeStep);
                    // The step is set after the first chunk goes out, so retries start counting
                    // from this request.
                    upgradeStep = 0;
                    Print.logHex("CAN", chunkBuffer, 0, chunkBuffer.length);

                    Log.d("CAN", "AAmUpgradeStep = " + upgradeStep);

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("CAN", e.getMessage());
                ObjApp.getMsgView().msg("读取文件失败");
                HandlerCanUp.update(2, 4);
                return;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            ObjApp.getMsgView().msg("requestUpdate");

            // Reached only when the file was read and its checksum matched, because every failure
            // path returns earlier.
            DataCanUp.sOccupiedMcu = 1;

            // requestMcuUpdate only logs and shows a message, so this call sends nothing to the
            // device.
            requestMcuUpdate();


            // Blocks the calling thread for 100 ms before the counters are reset and the tick is
            // registered.
            ToolkitApp.threadSleep(100);

            blockOffset = 0;
            requestCount = 0;


            // The task stays registered until a step gives up, an 0xE7 reply arrives or out runs.
            HandlerCanUp.add1STick(retryTask);
        }

    }

    // Resends the pending request after three ticks without a reply and gives up after three resends
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            Log.d("CAN", "requestCanCnt=" + requestCount + " reSendConut =" + resendCount + " mUpgradeStep=" + upgradeStep);
            // Every path returns on the first pass, so this loop never repeats.
            while (true) {
                // Each step resends what it last sent. With no replies, ticks 3 and 6 resend and
                // tick 9 gives up, because resendCount then reaches 3.
                if (upgradeStep == 0) {
                    requestCount++;
                    if (requestCount == 3) {
                        resendCount++;
                        if (resendCount < 3) {

                            System.arraycopy(fileBuffer, 2049, chunkBuffer, 0, 64);
                            sendChunkFrame(0xE3, chunkBuffer);
                        } else {
                            // When steps 0 and 1 give up, they report (2, 4) and also send the
                            // 0xE7 frame. Steps 2 to 4 send nothing when they give up.
                            HandlerCanUp.update(2, 4);
                            {
                                resendCount = 0;
                                upgradeStep = -1;

                                sendCanFrame(0xE3, 0xE7, 1, 1);
                            }
                            // Removing the task from inside its own run stops all later ticks.
                            HandlerCanUp.remove1STick(retryTask);
                        }
                        // Counting restarts after each resend or give-up, so the next resend waits
                        // three more ticks.
                        requestCount = 0;
                    }
                    return;
                }

                if (upgradeStep == 1) {
                    requestCount++;
                    if (requestCount == 3) {
                        resendCount++;
                        if (resendCount < 3) {
                            Log.d("CAN", "resend 0xe4");
                            sendCanFrame(0xE3, 0xE4, 1, 1);
                        } else {
                            HandlerCanUp.update(2, 4);
                            {
                                resendCount = 0;
                                upgradeStep = -1;
                                sendCanFrame(0xE3, 0xE7, 1, 1);
                            }
                            HandlerCanUp.remove1STick(retryTask);
                        }
                        requestCount = 0;
                    }
                    return;
                }

                if (upgradeStep == 2) {
                    requestCount++;
                    if (requestCount == 3) {
                        resendCount++;
                        if (resendCount < 3) {
                            Log.d("CAN", "resend 0xe5");
                            // The same four big-endian length bytes are sent as in parseFrame's
                            // 0xE4 branch.
                            sendCanFrame(0xE3, 0xE5, 4, ((bufferSize - 1) >> 24) & 0xFF, ((bufferSize - 1) >> 16) & 0xFF, ((bufferSize - 1) >> 8) & 0xFF, ((bufferSize - 1)) & 0xFF);
                        } else {
                            HandlerCanUp.update(2, 4);
                            {
                                resendCount = 0;
                                upgradeStep = -1;
                            }
                            HandlerCanUp.remove1STick(retryTask);
                        }
                        requestCount = 0;
                    }
                    return;
                }


                if (upgradeStep == 3) {
                    requestCount++;
                    if (requestCount == 3) {
                        resendCount++;
                        if (resendCount < 3) {
                            // Step 3 always resends the block at data offset 0.
                            System.arraycopy(fileBuffer, 1, blockBuffer, 0, 128);
                            sendBlockFrame(0xE6, 0x00, blockBuffer);
                        } else {
                            HandlerCanUp.update(2, 4);
                            {
                                resendCount = 0;
                                upgradeStep = -1;
                            }
                            HandlerCanUp.remove1STick(retryTask);
                        }
                        requestCount = 0;
                    }
                    return;
                }

                if (upgradeStep == 4) {
                    requestCount++;
                    if (requestCount == 3) {
                        resendCount++;
                        if (resendCount < 3) {
                            // Step 4 resends the block at the offset from the device's last 0xE6
                            // request.
                            System.arraycopy(fileBuffer, blockOffset + 1, blockBuffer, 0, 128);
                            sendBlockFrame(0xE6, blockOffset, blockBuffer);
                        } else {
                            HandlerCanUp.update(2, 4);
                            {
                                resendCount = 0;
                                upgradeStep = -1;
                            }
                            HandlerCanUp.remove1STick(retryTask);
                        }
                        requestCount = 0;
                    }
                    return;
                }
                return;
            }
        }
    };

    @Override
    public void onReceive(byte[] bytes) {
        // An empty read sleeps 100 ms before returning.
        if (bytes == null || bytes.length <= 0) {
            ToolkitApp.threadSleep(100);
            return;
        }
        // Bytes that would not fit discard everything buffered, including any partial frame.
        if (receiveCount + bytes.length > 1024) {
            receiveCount = 0;
            parseStart = 0;
            frameLength = 0;
        }
        // New bytes are always appended after the tail kept by the previous call.
        System.arraycopy(bytes, 0, receiveBuffer, receiveCount, bytes.length);
        receiveCount += bytes.length;

        // A frame left incomplete by the previous read now starts at the beginning of the buffer
        if (frameLength != 0) {
            if (frameLength < receiveCount) {
                // The XOR starts at index 2 because the pending frame's header now sits at index
                // 0.
                byte xor = receiveBuffer[2];
                for (int i = 3; i < frameLength; i++) {
                    xor ^= receiveBuffer[i];
                }

                // On a match, parsing resumes after the checksum. On a mismatch it resumes after
                // the 0x88 0x55 header.
                if (xor == receiveBuffer[frameLength]) {
                    // Payload offset 4 with length frameLength - 4 is exactly the payload, because
                    // frameLength is the checksum index.
                    parseFrame(receiveBuffer, 4, frameLength - 4);
                    parseStart = frameLength + 1;
                } else {
                    parseStart = 2;
                }

                frameLength = 0;
            } else {
                // The checksum byte has not arrived yet, so frameLength is kept and the next read
                // tries again.
                return;
            }
        }

        // Frames: 0x88 0x55, two length bytes, payload, then an XOR of everything after the header
        for (; parseStart < receiveCount - 3; parseStart++) {
            if (receiveBuffer[parseStart] == (byte) 0x88 && receiveBuffer[parseStart + 1] == 0x55) {
                // Big-endian payload length. Payloads over 512 are treated as a false header and
                // scanning moves on.
                frameLength = (((receiveBuffer[parseStart + 2] << 8) & 0xFF00) | (receiveBuffer[parseStart + 3] & 0xFF));
                if (frameLength > 512) {
                    frameLength = 0;
                    continue;
                }

                // frameLength becomes the absolute index of the checksum byte. For example, a
                // 5-byte payload at parseStart 0 puts the checksum at index 9, so at least 10
                // bytes must be buffered.
                frameLength += (parseStart + 4);
                if (frameLength >= receiveCount) {
                    // Stored relative to parseStart. After the compaction below moves this frame
                    // to index 0, the value is again the checksum index.
                    frameLength = frameLength - parseStart;
                    break;
                }
                // The XOR covers both length bytes and the payload, but not the 0x88 0x55 header.
                byte xor = receiveBuffer[parseStart + 2];
                for (int j = parseStart + 3; j < frameLength; j++) {
                    xor ^= receiveBuffer[j];
                }

                if (xor == receiveBuffer[frameLength]) {
                    parseFrame(receiveBuffer, parseStart + 4, frameLength - parseStart - 4);
                    // The loop increment then steps past the checksum byte. On a mismatch, the
                    // extra increment skips both header bytes.
                    parseStart = frameLength;
                } else {
                    parseStart++;
                }

                frameLength = 0;
            }
        }

        // Moves the unparsed tail to the front so the next read appends after it.
        if (parseStart != 0) {
            // For example, receiveCount 30 and parseStart 20 leave 10 bytes, which move to index
            // 0. After a break, parseStart is at the pending frame's header, so the header moves
            // to index 0.
            receiveCount -= parseStart;
            if (receiveCount != 0) {
                System.arraycopy(receiveBuffer, parseStart, receiveBuffer, 0, receiveCount);
            }
            parseStart = 0;
        }
    }


    /**
     * Only logs and shows a message. It sends no frame.
     */
    public final void requestMcuUpdate() {
        Log.d("CAN", "REQUEST MCU TO CANBUS UPDATE");
        ObjApp.getMsgView().msg("REQUEST MCU TO CANBUS UPDATE");
    }


    public void parseFrame(byte[] buffer, int offset, int len) {
        // The byte after the payload's first byte selects the reply. For 0xE3 to 0xE5, the status
        // is two bytes further on.
        byte cmd = buffer[offset + 1];
        switch (cmd) {
            // Every reply clears requestCount, so retryTask only counts ticks without a response.
            case (byte) 0xE3:
                requestCount = 0;
                // A status of 0xF1 acknowledges the request and advances the step. Any other
                // status repeats the same request.
                if ((buffer[offset + 3] & 0xFF) == 0xF1) {
                    upgradeStep = 1;
                    resendCount = 0;
                    sendCanFrame(0xE3, 0xE4, 1, 1);
                } else {
                    // Any status other than 0xF1 resends the chunk at once, without counting a
                    // resend.
                    System.arraycopy(fileBuffer, 2049, chunkBuffer, 0, 64);
                    sendChunkFrame(0xE3, chunkBuffer);
                }
                break;
            case (byte) 0xE4:
                requestCount = 0;
                if ((buffer[offset + 3] & 0xFF) == 0xF1) {
                    upgradeStep = 2;
                    resendCount = 0;
                    // Progress key 0 is reset to 0 before the block transfer starts.
                    HandlerCanUp.update(2, 1);
                    // The data length is sent as four big-endian bytes. For example, 3072 is sent
                    // as 00 00 0C 00.
                    sendCanFrame(0xE3, 0xE5, 4, ((bufferSize - 1) >> 24) & 0xFF, ((bufferSize - 1) >> 16) & 0xFF, ((bufferSize - 1) >> 8) & 0xFF, ((bufferSize - 1)) & 0xFF);
                    HandlerCanUp.update(2, 2);
                    HandlerCanUp.update(1, 100);
                    HandlerCanUp.update(0, 0);
                } else {
                    sendCanFrame(0xE3, 0xE4, 1, 1);
                }
                break;
            case (byte) 0xE5:
                requestCount = 0;
                if ((buffer[offset + 3] & 0xFF) == 0xF1) {
                    upgradeStep = 3;
                    resendCount = 0;
                    // The first block is data offset 0, which is fileBuffer indexes 1 to 128.
                    System.arraycopy(fileBuffer, 1, blockBuffer, 0, 128);
                    sendBlockFrame(0xE6, 0x00, blockBuffer);
                    HandlerCanUp.update(1, 100);
                    // blockCount is at least 24 here, so this never divides by zero. With 24
                    // blocks it reports 4.
                    HandlerCanUp.update(0, 100 / blockCount);
                } else {
                    sendCanFrame(0xE3, 0xE5, 4, ((bufferSize - 1) >> 24) & 0xFF, ((bufferSize - 1) >> 16) & 0xFF, ((bufferSize - 1) >> 8) & 0xFF, ((bufferSize - 1)) & 0xFF);
                }
                break;
            case (byte) 0xE6:
                requestCount = 0;
                upgradeStep = 4;
                resendCount = 0;
                // The offset is the device's 24-bit big-endian position in the data. The top byte
                // is masked off below, and fileBuffer is indexed +1 to skip the checksum byte.
                blockOffset = ((0xFF * buffer[offset + 3]) << 24) + ((buffer[offset + 4] & 0xFF) << 16) + ((buffer[offset + 5] & 0xFF) << 8) + (buffer[offset + 6] & 0xFF);
                blockOffset = blockOffset & (0x00FFFFFF);
                // Offsets at or past the data length send no block.
                if (blockOffset < bufferSize - 1) {
                    // For example, offset 2944 with bufferSize 3073 copies fileBuffer indexes 2945
                    // to 3072, the last data byte.
                    System.arraycopy(fileBuffer, blockOffset + 1, blockBuffer, 0, 128);
                    sendBlockFrame(0xE6, blockOffset, blockBuffer);
                    if (bufferSize - blockOffset <= 128) {
                        // Sent for the last block. bufferSize * 100 / (bufferSize - 1) is 100 for
                        // any size reached here, for example 307300 / 3072 = 100.
                        HandlerCanUp.update(0, (bufferSize * 100) / (bufferSize - 1));
                        HandlerCanUp.update(2, 3);
                    } else {
                        // For example, offset 1536 with bufferSize 3073 gives 153600 / 3073 = 49.
                        HandlerCanUp.update(0, (blockOffset * 100) / (bufferSize));
                    }
                }
                break;
            // The device ends the transfer. The command is echoed, and after 500 ms the state
            // returns to idle.
            case (byte) 0xE7:
                sendCanFrame(0xE3, 0xE7, 1, 1);
                ToolkitApp.threadSleep(500);
                // The tick is removed only after the 500 ms sleep, so a tick can still run during
                // it. It just counts for step 4.
                HandlerCanUp.remove1STick(retryTask);
                HandlerCanUp.update(0, 100);
                HandlerCanUp.update(2, 3);
                // Returns to idle, so any later tick does nothing until cmd starts a new transfer.
                upgradeStep = -1;
                resendCount = 0;
                blockOffset = 0;
                break;
        }
    }

    /**
     * Builds E3, cmd, length, four big-endian offset bytes and the data as ints, then has
     * sendCanFrame pack and write them.
     */
    public final void sendBlockFrame(int cmd, int offset, byte[] block) {
        int[] frame = new int[3 + 4 + block.length];
        // -29 is 0xE3 as a signed byte and leads every frame built here.
        frame[0] = -29;
        // Narrowing to byte turns 0xE6 into -26, matching the signed form of the leading -29.
        frame[1] = (byte) cmd;
        // The cast binds before the addition, so a 128-byte block gives -124, whose low byte is
        // 0x84 (132). That is 4 offset bytes plus 128 data bytes.
        frame[2] = (byte) block.length + 4;
        // For example, offset 2944, which is 0x0B80, gives 00 00 0B 80.
        frame[3] = ((offset >> 24) & 0xFF);
        frame[4] = ((offset >> 16) & 0xFF);
        frame[5] = ((offset >> 8) & 0xFF);
        frame[6] = ((offset) & 0xFF);
        int j = 0;
        for (int i = 7; j < block.length; i++) {
            // Data bytes are copied sign-extended, so values of 0x80 and above become negative
            // ints.
            frame[i] = block[j];
            j++;
        }
        sendCanFrame(frame);
    }

    /**
     * A 64-byte chunk gives a frame of 67 ints: E3, cmd, 64 and the chunk.
     */
    public final void sendChunkFrame(int cmd, byte[] chunk) {
        int[] frame = new int[3 + chunk.length];
        frame[0] = -29;
        frame[1] = (byte) cmd;
        // Unlike block frames, the length covers only the chunk, with no offset field.
        frame[2] = (byte) chunk.length;
        int j = 0;
        for (int i = 3; j < chunk.length; i++) {
            frame[i] = chunk[j];
            j++;
        }
        sendCanFrame(frame);
    }


    /**
     * The method is static and needs no instance state. If packFrameMcu returns null, nothing is
     * written.
     */
    public static void sendCanFrame(int... nums) {
        byte[] frame = ToolkitDev.packFrameMcu(nums);
        if (frame != null) {
            DataDev.SERIAL_MCU.write(frame);
        }
    }
}
