/*
 * Pushes a firmware file to a device over the serial codec in 128-byte blocks, with each block
 * sent in answer to a device reply. startUpgrade queues two setup frames, loads the whole file
 * into memory, sends a request carrying the block count and posts pollTask. From then on, onBytes
 * cuts checksummed frames out of the incoming bytes, handleFrame picks replies by their command
 * byte, and handleResponse answers each one with the next block through sendDataBlock. Calls to
 * ScreenManager.sendProgress with 2 carry status codes, and calls with 0 carry percentages.
 * firmware and blockCount are shared between the load and every reply, so replies produce data
 * only after a file has loaded.
 */
package app.upgrade;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import app.core.SystemController;
import app.core.SystemServices;
import app.util.ByteArrayListener;
import app.util.ByteSink;
import app.util.HexFormatter;
import protocol.AppState;
import protocol.SerialDeviceSetup;
import app.canbus2.ProtocolState;

public class FirmwareUpgrader extends UpgradeBase implements ByteArrayListener {
    public final boolean enabled = true;
    /**
     * Holds raw bytes until whole frames can be cut out; onBytes empties it when the next chunk
     * would pass 1024 bytes, so a partial frame is then lost.
     */
    public final byte[] receiveBuffer = new byte[1024];
    public int receiveCount = 0, scanPos = 0;
    /**
     * While nonzero, holds the offset from a pending frame's 0x2E byte, which is kept at index 0,
     * to that frame's checksum byte.
     */
    public int frameEnd = 0; // Protocol frame boundary
    public byte[] firmware;
    public int upgradeStep = -1;
    public int resultState = 0;
    public int fileBufferSize;
    public int blockSize = 128;
    /**
     * Two big-endian block-number bytes followed by one 128-byte block, reused for every block
     * sent.
     */
    public byte[] frameBuffer = new byte[blockSize + 2];
    public byte[] ackBuffer = new byte[64];
    public byte[] reserved = new byte[10];
    public int blockCount = 0;
    public byte[] zeroBuffer = {0};

    public int fileSize = 0, checksum = 0, currentBlock = 0;

    /**
     * When upgradeStep is 0 it resends the request with the block count and ends; at any other
     * step it reposts itself to the front of the UI queue, so it runs again until the step is 0.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            Log.d("SOUL", "mUpgradeStep =" + upgradeStep);
            if (upgradeStep == 0) {
                sendCommand(0x00, 0xEA, 0x02, (blockCount >> 8) & 0xFF, blockCount & 0xFF);
            } else {
                ScreenManager.postToUiThreadFront(this);
            }
        }
    };

    /**
     * Returns to the idle step -1 and drops the loaded file, so hasBlock rejects every block until
     * startUpgrade loads a file again.
     */
    @Override
    public void reset() {
        upgradeStep = -1;
        firmware = null;
        UpgradeState.channelId = 0;
    }

    public final void sendInitCommands() {
        ByteSink s = AppState.timerQueue;
        s.enqueue(SerialDeviceSetup.buildXorFrame(0x01, 0x56, 0xAA));
        s.enqueue(SerialDeviceSetup.buildXorFrame(0x01, 0x56, 0x55));
    }

    /**
     * start points just past the 0x2E byte, and the command is the byte after it; a 0xEB reply
     * first moves upgradeStep to 1, and both cases pass start + 1 so handleResponse finds the
     * command at its own start.
     */
    public void handleFrame(byte[] data, int start, int length) {
        Log.d("SOUL", "SOUL :" + HexFormatter.toHexString(data, start, length));
        switch (data[start + 1]) {
            case (byte) 0xEB:
                upgradeStep = 1;
                handleResponse(data, start + 1, length - 1);
                break;
            case (byte) 0xED:
                handleResponse(data, start + 1, length - 1);
                break;
        }
    }

