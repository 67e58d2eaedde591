/*
 * Drives a firmware update of a CAN box, pacing every outgoing frame by single reply bytes. cmd(0)
 * loads the file, drops its first 12288 bytes, sends the request sequence and queues upgradeTask.
 * onReceive hands each received byte to parseReceivedByte, which counts 0x1F bytes; after twenty
 * of them, each 0x79 calls sendNextBlock. sendNextBlock walks the static sendState cycle through a
 * write check, a block address and a 64-byte data frame for each block, then sends the finish
 * frame. out() ends the session, and onReceive also scans rxBuffer for 0x2E-framed replies, which
 * only moves its parse indexes.
 */
package module.canbus.up;

import android.util.Log;

import util.Utils;
import util.IReceiver;
import util.Print;
import app.ToolkitApp;
import app.ObjApp;
import module.canbus.analysis.DataAnalysis;

import java.io.FileInputStream;

// Updater that sends the firmware in frames starting with 0xE9, using XOR checksums.
public class UP_TD extends CanUpBase implements IReceiver {

    public final boolean active = true;
    public final byte[] rxBuffer = new byte[1024]; // receive buffer
    /**
     * Count of valid bytes at the front of rxBuffer; onReceive shifts consumed bytes out, so
     * unparsed data always starts at index 0.
     */
    public int rxLength = 0;
    /**
     * Index in rxBuffer where the next scan for 0x2E begins; onReceive resets it to 0 after each
     * compaction.
     */
    public int rxParseStart = 0;
    /**
     * Zero when no frame is pending; otherwise the checksum index of a frame that was cut off,
     * counted from the frame's 0x2E, which compaction moves to index 0.
     */
    public int rxFrameEnd = 0;
    public byte[] fileData;             // firmware payload after the 12KB prefix
    public int firmwareSize = 0;          // payload size after removing prefix
    public int blockIndex = 0;          // next block to send
    public int blockCount;          // total number of 64-byte blocks
    public int sendStep = 0;          // 0 while sending blocks, 1 after the finish frame, 2 after that
    /**
     * Counted only while sendState is 0 or 1 and sendStep is at most 1; once it passes 20, 0x79
     * bytes start driving sendNextBlock. sendFinish sets it back to 0.
     */
    public int receiverCount = 0;          // number of received 0x1F bytes
    /**
     * cmd sets 1 and then 0 once the file opens, a counted 0x79 sets 2, and sendFinish returns it
     * to 0.
     */
    public int upgradeStep = -1;         // -1=idle, 1=requesting upgrade mode
    public int pendingCount = 0;
    /**
     * Reset by cmd and by upgradeTask's fourth step-1 run, so that run and every fourth one after
     * it resets the box.
     */
    public int upgradeSubStep = 0;          // retry counter in upgradeTask (max 4)
    /**
     * Static, so all instances share one write-check cycle. startUpgrade sets it to 0, and
     * sendNextBlock advances it 1, 2, 3, 1 without returning to 0.
     */
    public static int sendState = 0;          // write-check cycle: 0,1,2,3
    public byte[] blockBuffer = new byte[64]; // unused
    public int payloadSize;

