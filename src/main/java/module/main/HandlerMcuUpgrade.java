/*
 * Upgrades the MCU firmware over DataDev.SERIAL_MCU using two protocols that share the same static
 * state. mcuUpgradeCmd checks an image's size and customer-code checksum, then moves through three
 * steps: it requests upgrade mode on each HandlerMain 1S tick, sends the customer code, and
 * finally sends 128-byte blocks from 0x9480 every 150 ms, moving on only when McuUpgradeReceiver
 * sees the matching ACK. mcuStm32UpgradeCmd and upgradeStm32 check a byte sum, send a start
 * request and then answer each 256-byte block request the MCU makes through RECEIVER and
 * upgradeInfo until a status frame ends the upgrade. sBuffer stays non-null while an upgrade runs,
 * and the entry points test it to refuse a second upgrade. The finish and failure paths clear
 * sBuffer, quit sMcuUpgradeThread, reset DataCanUp.sOccupiedMcu and resume the normal MCU serial
 * thread; results go out through HandlerMain.update(48, ...) with a TIP_ value first.
 */
package module.main;

import android.graphics.Paint;

import app.ObjApp;
import app.ToolkitApp;

import dev.DataDev;
import dev.ReceiverStm8Style;
import dev.ToolkitDev;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import module.canbus.up.DataCanUp;
import module.sound.HandlerSound;

import store.HandlerStore;

import util.HandlerHelper;
import util.HandlerNotRemove;
import util.HandlerRemove;
import util.IReceiver;
import util.SerialThread;
import util.ToolkitMisc;

/**主页--MCU升级处理*/
public class HandlerMcuUpgrade {
    /**
     * Each TIP_ value is the first element of the int array sent with HandlerMain.update(48, ...).
     * PROGRESS also carries the done count and the total count.
     */
    public static final int TIP_MCU_UP_READ_FILE_ERROR = 0;
    public static final int TIP_MCU_UP_FILE_SIZE_ERROR = 1;
    public static final int TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR = 2;
    public static final int TIP_MCU_UP_CANBUS_NOT_SUPPORT = 3;
    public static final int TIP_MCU_UP_START = 4;
    public static final int TIP_MCU_UP_PROGRESS = 5;
    public static final int TIP_MCU_UP_FINISH = 6;
    public static final int TIP_UPGRADE_UNKOWN_ERROR = 7;

    /**
     * Steps of the 128-byte block protocol. McuUpgradeReceiver reads sStep to decide which reply
     * it is waiting for.
     */
    private static final int STEP_MCU_UPGRADE_ACK = 0;
    private static final int STEP_CUSTOMER_CODE_ACK = 1;
    private static final int STEP_MCU_UPGRADE = 2;

    private static int sStep = STEP_MCU_UPGRADE_ACK;
    /**
     * Retry countdown for the two handshake steps. The receiver sets it to -100 when the awaited
     * ACK arrives.
     */
    private static int sTick;
    /**
     * Start-request countdown for the 256-byte block protocol. It is 11 at start and becomes 0 as
     * soon as any 0xEA frame arrives, which stops the retry runnable.
     */
    private static int sTryReqTick;
    /**
     * The image being sent. It is non-null only while an upgrade is under way.
     */
    private static byte[] sBuffer;
    private static FileWriter sFileWriter;
    /**
     * Address of the next 128-byte block to send. Only the receiver advances it, on a matching
     * ACK.
     */
    private static int sAddr;
    /**
     * Set to 1 by the receiver when the MCU reports busy, which makes MCU_UPGRADE skip one send.
     */
    private static int sMcuBusy;
    private static SerialThread sMcuUpgradeThread;
    /**
     * One entry per 256-byte block. An entry becomes 1 the first time that block is sent, so
     * sBlockIndex counts distinct blocks.
     */
    private static int sBlockFlag[];
    /**
     * Is 1 while the incomplete-program banner is shown, so the banner is pushed only once.
     */
    private static int sNeedReupgradeTip;