    /**
     * Answers 0xED acknowledgements with the next block and 0xEB replies by their status byte at
     * start + 2; other commands are ignored.
     */
    public final void handleResponse(byte[] data, int start, int length) {
        byte cmd = data[start];

        switch (cmd) {
            case (byte) 0xED:
                // The acknowledged block number is big-endian at start + 2 and start + 3, and the
                // block after it is sent; bytes 0x00 0x05 give block 6, copied from firmware
                // offset 768.
                currentBlock = (((data[start + 2] & 0xFF) << 8) & 0xFF00 | (data[start + 3] & 0xFF)) + 1;
                if (!hasBlock(currentBlock)) {
                    return;
                }
                frameBuffer[0] = (byte) (((currentBlock) >> 8) & 0xFF);
                frameBuffer[1] = (byte) ((currentBlock) & 0xFF);
                System.arraycopy(firmware, (currentBlock) * 128, frameBuffer, 2, 128);
                // The block is the last when its successor equals blockCount, compared on 16 bits
                // like the header; with 10 blocks, an ack for block 8 sends block 9 and reports
                // code 3 and 100 percent.
                if (((currentBlock + 1) & 0x0ffff) == (blockCount & 0x0ffff)) {
                    // 升级完成
                    ScreenManager.sendProgress(2, 3);
                    ScreenManager.sendProgress(0, 100 * blockCount / blockCount);
                } else {
                    ScreenManager.sendProgress(0, 100 * (currentBlock) / blockCount);
                }
                sendDataBlock(0xEC, 130, frameBuffer);
                return;
            case (byte) 0xEB:
                // Status 0 reports code 4, status 1 starts from block 0 and status 2 reports code
                // 3; other values send nothing.
                if (data[start + 2] == 0) {
                    ScreenManager.sendProgress(2, 4); // 升级失败
                } else if (data[start + 2] == 1) {
                    //升级大块文件开始
                    ScreenManager.sendProgress(2, 1);
                    currentBlock = 0;
                    if (!hasBlock(currentBlock)) {
                        return;
                    }
                    // The header always says block 0, and currentBlock is reset to 0 above so
                    // the data comes from the start of the file.
                    frameBuffer[0] = 0;
                    frameBuffer[1] = 0;
                    System.arraycopy(firmware, (currentBlock) * 128, frameBuffer, 2, 128);
                    ScreenManager.sendProgress(0, 100 * (currentBlock) / blockCount);
                    sendDataBlock(0xEC, 130, frameBuffer);
                } else if (data[start + 2] == 2) {
                    ScreenManager.sendProgress(2, 3); // 升级成功
                    ScreenManager.sendProgress(0, 100 * blockCount / blockCount);
                }

                return;
        }
    }


    /**
     * Guards every copy from firmware: the block must be below blockCount and lie wholly inside
     * the array; with 10 blocks in a 1280-byte buffer, block 10 returns false.
     */
    private boolean hasBlock(int block) {
        return firmware != null && block >= 0 && block < blockCount
                && (block + 1) * 128 <= firmware.length;
    }

    @Override
    public void onBytes(byte[] data) {
        if (data == null || data.length <= 0) return;
        // Appending would pass 1024 bytes, so all buffered bytes and any pending frame are
        // discarded before the chunk is stored.
        if (receiveCount + data.length > receiveBuffer.length) {
            receiveCount = 0;
            scanPos = 0;
            frameEnd = 0;
        }

        System.arraycopy(data, 0, receiveBuffer, receiveCount, data.length);
        receiveCount += data.length;

        // A pending frame starts at index 0, so its checksum covers index 1 up to frameEnd and the
        // checksum byte is at frameEnd; on a mismatch scanning resumes at index 1, past that 0x2E.
        if (frameEnd != 0) {
            if (frameEnd >= receiveCount) return;
            byte checksum = receiveBuffer[1];
            for (int i = 2; i < frameEnd; i++) {
                checksum += receiveBuffer[i];
            }
            if ((byte) ~checksum == receiveBuffer[frameEnd]) {
                handleFrame(receiveBuffer, 1, frameEnd - 1);
                scanPos = frameEnd + 1;
            } else {
                scanPos = 1;
            }
            frameEnd = 0;
        }

        // A frame is 0x2E, two bytes, a length byte, that many payload bytes and a checksum; the
        // loop stops three bytes early so the length byte exists.
        for (; scanPos < receiveCount - 3; scanPos++) {
            if (receiveBuffer[scanPos] != 0x2E) continue;
            frameEnd = receiveBuffer[scanPos + 3] & 0xFF;
            if (frameEnd > 512) {
                frameEnd = 0;
                continue;
            }
            // Index of the checksum byte: with 0x2E at 5 and length 4, the payload is 9 to 12 and
            // the checksum is at 13.
            frameEnd = scanPos + 3 + frameEnd + 1;
            if (frameEnd >= receiveCount) {
                // Keeps the offset relative to the frame start so it stays valid after the shift
                // at the end of this method moves that start to index 0.
                frameEnd = frameEnd - scanPos;
                break;
            }
            // The checksum is the bitwise inverse of the byte sum from the byte after 0x2E up to
            // the checksum, truncated to a byte.
            byte packetChecksum = receiveBuffer[scanPos + 1];
            for (int i = scanPos + 2; i < frameEnd; i++) {
                packetChecksum += receiveBuffer[i];
            }
            if ((byte) ~packetChecksum == receiveBuffer[frameEnd]) {
                // Passes the frame without 0x2E and the checksum, which is start 6 and length 7 in
                // the example above; scanPos moves to the checksum, and the loop increment steps
                // past it.
                handleFrame(receiveBuffer, scanPos + 1, frameEnd - scanPos - 1);
                scanPos = frameEnd;
            } else {
                scanPos++;
            }
            frameEnd = 0;
        }

        // 清理已处理的缓冲区
        if (scanPos == 0) return;
        // Shifts unread bytes down to index 0, so a pending frame starts there as the check near
        // the top expects.
        receiveCount -= scanPos;
        if (receiveCount > 0) {
            System.arraycopy(receiveBuffer, scanPos, receiveBuffer, 0, receiveCount);
        }
        scanPos = 0;
    }