    /**
     * Runs with upgradeStep == 1 send the request sequence while fewer than 20 0x1F bytes have
     * arrived, and do not re-post. Any other step makes the task re-post itself at the front of
     * the UI queue.
     */
    public Runnable upgradeTask = new Runnable() {
        @Override
        public void run() {
            // Logged on every run, whichever branch is taken.
            ObjApp.getMsgView().msg(" mRequestUpgradeMode  mUpgradeStep == " + upgradeStep);
            if (upgradeStep == 1) {
                upgradeSubStep++;
                // The fourth run in step 1 resets the box instead of sending again.
                if (upgradeSubStep == 4) {
                    upgradeSubStep = 0;
                    resetState();
                    return;
                }
                // Once twenty 0x1F replies have arrived, a step-1 run sends nothing and only
                // pauses and shows the message.
                if (receiverCount < 20) {
                    sendCommand(127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127);
                    ToolkitApp.threadSleep(100);
                }
                // The 20 ms pause runs whether or not a request went out.
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                    Log.d("CAN", "sleep exception");
                }
                ObjApp.getMsgView().msg("请求进入CAN盒自身的升级模式");
                return;
            }
            HandlerCanUp.remove1STick(this);
        }
    };

    /**
     * Only a stop during step 0 posts upgradeTask. Clearing channelId makes parseReceivedByte drop
     * every later byte.
     */
    @Override
    public void out() {
        if (upgradeStep == 0) {
            HandlerCanUp.remove1STick(upgradeTask);
        }
        // Any step other than 1 also keeps upgradeTask from sending requests, since it sends only
        // in step 1.
        upgradeStep = -1;
        fileData = null;
        // Zero makes parseReceivedByte ignore every byte until cmd(0) sets it to 1 again.
        DataCanUp.sOccupiedMcu = 0;
    }

    /**
     * Called once per accepted 0x79 byte. Each block takes three calls: write check, block
     * address, then data, after which blockIndex advances. Once all blocks are out, the next call
     * sends the finish frame. The call after that sends the address of block 0, and later calls do
     * nothing.
     */
    public void sendNextBlock() {
        // sendStep becomes 2 only after the block-0 address that follows the finish frame, so this
        // return ends the whole send sequence.
        if (sendStep > 1) return;

        // The cycle advances before the finish checks, so it moves even on calls that send nothing
        // from it.
        if (sendState == 0) sendState = 1;
        else if (sendState == 1) sendState = 2;
        else if (sendState == 2) sendState = 3;
        else if (sendState == 3) sendState = 1;

        if (sendStep == 1) {
            sendBlockRequest(0);
            sendStep = 2;
            return;
        }
        // With blockCount 16, the 0x79 that arrives after block 15's data frame leaves blockIndex
        // at 16, so the finish frame is sent instead of another write check.
        if (blockIndex >= blockCount) {
            sendFinish();
            return;
        }
        // Trace: the twentieth 0x1F leaves sendState at 1 after a write check. The first 0x79
        // moves it to 2 and sends block 0's address, the next to 3 and sends block 0's data, and
        // the next back to 1 for another write check.
        if (sendState == 1) sendWriteCheck();
        if (sendState == 2) sendBlockRequest(blockIndex);
        if (sendState == 3) {
            sendDataBlock(blockIndex);
            blockIndex++;
        }
    }

    /**
     * Fed one byte at a time from onBytes before any framing, so a 0x1F or 0x79 inside a longer
     * reply still counts.
     */
    public void parseReceivedByte(byte b) {
        // cmd(0) sets this flag to 1 before the file is read, so replies to the request sequence
        // are already counted.
        if (DataCanUp.sOccupiedMcu == 0) return;

        if (b == 0x1F || b == 0x79) {
            Log.d("CAN", "data =" + (int) b + " send_ok =" + sendStep
                    + " sendcheck=" + sendState + " receiver_1f=" + receiverCount);
        }
        if (b == 0x1F) {
            if (sendStep <= 1) {
                // Counts only before sending starts or right after a write check, so 0x1F bytes
                // that arrive during the address or data steps are not counted.
                if (sendState == 0 || sendState == 1) receiverCount++;
                // The twentieth 0x1F forces the cycle to state 1 and bumps the count past 20, so
                // this block and the write check below run only once.
                if (receiverCount == 20) {
                    sendState = 1;
                    receiverCount++;
                }
                if (receiverCount == 21 && sendState == 1) sendWriteCheck();
            }
        } else if (b == 0x79) {
            // 0x79 bytes that arrive before twenty 0x1F bytes are ignored.
            if (receiverCount > 20) {
                // Moving off step 1 also stops upgradeTask from sending further requests.
                upgradeStep = 2;
                sendNextBlock();
            }
        }
    }

    public final void resetState() {
        // Called at the start of cmd(0) and on upgradeTask's fourth step-1 run.
        HandlerCanUp.mcu2CanUpCmd();
    }

    @Override
    public void cmd(int mode, int[] cmdParams, float[] floatParams, String[] strParams) {
        // Modes other than 0 do nothing.
        if (mode == 0) {
            DataCanUp.sOccupiedMcu = 1;
            resetState();
            // If strParams is empty, the step stays 1 with sOccupiedMcu set, and no task is
            // queued.
            upgradeStep = 1;
            pendingCount = 0;
            upgradeSubStep = 0;

            if (strParams != null && strParams.length > 0) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(strParams[0]);
                    // The size comes from available(), and readFully below reads the whole file.
                    firmwareSize = fis.available();
                    Log.d("CAN", "LsssGsize = " + firmwareSize);

                    byte[] raw = new byte[firmwareSize];

                    // Each counter is cleared before the request frames go out, so replies to them
                    // start a fresh count.
                    sendState = 0;
                    sendStep = 0;
                    blockIndex = 0;   // start from block 0

                    receiverCount = 0;

                    // Because the step is already 0 when upgradeTask is queued below, its runs
                    // skip the request branch unless something sets step 1 again.
                    upgradeStep = 0;
                    ObjApp.getMsgView().msg("size = " + firmwareSize);

                    // If the file is not longer than 12288 bytes, a later allocation, copy or
                    // index in this block throws into the catch below, and no command frame is
                    // sent.
                    firmwareSize -= 12288;   // subtract 12KB prefix

                    // Rounds up so a partial last block gets its own slot. A 13288-byte file
                    // leaves 1000 payload bytes: 15 full blocks plus one of 40, so blockCount is
                    // 16.
                    if (firmwareSize % 64 == 0) {
                        blockCount = firmwareSize / 64;
                    } else if (firmwareSize % 64 != 0) {
                        blockCount = (firmwareSize / 64) + 1;
                    }

                    // Reported before the file is read; a failure below reports (2, 4) afterwards.
                    HandlerCanUp.update(2, 1);

                    // readFully throws EOFException if the stream ends before raw is full, which
                    // lands in the catch.
                    new java.io.DataInputStream(fis).readFully(raw);
                    fileData = new byte[firmwareSize];
                    payloadSize = firmwareSize;

                    // The first 12288 bytes are skipped; fileData holds only the payload, so block
                    // offsets count from the end of the prefix.
                    System.arraycopy(raw, 12288, fileData, 0, firmwareSize);

                    Log.d("CAN", "senddataS =" + Print.hex(fileData, 0, 10));
                    Log.d("CAN", "senddataS =" + Print.hex(raw, 12288, 10));
                    // Logs the last five payload bytes as signed values.
                    Log.d("CAN", "size =" + firmwareSize
                            + " mBuffer1=" + fileData[firmwareSize - 5]
                            + " mBuffer2=" + fileData[firmwareSize - 4]
                            + " mBuffer3=" + fileData[firmwareSize - 3]
                            + " mBuffer4=" + fileData[firmwareSize - 2]
                            + " mBuffer5=" + fileData[firmwareSize - 1]);
                    Log.d("CAN", "senddataE =" + Print.hex(fileData, firmwareSize - 10, 10));

                    // The request sequence goes out twice, 100 ms apart, before upgradeTask is
                    // queued.
                    sendCommand(127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127);
                    ToolkitApp.threadSleep(100);
                    sendCommand(127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127);
                    ToolkitApp.threadSleep(100);
                } catch (Exception e) {
                    // On any failure the method returns before upgradeTask is queued, while
                    // sOccupiedMcu stays 1.
                    e.printStackTrace();
                    Log.d("CAN", e.getMessage());
                    ObjApp.getMsgView().msg("读取文件失败");
                    HandlerCanUp.update(2, 4);
                    return;
                } finally {
                    if (fis != null) {
                        try { fis.close(); } catch (Exception e) { e.printStackTrace(); }
                    }
                }

                Log.d("CAN", "requestUpdateLG");
                ObjApp.getMsgView().msg("requestUpdate");
                // Queued only after the file has been read and both request frames sent.
                HandlerCanUp.add1STick(upgradeTask);
            }
        }
    }

    public void sendFrame(int... bytes) {
        // Every frame built here goes out through realWrite as int values, one per byte.
        DataAnalysis.sCanbus.realWrite(bytes);
    }

    // Sends the address of the given 64-byte block
    public void sendBlockRequest(int blockIdx) {
        // Blocks sit 64 bytes apart, so block 2 is 128 past the base. The checksum XORs the four
        // address bytes only; address bytes 01 02 03 04 give 04.
        int address = 134230016 + blockIdx * 64;   // base address + block offset
        // Six values: the start byte, the four address bytes from most significant to least, and
        // the checksum.
        int[] frame = new int[6];
        frame[0] = 0xE9;                           // start byte
        frame[1] = (address >> 24) & 0xFF;
        frame[2] = (address >> 16) & 0xFF;
        frame[3] = (address >> 8)  & 0xFF;
        frame[4] = address & 0xFF;
        int checksum = 0;
        for (int i = 1; i < 5; i++) checksum ^= frame[i];
        frame[5] = checksum & 0xFF;

        Log.d("CAN", "sendBlock block =" + blockIdx + "   " + Print.hex(frame, 0, 6));
        sendFrame(frame);
    }

    // Sends the finish command
    public void sendFinish() {
        // A fixed eight-value frame; nothing in it depends on the file or the block count.
        int[] frame = new int[]{0xE9, 0x21, 0xDE, 0x08, 0x00, 0x00, 0x00, 0x08};
        // With receiverCount at zero, later 0x79 bytes are ignored until twenty more 0x1F bytes
        // arrive. Only then does sendNextBlock send the final block-0 address.
        sendStep = 1;
        DataAnalysis.sCanbus.realWrite(frame);
        Log.d("CAN", "sendOK3333 " + Print.hex(frame, 0, 8));
        // Reports completion as soon as the finish frame is written, without waiting for a reply.
        HandlerCanUp.update(2, 3);
        receiverCount = 0;
        upgradeStep = 0;
        // The session ends on the box's side, so upgradeTask is dropped here.
        HandlerCanUp.remove1STick(upgradeTask);
    }

    // Sends one block of firmware data with 0xE9 start byte and XOR checksum
    public void sendDataBlock(int blockIdx) {
        // The frame holds the start byte, the length minus one, the data, then the XOR of
        // everything after the start byte. A last block of 40 bytes gives a 43-byte frame with
        // length byte 39.
        int offset = blockIdx * 64;
        byte[] frame;
        // firmwareSize - offset is the number of payload bytes from this block onward; 64 or more
        // means a full block.
        if (firmwareSize - offset >= 64) {
            frame = new byte[67];           // 1 start + 1 length + 64 data + 1 checksum
        } else {
            frame = new byte[firmwareSize - offset + 3];
        }
        frame[0] = (byte) 0xE9;
        if (firmwareSize - offset >= 64) {
            frame[1] = 63;                  // data length - 1
        } else {
            frame[1] = (byte) (firmwareSize - offset - 1);
        }
        if (firmwareSize - offset >= 64) {
            System.arraycopy(fileData, offset, frame, 2, 64);
        } else {
            System.arraycopy(fileData, offset, frame, 2, firmwareSize - offset);
        }
        frame[frame.length - 1] = 0;        // checksum byte
        // Starts at index 1 so the start byte is left out, and stops before the checksum slot
        // itself.
        for (int i = 1; i < frame.length - 1; i++) {
            int last = frame.length - 1;
            frame[last] ^= frame[i];
        }
        frame[frame.length - 1] &= 255;

        // Only data frames pass through Base64Codec; address, finish and command frames go out as
        // plain values.
        sendFrame(Utils.bytes2Ints(frame));

        Log.d("CAN", "senddata1111 block =  " + firmwareSize + "block =" + offset);
        Log.d("CAN", "senddata1111 block = " + blockIdx + Print.hex(frame, 0, frame.length));

        HandlerCanUp.update(1, 100);
        // The divisor counts full 64-byte blocks only. With 1000 payload bytes, the last of 16
        // blocks reports 16*100/15 = 106.
        HandlerCanUp.update(0, ((blockIdx + 1) * 100) / (firmwareSize / 64));
    }

    // Sends the "write check" command
    public void sendWriteCheck() {
        // A fixed three-value frame with no checksum loop, sent once per block cycle and after the
        // twentieth 0x1F.
        int[] frame = new int[]{0xE9, 0x31, 0xCE};
        DataAnalysis.sCanbus.realWrite(frame);
        Log.d("CAN", "sendwrite222" + Print.hex(frame, 0, 3));
    }

    // Sends 0xE9 followed by the given values
    public void sendCommand(int... params) {
        // cmd and upgradeTask call this with fifteen values of 127, giving a sixteen-value frame.
        int[] frame = new int[params.length + 1];
        frame[0] = 0xE9;
        for (int i = 1; i < frame.length; i++) {
            frame[i] = params[i - 1];
        }
        sendFrame(frame);
    }

    /**
     * Also checks frames of the form 0x2E, a byte, a length n, n data bytes and a checksum. The
     * checksum is the inverted low byte of the sum of everything after 0x2E; for 2E 01 02 AA BB it
     * is 97.
     */
    @Override
    public void onReceive(byte[] bytes) {
        // A null or empty chunk changes no state and counts no bytes.
        if (bytes == null || bytes.length <= 0) return;
        for (byte b : bytes) {
            parseReceivedByte(b);
        }
        // A chunk that would overflow 1024 bytes discards everything buffered, including a partly
        // received frame.
        if (rxLength + bytes.length > 1024) {
            rxLength = 0;
            rxParseStart = 0;
            rxFrameEnd = 0;
        }
        // The copy happens after each byte has been passed to parseReceivedByte, so framing here
        // has no effect on the upgrade flow.
        System.arraycopy(bytes, 0, rxBuffer, rxLength, bytes.length);
        rxLength += bytes.length;

        // Wait until the current frame is fully buffered
        if (rxFrameEnd != 0) {
            if (rxFrameEnd >= rxLength) return;
            // The pending frame was compacted to index 0, so its sum starts at index 1 and runs up
            // to the checksum at rxFrameEnd.
            byte checksum = rxBuffer[1];
            for (int i = 2; i < rxFrameEnd; i++) {
                checksum += rxBuffer[i];
            }
            if ((byte) ~checksum == rxBuffer[rxFrameEnd]) {
                // After a good frame, scanning resumes just past its checksum byte.
                rxParseStart = rxFrameEnd + 1;
            } else {
                // After a bad checksum, scanning restarts just past the 0x2E at index 0.
                rxParseStart = 1;
            }
            rxFrameEnd = 0;
        }

        // Scan for frames starting with 0x2E
        int scanEnd = rxLength - 2;
        int pos = rxParseStart;
        while (pos < scanEnd) {
            if (rxBuffer[pos] == 0x2E) {
                rxFrameEnd = rxBuffer[pos + 2] & 0xFF;
                if (rxFrameEnd <= 512) {
                    // The checksum index is the start plus 3 plus the length; a 0x2E at index 4
                    // with length 2 puts it at 9.
                    rxFrameEnd = pos + 3 + rxFrameEnd;
                    if (rxFrameEnd >= rxLength) {
                        // Kept relative to the frame start, which the compaction below moves to
                        // index 0.
                        rxFrameEnd -= pos;
                        break;
                    }
                    byte sum = rxBuffer[pos + 1];
                    for (int i = pos + 2; i < rxFrameEnd; i++) {
                        sum += rxBuffer[i];
                    }
                    if ((byte) ~sum == rxBuffer[rxFrameEnd]) {
                        // Set to the checksum index; the increment below then moves the scan past
                        // it.
                        rxParseStart = rxFrameEnd;
                    } else {
                        // Together with the increment below, a bad checksum skips the 0x2E and the
                        // byte after it.
                        rxParseStart++;
                    }
                    rxFrameEnd = 0;
                } else {
                    rxFrameEnd = 0;
                }
            }
            rxParseStart++;
            pos = rxParseStart;
        }
        // Bytes before pos are consumed, and the rest are shifted to the front.
        if (pos != 0) {
            rxLength -= pos;
            if (rxLength > 0) {
                System.arraycopy(rxBuffer, pos, rxBuffer, 0, rxLength);
            }
            rxParseStart = 0;
        }
    }

    @Override
    public void in() {}
}
