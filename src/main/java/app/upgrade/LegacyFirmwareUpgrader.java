/*
 * Sends a firmware file to a device in 128-byte blocks, using the same request, acknowledge and
 * send cycle as FirmwareUpgrader over a frame layout without the channel byte. startUpgrade resets
 * currentBlock, loads the file, sends a request with the block count and posts pollTask. onBytes
 * then cuts checksummed frames out of the incoming bytes, handleFrame passes 0xEB and 0xED replies
 * to handleResponse, and each reply is answered with a block through sendDataBlock. firmware,
 * blockCount and currentBlock are shared between the load and the replies, so the first block sent
 * depends on startUpgrade having reset currentBlock.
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

public class LegacyFirmwareUpgrader extends UpgradeBase implements ByteArrayListener {
    public final boolean enabled = true;
    /**
     * Holds raw bytes until whole frames can be cut out; it is emptied when the next chunk would
     * pass 1024 bytes, losing any partial frame.
     */
    public final byte[] receiveBuffer = new byte[1024];
    public int receiveCount = 0, scanPos = 0;
    /**
     * While nonzero, the offset from a pending frame's 0x2E byte, kept at index 0, to its checksum
     * byte.
     */
    public int frameEnd = 0; // 协议包结束位置
    public byte[] firmware;
    public int upgradeStep = -1;
    public int resultState = 0;
    public int fileBufferSize;
    public int blockSize = 128;
    /**
     * Two big-endian block-number bytes followed by one 128-byte block, reused for every block.
     */
    public byte[] frameBuffer = new byte[blockSize + 2];
    public byte[] ackBuffer = new byte[64];
    public byte[] reserved = new byte[10];
    public int blockCount = 0;
    public byte[] zeroBuffer = {0};

    public int fileSize = 0, checksum = 0, currentBlock = 0;

    /**
     * At step 0 it resends the request and ends; at any other step it reposts itself to the front
     * of the UI queue.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            Log.d("SOUL", "mUpgradeStep =" + upgradeStep);
            if (upgradeStep == 0) {
                sendCommand(0xEA, 0x02, (blockCount >> 8) & 0xFF, blockCount & 0xFF);
            } else {
                ScreenManager.postToUiThreadFront(this);
            }
        }
    };

    /**
     * Back to idle step -1 with no file, so hasBlock rejects every block until the next load.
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
     * Here the command is the first byte after 0x2E, read at start itself, and start is passed on
     * unchanged; a 0xEB reply first sets upgradeStep to 1.
     */
    public void handleFrame(byte[] data, int start, int length) {
        Log.d("SOUL", "SOUL :" + HexFormatter.toHexString(data, start, length));
        switch (data[start]) {
            case (byte) 0xEB:
                upgradeStep = 1;
                handleResponse(data, start, length - 1);
                break;
            case (byte) 0xED:
                handleResponse(data, start, length - 1);
                break;
        }
    }


    public final void handleResponse(byte[] data, int start, int length) {
        Log.d("SOUL", "data[start] =" + (data[start] & 0xFF) + "updateCanUpInfo :" + HexFormatter.toHexString(data, start, length));
        Log.d("SOUL", "block =" + currentBlock + "mUpgradeStep :" + upgradeStep);
        switch (data[start]) {
            case (byte) 0xED:
                // The block after the big-endian acknowledged number is sent; bytes 0x00 0x05 give
                // block 6 from firmware offset 768.
                currentBlock = (((data[start + 2] & 0xFF) << 8) & 0xFF00 | (data[start + 3] & 0xFF)) + 1;
                if (!hasBlock(currentBlock)) {
                    return;
                }
                frameBuffer[0] = (byte) (((currentBlock) >> 8) & 0xFF);
                frameBuffer[1] = (byte) ((currentBlock) & 0xFF);
                System.arraycopy(firmware, (currentBlock) * 128, frameBuffer, 2, 128);
                // With 10 blocks, an ack for block 8 sends block 9, the last, and reports code 3
                // and 100 percent.
                if (((currentBlock + 1) & 0x0ffff) == (blockCount & 0x0ffff)) {
                    ScreenManager.sendProgress(2, 3);
                    ScreenManager.sendProgress(0, 100 * blockCount / blockCount);
                } else {
                    ScreenManager.sendProgress(0, 100 * (currentBlock) / blockCount);
                }
                sendDataBlock(0xEC, 130, frameBuffer);
                return;
            case (byte) 0xEB:
                // Status 0 reports code 4 and status 2 code 3; status 1 sends the block
                // currentBlock names, which startUpgrade set to 0, under a header fixed at 0 0.
                if (data[start + 2] == 0) {
                    ScreenManager.sendProgress(2, 4);
                } else if (data[start + 2] == 1) {
                    ScreenManager.sendProgress(2, 1);
                    if (!hasBlock(currentBlock)) {
                        return;
                    }
                    frameBuffer[0] = 0;
                    frameBuffer[1] = 0;
                    System.arraycopy(firmware, (currentBlock) * 128, frameBuffer, 2, 128);
                    ScreenManager.sendProgress(0, 100 * (currentBlock) / blockCount);
                    sendDataBlock(0xEC, 130, frameBuffer);
                } else if (data[start + 2] == 2) {
                    ScreenManager.sendProgress(2, 3);
                    ScreenManager.sendProgress(0, 100 * blockCount / blockCount);
                }
                return;
        }
    }


    /**
     * Accepts only blocks below blockCount that lie wholly inside firmware; with 10 blocks, block
     * 10 is refused.
     */
    private boolean hasBlock(int block) {
        return firmware != null && block >= 0 && block < blockCount
                && (block + 1) * 128 <= firmware.length;
    }

    @Override
    public void onBytes(byte[] data) {
        if (data == null || data.length <= 0) return;
        // Appending would pass 1024 bytes, so buffered bytes and any pending frame are discarded
        // first.
        if (receiveCount + data.length > receiveBuffer.length) {
            receiveCount = 0;
            scanPos = 0;
            frameEnd = 0;
        }

        System.arraycopy(data, 0, receiveBuffer, receiveCount, data.length);
        receiveCount += data.length;

        // A pending frame starts at index 0: its checksum covers index 1 up to frameEnd, and a
        // mismatch resumes scanning at index 1.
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

        // A frame is 0x2E, one byte, a length byte, the payload and a checksum; the loop stops two
        // bytes early so the length byte exists.
        for (; scanPos < receiveCount - 2; scanPos++) {
            if (receiveBuffer[scanPos] != 0x2E) continue;
            frameEnd = receiveBuffer[scanPos + 2] & 0xFF;
            if (frameEnd > 512) {
                frameEnd = 0;
                continue;
            }
            // With 0x2E at 5 and length 4 at 7, the payload is 8 to 11 and the checksum is at 12.
            frameEnd = scanPos + 2 + frameEnd + 1;
            if (frameEnd >= receiveCount) {
                // Stored relative to the frame start, which the shift at the end of this method
                // moves to index 0.
                frameEnd = frameEnd - scanPos;
                break;
            }
            // The inverse of the byte sum from the byte after 0x2E up to the checksum, truncated
            // to a byte.
            byte packetChecksum = receiveBuffer[scanPos + 1];
            for (int i = scanPos + 2; i < frameEnd; i++) {
                packetChecksum += receiveBuffer[i];
            }
            if ((byte) ~packetChecksum == receiveBuffer[frameEnd]) {
                // Passes the frame without 0x2E and checksum, which is start 6 and length 6 in the
                // example above, then resumes past the checksum.
                handleFrame(receiveBuffer, scanPos + 1, frameEnd - scanPos - 1);
                scanPos = frameEnd;
            } else {
                scanPos++;
            }
            frameEnd = 0;
        }

        // 清理已处理的缓冲区
        if (scanPos == 0) return;
        // Moves unread bytes to index 0 so a pending frame starts there.
        receiveCount -= scanPos;
        if (receiveCount > 0) {
            System.arraycopy(receiveBuffer, scanPos, receiveBuffer, 0, receiveCount);
        }
        scanPos = 0;
    }

    /**
     * Builds E9, 2E, the given bytes and the inverted sum of all of them; for 0xEA 0x02 0x01 0x00
     * the sum 0xED gives checksum 0x12.
     */
    public void sendCommand(int... bytes) {
        int[] data = new int[bytes.length + 3];
        data[0] = 0xE9;
        data[1] = 0x2E;
        for (int i = 2; i < data.length - 1; i++) {
            data[i] = bytes[i - 2];
        }
        // checksum: inverted sum of the command bytes
        data[data.length - 1] = 0;
        for (int j : bytes) {
            data[data.length - 1] += j;
        }
        data[data.length - 1] ^= 0xff;
        ProtocolState.codec.sendFrame(data);
    }

    /**
     * 发送数据
     */
    public final void sendDataBlock(int command, int length, byte[] payload) {
        // The frame is E9, 2E, the command, 0x82 (130, the size of frameBuffer), the payload and a
        // checksum, which is 135 entries for a 130-byte payload.
        int[] data = new int[payload.length + 5];
        data[0] = (byte) 0xE9;
        data[1] = 0x2e;
        data[2] = (byte) command;
        data[3] = (byte) 0x82;
        for (int i = 0; i < payload.length; i++) {
            data[i + 4] = payload[i];
        }

        // Sums from the command byte to the last payload byte, masked to 0..255 because values
        // were stored sign-extended, then inverts the low eight bits.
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
        if (slot == 0) {
            Log.d("SOUL", "C_UP_FILE_PATH");
            // Reset before loading because the status 1 reply sends whatever block currentBlock
            // names.
            currentBlock = 0;
            sendInitCommands();
            if (stringParams != null && stringParams.length > 0) {
                InputStream in = null;
                try {
                    in = new FileInputStream(stringParams[0]);

                    // available() is the file size; an empty file gets code 5 and one over 2 MiB
                    // code 6.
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
                        // Only whole blocks are loaded: 1000 bytes give 7 blocks, and the last 104
                        // bytes are not read.
                        blockCount = fileSize / 128;
                        fileBufferSize = (fileSize / 128) * 128;
                        Log.d("SOUL", "size = " + fileSize + " mBlockConut=" + blockCount);
                        firmware = new byte[fileBufferSize];
                        in.read(firmware);
                        Log.d("CAN", "checksum =" + checksum);
                        // Requests the upgrade with the block count big-endian and no leading zero
                        // byte.
                        sendCommand(0xEA, 0x02, (blockCount >> 8) & 0xFF, blockCount & 0xFF);
                        Log.d("CAN", "mUpgradeStep = " + upgradeStep);
                        upgradeStep = 0;
                        Log.d("CAN", "AAmUpgradeStep = " + upgradeStep);
                        ScreenManager.sendProgress(1, 100);
                        ScreenManager.sendProgress(0, (100 / blockCount));
                    }
                } catch (Exception e) {
                    // Any open or read error reports code 4 before pollTask is posted; the stream
                    // is closed in finally on every path.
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
                // Reached only after a load; step 0 is set before pollTask is posted, so its first
                // run resends the request.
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
