/*
 * Uploads a firmware image whose length must be a non-zero multiple of 136 and at most 2097152
 * bytes, one 136-byte packet at a time, paced by single ASCII bytes the device sends back.
 * loadFirmware checks and reads the file, sets the busy flag and posts pollTask, which sends two
 * fixed request packets. onBytes acts only on the last byte received: 'U' moves stage from 0 to 1
 * and sends three fixed packets, each later 'S' sends the next packet and progress, and 'E' ends
 * the transfer and clears the busy flag. stage is -1 when idle and 0 while waiting for 'U'; after
 * each 'S' it is two more than the block index that 'S' asked for.
 */
package app.upgrade;

import java.io.FileInputStream;
import java.io.InputStream;

import app.core.LogFacade;
import app.util.ByteArrayListener;

/**
 * FirmwareUpgradeHandler sends a firmware image in packets of 136 bytes
 * to the CAN box's own upgrade mode.
 */
public class FirmwareUpgradeHandler extends UpgradeBase implements ByteArrayListener{
    private final boolean DEBUG = false;

    private byte[] firmware;

    private int firmwareSize;

    private final byte[] receiveBuffer = new byte[1024];

    private int receivePos = 0;

    private int stage = -1;

    private int blockIndex = 0;

    /**
     * One packet-sized buffer, reused for every block that onBytes sends.
     */
    private byte[] blockBuffer = new byte[136];

    private Runnable pollTask = new Runnable(){
        private byte [] sendEmpty = new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x02, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0xE1};
        private byte [] sendEmpty3 = new byte[]{(byte) 0xAA, (byte) 0x55, (byte) 0x02, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0xE1};

        @Override
        public void run() {
            // In stage 0, runs one to three send both request packets and the fourth calls
            // finishTransfer. Outside stage 0 the task re-posts itself at the front of the UI
            // queue.
            if (stage == 0) {
                blockIndex ++;
                if (blockIndex == 4) {
                    blockIndex = 0;
                    finishTransfer();
                } else {
                    LogFacade.getLogger().log("请求进入CAN盒自身的升级模式");
                    ScreenManager.sendBytes(sendEmpty);
                    ScreenManager.sendBytes(sendEmpty3);
                }
            } else {
                ScreenManager.postToUiThreadFront(this);
            }
        }

    };

    @Override
    public void reset() {
        // A transfer still polling gets the task posted once more; the receive buffer is kept.
        if (stage == 0) {
            ScreenManager.postToUiThreadFront(pollTask);
        }
        stage = -1;
        firmware = null;
        CanState.busy = 0;
    }

    private void finishTransfer() {
        LogFacade.getLogger().log("");
        ScreenManager.sendInitPacketA();
    }

    @Override
    public void loadFirmware(int from, int[] addrs, float[] params, String[] files) {
        if (from == 0) {
            if (files == null || files.length == 0) {
                return;
            }
            LogFacade.getLogger().log(""+files[0]);
            InputStream is = null;
            try {
                is = new FileInputStream(files[0]);
                int size = is.available();
                // Sizes are checked before reading: zero, or a length that does not split into
                // 136-byte packets, gives event (2, 5), and more than 2 MiB gives (2, 6).
                if (size == 0 || size%136 != 0) {
                    ScreenManager.sendEvent(2, 5);
                    return;
                } else if (size > 2097152) {
                    ScreenManager.sendEvent(2, 6);
                    return;
                } else {
                    firmwareSize = size;
                    firmware = new byte[size];
                    is.read(firmware);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ScreenManager.sendEvent(2, 4);
                return;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Busy flag, stage 0 and polling start only after a valid image was read.
            CanState.busy = 1;
            finishTransfer();
            blockIndex = 0;
            stage = 0;
            ScreenManager.postToUiThread(pollTask);
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onBytes(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        // There is no framing: on overflow the buffer simply starts over at index 0.
        if (receivePos + data.length > 1024) {
            receivePos = 0;
        }

        System.arraycopy(data, 0, receiveBuffer, receivePos, data.length);
        receivePos += data.length;

        // Only the newest byte decides; earlier bytes matter just for the two-byte 'RE' and 'BS'
        // checks, and every handled letter empties the buffer.
        switch (receiveBuffer[receivePos - 1]) {
            case 'U':
                // 'U' counts only while polling, and stage 1 also ends the poll task's stage-0
                // branch.
                if (stage == 0) {
                    stage = 1;
                    byte[] sendEmpty1 = new byte[] {(byte) 0x5A, (byte) 0xA5, (byte) 0x02, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0xE1};
                    byte[] sendEmpty2 = new byte[] {(byte) 0xAA, (byte) 0x55, (byte) 0x02, (byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0xE1};
                    byte[] sendEmpty3 = new byte[] {(byte) 0x19, (byte) 0x78, (byte) 0x02, (byte) 0x17};

                    ScreenManager.sendBytes(sendEmpty1);
                    ScreenManager.sendBytes(sendEmpty2);
                    ScreenManager.sendBytes(sendEmpty3);
                    ScreenManager.sendEvent(2, 1);
                }
                receivePos = 0;
                break;
            case 'E':
                // receivePos >= 2 keeps the look-back inside the buffer. 'RE' reports the same
                // event as a failed read, and a plain 'E' after 'U' reports (2, 3); the busy flag
                // is cleared either way.
                if (receivePos >= 2 && receiveBuffer[receivePos - 2] == 'R') {
                    ScreenManager.sendEvent(2, 4);
                } else if (stage >= 1) {
                    ScreenManager.sendEvent(2, 3);
                }

                receivePos = 0;
                CanState.busy = 0;
                break;
            case 'S':
                if (receivePos >= 2 && receiveBuffer[receivePos - 2] == 'B') {
                    ScreenManager.sendEvent(2, 1);
                }

                // The first 'S' after 'U' raises stage to 2 and sends block 0. With a 408-byte
                // image (3 blocks), the third 'S' sends block 2 from offset 272, since 3 * 136 =
                // 408 fits, and reports 100 percent. A fourth 'S' finds 4 * 136 > 408 and sends
                // nothing, though stage still grows.
                if (stage >= 1) {
                    stage ++;
                    int block = stage - 2;
                    if ((block + 1) * 136 <= firmwareSize) {
                        System.arraycopy(firmware, block * 136, blockBuffer, 0, 136);
                        ScreenManager.sendBytes(blockBuffer);
                        ScreenManager.sendEvent(2, 2);
                        ScreenManager.sendEvent(1, 100);
                        int percent = (block + 1) * 100 / (firmwareSize / 136);
                        ScreenManager.sendEvent(0, percent);
                    }
                }

                receivePos = 0;
                break;
            default:
                break;
        }
    }
}