    /**
     * Returns silently if an upgrade is running or the path is null. If the file can't be opened
     * or read, the caller gets a READ_FILE_ERROR tip.
     */
    public static synchronized void mcuUpgradeCmd(String mcuPath){
        if (sBuffer != null || mcuPath == null) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(mcuPath);
            // available() is taken as the file size, and one read fills the buffer.
            int size = in.available();
            if (size < 163747 || size > 1048576) {
                HandlerMain.update(48, new int[] { TIP_MCU_UP_FILE_SIZE_ERROR});
                return;
            } else {
                byte buffer[] = new byte[size];
                in.read(buffer);

                startUpdate(buffer);
            }
        } catch (Exception e) {
            HandlerMain.update(48, new int[] { TIP_MCU_UP_READ_FILE_ERROR});
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole file, then keeps only the inclusive range startAddr..endAddr; the size check
     * applies to that slice. For example, 0x1000..0x3FFFF gives 0x3F000 bytes, which passes. A
     * range outside the file throws from arraycopy and ends as READ_FILE_ERROR, while a missing
     * file returns with no tip.
     */
    public static synchronized void mcuUpgradeCmd(String mcuPath, int startAddr,int endAddr){
        if (sBuffer != null || mcuPath == null) {
            return;
        }
        File f = new File(mcuPath);
        if (f.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(mcuPath);
                int size = in.available();
                byte writeBuffer[] = new byte[size];
                in.read(writeBuffer);
                byte buffer[] = new byte[endAddr-startAddr+1];
                System.arraycopy(writeBuffer, startAddr, buffer, 0, buffer.length);
                if (buffer.length < 163747 || buffer.length > 1048576) {
                    HandlerMain.update(48, new int[] { TIP_MCU_UP_FILE_SIZE_ERROR});
                    return;
                } else {
                    startUpdate(buffer);
                }
            } catch (Exception e) {
                HandlerMain.update(48, new int[] {TIP_MCU_UP_READ_FILE_ERROR});
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sums the seven big-endian words at 0x9410..0x941D, negates the sum and masks it to 16 bits,
     * then compares it with the word at 0x941E. For example, words summing to 0x0003 must be
     * followed by 0xFFFD. The byte masks keep sign extension out of each word.
     */
    private static void startUpdate(byte[] buffer){
        int cc = 0;
        for (int i = 0x9410; i < 0x941E; i += 2) {
            cc += ((buffer[i] << 8) & 0xFF00) | (buffer[i + 1] & 0x00FF);
        }
        cc = -cc & 0xffff;

        int fileCc = ((buffer[0x941E] << 8) & 0xFF00) | (buffer[0x941F] & 0x00FF);
        if (cc != fileCc) {
            HandlerMain.update(48, new int[] { TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR});
            return;
        }

        HandlerMain.update(48, new int[] { TIP_MCU_UP_START});
        // Sets stored value 144 to 1 before the upgrade starts, writing it only when it isn't 1
        // already.
        if (HandlerStore.armLoad(144, 0) != 1) {
            HandlerStore.armStore(144, 1);
        }

        // sBuffer is assigned only after the checksum passes, so a rejected image leaves the class
        // free for the next call.
        sBuffer = buffer;

        try {
            sFileWriter = new FileWriter("/mnt/sdcard/com.valdetra.ms_mcu_upgrade.txt");
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The normal MCU reader is paused and a dedicated SerialThread with McuUpgradeReceiver is
        // attached, so replies on SERIAL_MCU reach the upgrade logic. The occupied flag stays set
        // until the upgrade ends.
        DataDev.SERIAL_THREAD_MCU.pause(true);
        DataCanUp.sOccupiedMcu = 1;
        DataCanUp.sOccupiedMcuMute = 1;
        HandlerSound.muteHandle(8, DataCanUp.sOccupiedMcu == 1);
        sMcuUpgradeThread = new SerialThread();
        sMcuUpgradeThread.set(DataDev.SERIAL_MCU, new McuUpgradeReceiver());

        sStep = STEP_MCU_UPGRADE_ACK;
        // MCU_UPGRADE_ACK decrements sTick before testing it, so 9 gives 8 requests, one per tick.
        // An ACK sets sTick to -100, which ends the retries on the next tick. Without an ACK, the
        // customer code step still starts once the count runs out; a missing ACK there ends the
        // upgrade.
        sTick = 3 * 3;
        HandlerMain.add1STick(MCU_UPGRADE_ACK);
    }

    /**
     * Gathers incoming bytes in DATA and scans them for 8-byte frames. A frame is 0xDD, then 0x55
     * or 0x44, three address bytes, two status bytes that must both be 1, and a checksum byte
     * equal to the negated sum of the first seven bytes.
     */
    private static class McuUpgradeReceiver implements IReceiver {
        private final byte DATA[] = new byte[1024];
        private int mSize = 0;

        @Override
        public void onReceive(byte[] out) {
            // Sleeps 100 ms after an empty read so the reader thread does not spin.
            if (out == null || out.length == 0) {
                ToolkitApp.threadSleep(100);
                return;
            }
            // If the new chunk doesn't fit after the unconsumed bytes, those earlier bytes are
            // discarded and the chunk is stored from index 0.
            if (out.length + mSize > 1024) {
                mSize = 0;
            }
            System.arraycopy(out, 0, DATA, mSize, out.length);
            mSize += out.length;

            int h = 0;
            // The bound mSize - 7 keeps i + 7 inside the filled part. A frame that has only partly
            // arrived stays in DATA for the next call.
            for (int i = 0, length = mSize - 7; i < length; i++) {
                if (DATA[i] == (byte) 0xDD
                        && (DATA[i + 1] == (byte) 0x55 || DATA[i + 1] == (byte) 0x44)) {
                    byte cc = 0;
                    for (int j = 0; j < 7; j++) {
                        cc += DATA[i + j];
                    }
                    cc = (byte) (-cc);
                    // On a bad checksum, the bytes before the old i + 2 are marked consumed, and
                    // the scan resumes at the old i + 3.
                    if (cc != DATA[i + 7]) {
                        i += 2;
                        h = i;
                        continue;
                    }

                    int addr = ((DATA[i + 2] << 16) & 0x00FF0000)
                            | ((DATA[i + 3] << 8) & 0x0000FF00) | (DATA[i + 4] & 0x000000FF);

                    // In the two handshake steps, only a 0x55 reply counts: at address 0 for
                    // upgrade mode, and at 0x100 for the customer code. Setting sTick to -100 ends
                    // the retries on the next tick.
                    if (sStep == STEP_MCU_UPGRADE_ACK) {
                        if (DATA[i + 1] == (byte) 0x55 && DATA[i + 5] == 1 && DATA[i + 6] == 1
                                && addr == 0) {
                            sTick = -100;
                        }
                    } else if (sStep == STEP_CUSTOMER_CODE_ACK) {
                        if (DATA[i + 1] == (byte) 0x55 && DATA[i + 5] == 1 && DATA[i + 6] == 1
                                && addr == 0x100) {
                            sTick = -100;
                        }
                    } else {
                        // In the block step, 0x44 at address 0 means busy, and a 0x55 reply
                        // echoing sAddr acknowledges the block. For example, an ACK of 0x9500
                        // reports (0x9500-0x9400)/0x80 = 2, and for a 0x29480-byte image the total
                        // is 0x20000/0x80 = 1024.
                        if (addr == 0) {
                            if (DATA[i + 1] == (byte) 0x44 && DATA[i + 5] == 1 && DATA[i + 6] == 1) {
                                sMcuBusy = 1;
                            }
                        } else {
                            if (DATA[i + 1] == (byte) 0x55 && DATA[i + 5] == 1 && DATA[i + 6] == 1
                                    && addr == sAddr) {
                            	HandlerMain.update(48, new int[] {
                                    TIP_MCU_UP_PROGRESS,
                                    (addr - 0x9400) / 0x80,
                                    (sBuffer.length - 0x9480 /* Start Address */) / 0x80 }, null, null);
                                sAddr += 0x80;
                            }
                        }
                    }
                    // h marks the end of the last frame handled.
                    h = i + 8;
                }
            }

            // Consumed bytes are removed by shifting the remainder to the front of DATA. When
            // nothing matched, h is 0 and DATA is kept as it is.
            if (h != 0) {
                mSize -= h;
                if (mSize > 0) {
                    System.arraycopy(DATA, h, DATA, 0, mSize);
                }
            }
        }
    };

    private static void upgradeLog(String log) {
        return;
    }

    /**
     * On each tick while the count lasts, sends the three frames that request upgrade mode. When
     * the count runs out, moves to the customer-code step with a fresh count of 9.
     */
    private static final Runnable MCU_UPGRADE_ACK = new Runnable() {
        @Override
        public void run() {
            if (--sTick > 0) {
            upgradeLog("请求进入 升级模式");
                DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(0x01, 0x55, 0xEE));
                DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(0x01, 0x55, 0x99));
                DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(0x01, 0x55, 0x44));
            } else {
                HandlerMain.remove1STick(this);

                sStep = STEP_CUSTOMER_CODE_ACK;
                sTick = 3 * 3;
                HandlerMain.add1STick(CUSTOMER_CODE_ACK);
            }
        }
    };

    /**
     * Builds a block frame for address 0x000100 with length 0x80. It carries the 16 bytes from
     * 0x9410, which include the checksum word at 0x941E, with the other 112 data bytes left at
     * zero. The last byte is the negated sum of the first 134 bytes.
     */
    private static final Runnable CUSTOMER_CODE_ACK = new Runnable() {
        @Override
        public void run() {
            if (--sTick > 0) {
            upgradeLog("验证客户码");
                byte out[] = new byte[6 + 128 + 1];
                out[0] = (byte) 0xDD;
                out[1] = (byte) 0x55;
                out[2] = (byte) 0x00;
                out[3] = (byte) (0x0100 >> 8);
                out[4] = (byte) (0x0100 & 0xFF);
                out[5] = (byte) (0x80 & 0xFF);
                for (int i = 0, length = 16; i < length; i++) {
                    out[6 + i] = sBuffer[0x9410 + i];
                }
                byte cc = 0;
                for (int i = 0, length = 6 + 128; i < length; i++) {
                    cc += out[i];
                }
                out[6 + 128] = (byte) (-cc);

                DataDev.SERIAL_MCU.write(out);
            } else {
                HandlerMain.remove1STick(this);
                // The count ran out with no ACK (an ACK leaves sTick below 0): no block would be
                // acknowledged either, so the upgrade ends as the unanswered start request does.
                if (sTick == 0) {
                    sMcuUpgradeThread.quit();
                    sMcuUpgradeThread = null;
                    DataCanUp.sOccupiedMcu = 0;
                    try {
                        if (sFileWriter != null) {
                            sFileWriter.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sFileWriter = null;
                    sBuffer = null;
                    DataDev.SERIAL_THREAD_MCU.pause(false);
                    HandlerMain.update(48, new int[] { TIP_UPGRADE_UNKOWN_ERROR });
                    return;
                }

                // After an ACK, block sending starts at 0x9480 with the busy flag cleared.
                // MCU_UPGRADE then reposts itself on HandlerRemove instead of using the tick.
                sStep = STEP_MCU_UPGRADE;
                sAddr = 0x9480;
                sMcuBusy = 0;
                HandlerHelper.postDelayed(HandlerRemove.getInstance(), MCU_UPGRADE, 0);
            }
        }
    };

    /**
     * Every 150 ms while sAddr is inside the image, sends the block at sAddr. The same block is
     * resent each round until the receiver acknowledges it and advances sAddr. A short last block
     * is padded with zeros from the new array, and a busy report costs one round.
     */
    private static final Runnable MCU_UPGRADE = new Runnable() {
        @Override
        public void run() {
            byte out[] = null;
            int addr = sAddr;
            if (addr < sBuffer.length) {
                if (sMcuBusy == 0) {
                    out = new byte[6 + 128 + 1];
                    out[0] = (byte) 0xDD;
                    out[1] = (byte) 0x55;
                    out[2] = (byte) (addr >> 16);
                    out[3] = (byte) (addr >> 8);
                    out[4] = (byte) (addr);
                    out[5] = (byte) 128;
                    System.arraycopy(sBuffer, addr, out, 6, Math.min(128, sBuffer.length - addr));
                    byte cc = 0;
                    for (int i = 0, size = 6 + 128; i < size; i++) {
                        cc += out[i];
                    }
                    out[6 + 128] = (byte) (-cc);

                    DataDev.SERIAL_MCU.write(out);
                    upgradeLog(String.format("发送数据，地址为  0x%04X", addr));
                } else {
                    sMcuBusy = 0;
                    upgradeLog("MCU忙,延迟发送数据");
                }

                HandlerRemove.getInstance().postDelayed(this, 150);
            } else {
                // Once sAddr passes the end, reports the finish, stops reposting, quits the
                // upgrade reader and writes the flag-clearing frame before releasing the port.
                HandlerMain.update(48, new int[] { TIP_MCU_UP_FINISH});
                HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), this);
                sMcuUpgradeThread.quit();
                sMcuUpgradeThread = null;
                clearMcuUpgradeFlag();
                DataCanUp.sOccupiedMcu = 0;
                ToolkitApp.threadSleep(100);

                upgradeLog("升级完成");
                try {
                    FileWriter fWriter = sFileWriter;
                    sFileWriter = null;
                    if (fWriter != null) {
                        fWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sBuffer = null;
                DataDev.SERIAL_THREAD_MCU.pause(false);
            }
        }
    };

    /**
     * Writes one block frame to address 0x0200 with data byte 0 set to 1 and the rest zero, using
     * the same checksum rule as the blocks. No reply is waited for.
     */
    private static void clearMcuUpgradeFlag() {
        upgradeLog("clearMcuUpgradeFlag");
        byte[] out = new byte[6 + 128 + 1];
        out[0] = (byte) 0xDD;
        out[1] = (byte) 0x55;
        out[2] = (byte) 0x00;
        out[3] = (byte) (0x0200 >> 8);
        out[4] = (byte) (0x0200 & 0xFF);
        out[5] = (byte) (0x80 & 0xFF);
        out[6] = (byte) 0x01;

        byte cc = 0;
        for (int i = 0, length = 6 + 128; i < length; i++) {
            cc += out[i];
        }
        out[6 + 128] = (byte) (-cc);

        DataDev.SERIAL_MCU.write(out);
    }

    /**
     * Number of distinct 256-byte blocks sent so far; it is the progress numerator.
     */
    private static int sBlockIndex = 0;

    /**
     * An end of 0 means the last byte of the file, and the slice is inclusive. A missing file or a
     * running upgrade returns with no tip.
     */
    public static synchronized void mcuStm32UpgradeCmd(String stm32Path, int start, int end) {
        if (sBuffer != null || stm32Path == null) {
            return;
        }
        File f = new File(stm32Path);
        if (!f.exists()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(stm32Path);
            int writeSize = in.available();
            byte writeBuffer[] = new byte[writeSize];
            in.read(writeBuffer);

            if (0 == end) {
                end = writeSize - 1;
            }

            byte[] buffer = new byte[end - start + 1];
            System.arraycopy(writeBuffer, start, buffer, 0, buffer.length);

            if (buffer.length > 1048576) {
                HandlerMain.update(48, new int[] {
                        TIP_MCU_UP_FILE_SIZE_ERROR });
                return;
            }

            // the byte sum of the whole image must be 0xFF
            byte sum = 0;
            for (int i = 0; i < buffer.length; i++) {
                sum += buffer[i];
            }
            if (sum != (byte) 0xFF) {
                HandlerMain.update(48, new int[] {
                        TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR });
                return;
            }
            sBuffer = buffer;
            // Block count is ceil((length - 1) / 256), because the final byte counts in the sum
            // but is never sent as data. For example, 1025 bytes give (1024+255)>>8 = 4 blocks,
            // and 1026 bytes give 5.
            sBlockFlag = new int[(buffer.length - 1 + 256 - 1) >> 8];
            sBlockIndex = 0;
            // The first request goes out at once, plus one resend per second while the count is
            // above 1. That makes 11 requests; with no 0xEA reply, the upgrade gives up about 11 s
            // after start.
            sTryReqTick = 11;

            DataDev.SERIAL_THREAD_MCU.pause(true);
            DataCanUp.sOccupiedMcu = 1;
            DataCanUp.sOccupiedMcuMute = 1;
            HandlerSound.muteHandle(8, DataCanUp.sOccupiedMcu == 1);

            HandlerMain.update(48, new int[] { TIP_MCU_UP_START });
            if (HandlerStore.armLoad(144, 0) != 1) {
                HandlerStore.armStore(144, 1);
            }

            sendCmd(0xEB, 0x00, 0x01);

            sMcuUpgradeThread = new SerialThread();
            sMcuUpgradeThread.set(DataDev.SERIAL_MCU, RECEIVER);

            // Takes the class lock because upgradeInfo zeroes sTryReqTick from the reader thread.
            // At 0 the runnable neither fails nor reposts, so the retries just stop.
            HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (HandlerMcuUpgrade.class) {
                        if (sTryReqTick == 1) {
                            sBuffer = null;
                            sBlockFlag = null;
                            if (sMcuUpgradeThread != null) {
                                sMcuUpgradeThread.quit();
                                sMcuUpgradeThread = null;
                            }
                            DataCanUp.sOccupiedMcu = 0;
                            DataDev.SERIAL_THREAD_MCU.pause(false);
                            HandlerMain.update(48,
                                    new int[] { TIP_UPGRADE_UNKOWN_ERROR });
                            return;
                        } else if (sTryReqTick > 1) {
                            sTryReqTick--;
                            HandlerMain.update(48,
                                    new int[] { TIP_MCU_UP_START });
                            sendCmd(0xEB, 0x00, 0x01);
                            HandlerNotRemove.getInstance().postDelayed(this, 1000);
                        }
                    }
                }
            }, 1000);
        } catch (Exception e) {
            HandlerMain.update(48,
                    new int[] { TIP_MCU_UP_READ_FILE_ERROR });
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Frames the values with ToolkitDev.packFrameMcu. If no frame is produced, nothing is written.
     */
    private static void sendCmd(int... buff) {
        byte[] frame = ToolkitDev.packFrameMcu(buff);
        if (frame != null) {
            DataDev.SERIAL_MCU.write(frame);
        }
    }

    /**
     * ReceiverStm8Style delivers whole frames. Only command 0xEA is handled, and its payload is
     * passed on without the command byte.
     */
    private static final IReceiver RECEIVER = new ReceiverStm8Style() {
        @Override
        public void onHandle(byte[] out, int start, int length) {
            switch (out[start]) {
            case (byte) 0xEA:
                upgradeInfo(out, start + 1, length - 1);
                break;
            }
        }
    };

    /**
     * Any reply zeroes sTryReqTick. The first two payload bytes, combined by ToolkitMisc.makeInt,
     * give an id. An id up to 0xF000 requests the block starting at id*256. 0xF001, 0xF002, 0xF004
     * and 0xF005 end the upgrade, 0xF003 reports an incomplete program, and other ids are ignored.
     */
    public static void upgradeInfo(byte[] out, int offset, int length) {
        synchronized (HandlerMcuUpgrade.class) {
            sTryReqTick = 0;
        }
        int id = ToolkitMisc.makeInt(out[offset], out[offset + 1]);
        int offset_data = id << 8;

        // A local reference lets the null check and the copy use the same array even if a teardown
        // clears sBuffer meanwhile.
        byte[] buff = sBuffer;
        switch (id) {
        default:
            if (id <= 0xF000) {
                // Only blocks starting before the final byte are answered. For a 1025-byte image,
                // id 3 gives offset 768 and size 256, while id 4 gives 1024, which is not below
                // 1024, so it is ignored. This also keeps id within sBlockFlag.
                if (buff != null && offset_data < buff.length - 1) {
                    int size = (buff.length - 1 - offset_data);
                    if (size > 256) {
                        size = 256;
                    }

                    // The reply is 0xEC, the two id bytes echoed back, the block count as two
                    // big-endian bytes, and 256 data bytes padded with 0xFF.
                    int sendBuff[] = new int[1 + 4 + 256];
                    sendBuff[0] = 0xEC;
                    sendBuff[1] = out[offset];
                    sendBuff[2] = out[offset + 1];
                    sendBuff[3] = (sBlockFlag.length >> 8) & 0xFF;
                    sendBuff[4] = sBlockFlag.length & 0xFF;

                    for (int i = 0; i < size; i++) {
                        sendBuff[5 + i] = buff[offset_data + i];
                    }
                    for (int i = size; i < 256; i++) {
                        sendBuff[5 + i] = 0xFF;
                    }

                    // Only the first send of a block advances sBlockIndex, so repeated requests
                    // never push progress past the total.
                    if (sBlockFlag[id] == 0) {
                        sBlockFlag[id] = 1;
                        sBlockIndex++;
                    }

                    sendCmd(sendBuff);

                    HandlerMain.update(48, new int[] {
                            TIP_MCU_UP_PROGRESS, sBlockIndex, sBlockFlag.length });
                }
                // A block request, even an ignored one, removes the incomplete-program banner.
                if (sNeedReupgradeTip != 0) {
                    sNeedReupgradeTip = 0;
                    ObjApp.getInfoView().removeInfo("mcu_need_upgrade");
                }
            }
            break;
        // Releases the port, resumes the normal reader, then reports the result for this id.
        // 0xF005 also sends EB 00 00 two seconds later.
        case 0xF001:
        case 0xF002:
        case 0xF004:
        case 0xF005:
            sBlockFlag = null;
            sBuffer = null;
            if (sNeedReupgradeTip != 0) {
                sNeedReupgradeTip = 0;
                ObjApp.getInfoView().removeInfo("mcu_need_upgrade");
            }

            sMcuUpgradeThread.quit();
            sMcuUpgradeThread = null;
            DataCanUp.sOccupiedMcu = 0;
            ToolkitApp.threadSleep(100);
            DataDev.SERIAL_THREAD_MCU.pause(false);

            switch (id) {
            case 0xF001:
                HandlerMain.update(48,
                        new int[] { TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR });
                break;
            case 0xF002:
                HandlerMain.update(48,
                        new int[] { TIP_MCU_UP_FILE_SIZE_ERROR });
                break;
            case 0xF004:
                HandlerMain.update(48,
                        new int[] { TIP_UPGRADE_UNKOWN_ERROR });
                break;
            case 0xF005:
                HandlerMain.update(48,
                        new int[] { TIP_MCU_UP_FINISH });
                HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCmd(0xEB, 0x00, 0x00);
                    }
                }, 2000);
                break;
            }
            break;
        // Shows a banner asking for a re-upgrade with Stm32.bin and releases the port. While the
        // banner is up, further 0xF003 frames do nothing.
        case 0xF003:
            if (sNeedReupgradeTip == 0) {
                sNeedReupgradeTip = 1;
                sBlockFlag = null;
                sBuffer = null;

                ObjApp.getInfoView()
                        .pushInfo(0, "mcu_need_upgrade", "MCU程序不完整,用Stm32.bin升级文件重新升级MCU",
                                Paint.Align.CENTER, 30, 0xFFFFFFFF, 40, 0x7FFFFF00);

                sMcuUpgradeThread.quit();
                sMcuUpgradeThread = null;
                DataCanUp.sOccupiedMcu = 0;
                ToolkitApp.threadSleep(100);
                DataDev.SERIAL_THREAD_MCU.pause(false);
            }
            break;
        }
    }

    /**
     * Works like mcuStm32UpgradeCmd on an array the caller supplies, but end is used as given and
     * there is no running-upgrade check. A range outside the array throws from arraycopy to the
     * caller.
     */
    public synchronized static void upgradeStm32(byte[] buffertmp,int start,int end) {

        byte buffer[] = new byte[end - start + 1];
        System.arraycopy(buffertmp, start, buffer, 0, buffer.length);

        if (buffer.length > 1048576) {
            HandlerMain.update(48, new int[] {
                    TIP_MCU_UP_FILE_SIZE_ERROR });
            return;
        }

        // the byte sum of the whole image must be 0xFF
        byte sum = 0;
        for (int i = 0; i < buffer.length; i++) {
            sum += buffer[i];
        }
        if (sum != (byte) 0xFF) {
            HandlerMain.update(48, new int[] {
                    TIP_MCU_UP_CUSTOMER_CODE_CHECKSUM_ERROR });
            return;
        }
        sBuffer = buffer;
        sBlockFlag = new int[(buffer.length - 1 + 256 - 1) >> 8];
        sBlockIndex = 0;
        sTryReqTick = 11;

        DataDev.SERIAL_THREAD_MCU.pause(true);
        DataCanUp.sOccupiedMcu = 1;
        DataCanUp.sOccupiedMcuMute = 1;
        HandlerSound.muteHandle(8, DataCanUp.sOccupiedMcu == 1);

        HandlerMain.update(48, new int[] { TIP_MCU_UP_START });
        if (HandlerStore.armLoad(144, 0) != 1) {
            HandlerStore.armStore(144, 1);
        }

        sendCmd(0xEB, 0x00, 0x01);
        sMcuUpgradeThread = new SerialThread();
        sMcuUpgradeThread.set(DataDev.SERIAL_MCU, RECEIVER);
        HandlerNotRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (HandlerMcuUpgrade.class) {
                    if (sTryReqTick == 1) {
                        sBuffer = null;
                        sBlockFlag = null;
                        if (sMcuUpgradeThread != null) {
                            sMcuUpgradeThread.quit();
                            sMcuUpgradeThread = null;
                        }
                        DataCanUp.sOccupiedMcu = 0;
                        DataDev.SERIAL_THREAD_MCU.pause(false);
                        HandlerMain.update(48,
                                new int[] { TIP_UPGRADE_UNKOWN_ERROR });
                        return;
                    } else if (sTryReqTick > 1) {
                        sTryReqTick--;
                        HandlerMain.update(48,
                                new int[] { TIP_MCU_UP_START });
                        sendCmd(0xEB, 0x00, 0x01);
                        HandlerNotRemove.getInstance().postDelayed(this, 1000);
                    }
                }
            }
        }, 1000);
    }

}