    /**
     * Builds E9, 2E, the given bytes and a checksum that skips the first given byte; for 0x00 0xEA
     * 0x02 0x01 0x00, sent for 256 blocks, the sum 0xED xored with 0xFF gives 0x12.
     */
    public void sendCommand(int... bytes) {
        int[] data = new int[bytes.length + 3];
        data[0] = 0xE9;
        data[1] = 0x2E;
        for (int i = 2; i < data.length - 1; i++) {
            data[i] = bytes[i - 2];
        }
        // checksum: inverted sum of the command bytes after the first one
        data[data.length - 1] = 0;
        for (int i = 1; i < bytes.length; i++) {
            data[data.length - 1] += bytes[i];
        }
        data[data.length - 1] ^= 0xff;
        ProtocolState.codec.sendFrame(data);
    }

    /**
     * 发送数据
     */
    public final void sendDataBlock(int command, int length, byte[] payload) {
        // The frame is E9, 2E, channel 0, the command, 0x82 (130, the size of frameBuffer), the
        // payload and a checksum, so a 130-byte payload gives 136 entries.
        int[] data = new int[payload.length + 6];
        data[0] = (byte) 0xE9;
        data[1] = 0x2e;// can node
        data[2] = 0x00;// can 长帧通道号
        data[3] = (byte) command;// 指令
        data[4] = (byte) 0x82;
        for (int i = 0; i < payload.length; i++) {
            data[i + 5] = payload[i];
        }

        // The sum runs from the channel byte to the last payload byte, masked to 0..255 because
        // the header and payload values were stored sign-extended; the xor then inverts its low
        // eight bits.
        for (int i = 2; i < (data.length - 1); i++) {
            data[data.length - 1] = data[data.length - 1] + (data[i] & 0xFF);
        }
        data[data.length - 1] = data[data.length - 1] ^ 0xFF;
        ProtocolState.codec.sendFrame(data);
    }

    @Override
    public void onStop() {
    }


    @Override
    public void startUpgrade(int slot, int[] intParams, float[] floatParams, String[] stringParams) {
        // Only slot 0 starts an upgrade, and the setup frames are queued before the file is
        // opened.
        if (slot == 0) {
            Log.d("SOUL", "C_UP_FILE_PATH");
            sendInitCommands();
            if (stringParams != null && stringParams.length > 0) {
                InputStream in = null;
                try {
                    in = new FileInputStream(stringParams[0]);

                    // available() is taken as the file size; empty files are refused with code 5
                    // and files over 2 MiB with code 6.
                    fileSize = in.available();// 文件的字节大小
                    Log.d("SOUL", "size = " + fileSize);
                    if (fileSize == 0) {
                        Log.d("SOUL", "size == 0 or not 136*n");
                        SystemServices.getSettingsStore().showMessage("size == 0 or not 136*n");
                        ScreenManager.sendProgress(2, 5);
                        return;
                    } else if (fileSize > 2 * 1024 * 1024) {
                        Log.d("SOUL", "to large");
                        SystemServices.getSettingsStore().showMessage("to large");
                        ScreenManager.sendProgress(2, 6);
                        return;
                    } else {
                        SystemServices.getSettingsStore().showMessage("size = " + fileSize);
                        // Only whole 128-byte blocks are loaded: a 1000-byte file gives 7 blocks
                        // and an 896-byte buffer, and its last 104 bytes are not read.
                        blockCount = fileSize / 128;
                        fileBufferSize = (fileSize / 128) * 128;
                        Log.d("SOUL", "size = " + fileSize + " mBlockConut=" + blockCount);
                        firmware = new byte[fileBufferSize];
                        in.read(firmware);
                        // Requests the upgrade with a leading zero byte followed by the block
                        // count big-endian.
                        sendCommand(0x00, 0xEA, 0x02, (blockCount >> 8) & 0xFF, blockCount & 0xFF);
                        upgradeStep = 0;
                        ScreenManager.sendProgress(1, 100);
                        ScreenManager.sendProgress(0, (100 / blockCount));
                    }
                } catch (Exception e) {
                    // Any open or read error reports code 4 and returns before pollTask is posted;
                    // the finally block closes the stream on every path.
                    e.printStackTrace();
                    Log.d("CAN", e.getMessage());
                    SystemServices.getSettingsStore().showMessage("读取文件失败");
                    ScreenManager.sendProgress(2, 4);
                    return;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached only after a file has loaded; the step is set to 0 before pollTask is
                // posted, so its first run resends the request.
                SystemServices.getSettingsStore().showMessage("requestUpdate");
                UpgradeState.channelId = 0;
                upgradeStep = 0;
                ScreenManager.postToUiThread(pollTask);
                SystemController.sleepQuietly(100);
                resultState = 0;
            }
        }
    }

}
