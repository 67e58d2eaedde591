/*
 * Drives two MCU firmware upgrade protocols over the serial link, sharing static state. In the
 * block protocol, loadFirmwareFile or loadFirmwareFileRange validate an image and call
 * startUpgrade, which starts a FrameParser reader and posts enterUpgradeMode. Each phase task
 * counts step down, and FrameParser's acknowledgements either set step to -100 or advance address.
 * The chain then moves on to verifyClientCode and to sendPages, which repeats every 150 ms until
 * address passes the end of the image. In the page protocol, loadFirmwareBuffer or
 * loadFirmwareSlice store the image and repeat a start command each second, after which
 * onMcuResponse answers each page the MCU requests until a status code ends the transfer.
 */
package app.settings;

import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import app.core.SystemController;
import app.core.SystemServices;
import app.cache.store.BootConfig;
import app.sound.SoundManager;
import app.upgrade.CanState;
import app.util.ByteArrayListener;
import app.util.ByteSink;
import app.util.FileUtil;
import app.util.HandlerTask;
import app.util.KeepAliveHandler;
import app.util.RemovableHandler;
import app.util.SerialReadThread;
import protocol.AppState;
import protocol.ChecksumFrameParser;
import protocol.FrameBuilder;

/**
 * Upgrades the MCU firmware over the serial link.
 */
public class McuUpgrader {

    /**
     * Countdown shared by enterUpgradeMode and verifyClientCode; FrameParser sets it to -100 on
     * the expected acknowledgement, so the next decrement lands below zero instead of on 0, which
     * is how the tasks tell success from timeout.
     */
    public static int step;
    public static FileWriter logWriter;
    /**
     * Start-request retries for the page protocol: the retry task aborts when it reads 1, and
     * onMcuResponse sets it to 0, which matches neither branch of that task and so ends the retry
     * loop.
     */
    public static int retryCount;
    /**
     * One entry per 256-byte page of the page protocol; an entry becomes 1 the first time its page
     * is sent, so pagesDone counts distinct pages even when the MCU requests a page again.
     */
    public static int[] pageFlags;
    // 0: entering upgrade mode, 1: verifying the client code, 2: sending data
    public static int state;
    /**
     * Start of the next 128-byte block in the block protocol; only an acknowledgement echoing
     * exactly this address moves it on.
     */
    public static int address;
    /**
     * The file loaders return without doing anything while this is non-null.
     */
    public static byte[] firmware;
    /**
     * Set to 1 when FrameParser sees the MCU's busy report; sendPages skips one send and clears
     * it.
     */
    public static int mcuStatus;
    public static int pagesDone = 0;
    public static SerialReadThread transferTask;
    /**
     * Set while the message posted for 0xf003 is shown; the next page request or ending status
     * code removes the message and resets this.
     */
    public static int needUpgradeFlag;

    /**
     * Of the frames the parser delivers, only those whose first byte is 0xEA reach onMcuResponse,
     * with that byte stripped from the data range.
     */
    public static final ByteArrayListener frameListener = new ChecksumFrameParser() {
        @Override
        public void onFrame(byte[] frameBuf, int start, int len) {
            if (frameBuf[start] == (byte) 0xEA) {
                onMcuResponse(frameBuf, start + 1, len - 1);
            }
        }
    };

    /**
     * The first two data bytes form a number that is either a page request (0xf000 or below) or a
     * status code above it; the caller must supply at least two data bytes.
     */
    public static void onMcuResponse(byte[] frame, int dataStart, int dataLen) {
        // any reply from the MCU resets the retry counter
        synchronized (McuUpgrader.class) {
            retryCount = 0;
        }

        byte hi = frame[dataStart];
        byte lo = frame[dataStart + 1];
        int response = FileUtil.bytesToShort(hi, lo);
        byte[] fw = firmware;
        int[] flags = pageFlags;

        // Example: reply bytes 0x00 0x03 request page 3, so address is 3 << 8 = 768.
        if (response <= 0xf000) {
            // the MCU asks for a 256-byte page by its number
            int address = response << 8;

            // A request made before an image is loaded, after the flags were cleared, or past the
            // last page sends nothing but still clears the message below.
            if (fw != null && flags != null && response >= 0 && response < flags.length
                    && address < fw.length - 1) {
                // The image's last byte is never sent as data, since remaining counts only up to
                // fw.length - 1. For a 1000-byte image, page 3 gets 999 - 768 = 231 bytes plus 25
                // bytes of 0xff padding.
                int remaining = (fw.length - 1) - address;

                int pageLen = 256;
                if (remaining <= pageLen) {
                    pageLen = remaining;
                }

                // 261 entries: command 0xec, the requested page number echoed back, the total page
                // count, and 256 data bytes; sendCommand turns them into an XOR frame.
                int[] outFrame = new int[261];
                outFrame[0] = 0xec;
                outFrame[1] = frame[dataStart];
                outFrame[2] = frame[dataStart + 1];
                outFrame[3] = (flags.length >> 8) & 0xff;
                outFrame[4] = flags.length & 0xff;

                for (int i = 0; i < pageLen; ++i) {
                    outFrame[5 + i] = fw[address + i];
                }

                // pad the rest of the page with 0xff
                for (int j = 0; j < 256 - pageLen; ++j) {
                    outFrame[5 + pageLen + j] = 0xff;
                }

                if (flags[response] == 0) {
                    flags[response] = 1;
                    ++pagesDone;
                }

                sendCommand(outFrame);

                // Progress is reported as distinct pages sent out of the total page count.
                CanDriver.report(48, 5, pagesDone, flags.length);

            }

            if (needUpgradeFlag != 0) {
                needUpgradeFlag = 0;
                SystemServices.getAppStateStore()
                        .removeMessage("mcu_need_upgrade");
            }

            return;
        }

        int code = response;
        switch (code) {
            // These codes end the transfer: the image and flags are cleared, the reader stopped,
            // busy released and the ring queue deactivated before a per-code report.
            case 0xf001:
            case 0xf002:
            case 0xf004:
            case 0xf005:
                pageFlags = null;
                firmware = null;

                if (needUpgradeFlag != 0) {
                    needUpgradeFlag = 0;
                    SystemServices.getAppStateStore()
                            .removeMessage("mcu_need_upgrade");
                }

                transferTask.stopReading();
                transferTask = null;
                CanState.busy = 0;
                SystemController.sleepQuietly(100L);
                AppState.ringQueue.setActive(false);
                switch (code) {
                    case 0xf001:
                        CanDriver.report(48, 2);
                        break;
                    case 0xf002:
                        CanDriver.report(48, 1);
                        break;
                    case 0xf004:
                        CanDriver.report(48, 7);
                        break;
                    case 0xf005:
                        CanDriver.report(48, 6);
                        // For 0xf005 only, a further 0xeb 0x00 0x00 command follows two seconds
                        // later, after the reader has already been stopped.
                        KeepAliveHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendFrame(new int[]{0xeb, 0x00, 0x00});
                            }
                        }, 2000L);
                        break;
                    default:
                        break;
                }
                break;
            case 0xf003:
                // 0xf003 ends the transfer too but posts a message that stays up; needUpgradeFlag
                // keeps a second 0xf003 from doing anything.
                if (needUpgradeFlag == 0) {
                    needUpgradeFlag = 1;
                    pageFlags = null;
                    firmware = null;
                    SystemServices.getAppStateStore().showMessage(0,
                            "mcu_need_upgrade",
                            "MCU\u7a0b\u5e8f\u4e0d\u5b8c\u6574,\u7528Stm32.bin\u5347\u7ea7\u6587\u4ef6\u91cd\u65b0\u5347\u7ea7MCU",
                            Paint.Align.CENTER, 30, -1, 40, 0x7fffff00);
                    transferTask.stopReading();
                    transferTask = null;
                    CanState.busy = 0;
                    SystemController.sleepQuietly(100L);
                    AppState.ringQueue.setActive(false);
                }
                break;
            default:
                break;
        }
    }


    // asks the MCU to enter upgrade mode
    public static final Runnable enterUpgradeMode = new Runnable() {
        @Override
        public void run() {
            // The first run turns 9 into 8; runs leaving 8 down to 1 send requests, so at most
            // eight rounds go out before 0 is reached, while an acknowledgement's -100 becomes
            // -101.
            int s = decrementStep();
            if (s > 0) {
                showStatus("\u8bf7\u6c42\u8fdb\u5165 \u5347\u7ea7\u6a21\u5f0f");
                ByteSink queue = AppState.timerQueue;
                // The request is three XOR frames, each carrying 0x55 followed by a different
                // second byte.
                queue.write(FrameBuilder.buildXorFrame(1, 0x55, 0xee));
                queue.write(FrameBuilder.buildXorFrame(1, 0x55, 0x99));
                queue.write(FrameBuilder.buildXorFrame(1, 0x55, 0x44));
            } else {
                // An acknowledgement and running out of attempts both lead here; the next phase
                // starts again with a count of 9, and only there does a missing acknowledgement
                // end the upgrade.
                CanDriver.cancelTask(this);

                getStep();

                setState(1);
                setStep(9);
                CanDriver.postTask(getVerifyTask());
            }
        }
    };

    // sends the client code of the firmware to the MCU
    public static final Runnable verifyClientCode = new Runnable() {
        @Override
        public void run() {
            // Same countdown as enterUpgradeMode, restarted at 9 before this task was posted.
            int s = decrementStep();
            if (s > 0) {
                showStatus("\u9a8c\u8bc1\u5ba2\u6237\u7801");
                // Layout shared with the data blocks and the clear-flag frame: 0xDD 0x55, three
                // address bytes (here 0x000100, the address FrameParser expects back in phase 1),
                // length 0x80, 128 payload bytes and a checksum byte.
                byte[] frame = new byte[135];
                frame[0] = (byte) 0xDD;
                frame[1] = (byte) 0x55;
                frame[2] = (byte) 0x00;
                frame[3] = (byte) 0x01;
                frame[4] = (byte) 0x00;
                frame[5] = (byte) 0x80;
                // Only the 16 bytes at 0x9410..0x941F, the words startUpgrade checked, are sent;
                // the other 112 payload bytes stay 0.
                for (int i = 0; i < 0x10; ++i) {
                    frame[6 + i] = (byte) getFirmware()[0x9410 + i];
                }
                byte checksum = 0;
                for (int i = 0; i < 134; ++i) {
                    checksum += frame[i];
                }
                // Negating the sum makes all 135 bytes sum to 0 modulo 256; for example a sum of
                // 0x37 gives a checksum of 0xC9.
                frame[134] = (byte) -checksum;
                AppState.timerQueue.write(frame);
            } else {
                CanDriver.cancelTask(this);

                // The count ran out with no acknowledgement (one leaves step below 0): no block
                // would be acknowledged either, so the upgrade ends as the unanswered start
                // request does.
                if (getStep() == 0) {
                    getTransferTask().stopReading();
                    setTransferTask(null);
                    CanState.busy = 0;
                    try {
                        FileWriter writer = getLogWriter();
                        setLogWriter(null);
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    setFirmware(null);
                    AppState.ringQueue.setActive(false);
                    CanDriver.report(48, 7);
                    return;
                }
                setState(2);

                setMcuStatus(0);
                // Data starts at 0x9480; FrameParser counts progress from 0x9400, so the first
                // block reports as block 1.
                setAddress(0x9480);
                HandlerTask.post(RemovableHandler.getInstance(), getSendPagesTask(), 0L);
            }
        }
    };

    // sends the firmware in 128-byte blocks
    public static final Runnable sendPages = new Runnable() {
        @Override
        public void run() {
            // The address advances only in FrameParser, so this finishes only after the last block
            // is acknowledged.
            int pageAddr = getAddress();
            byte[] fw = getFirmware();
            if (pageAddr >= fw.length) {
                CanDriver.report(48, 6);
                HandlerTask.postCancelable(RemovableHandler.getInstance(), this);

                getTransferTask().stopReading();
                setTransferTask(null);

                // The clear-flag frame goes out after the reader has stopped, so no
                // acknowledgement for it is read.
                cancelUpgrade();

                CanState.busy = 0;
                SystemController.sleepQuietly(100L);
                showStatus("\u5347\u7ea7\u5b8c\u6210");
                try {
                    FileWriter writer = getLogWriter();
                    setLogWriter(null);
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setFirmware(null);
                AppState.ringQueue.setActive(false);
            } else {
                if (getMcuStatus() != 0) {
                    // the MCU is busy, send this block later
                    setMcuStatus(0);
                    showStatus("MCU\u5fd9,\u5ef6\u8fdf\u53d1\u9001\u6570\u636e");
                } else {
                    byte[] frame = new byte[135];
                    frame[0] = (byte) 0xDD;
                    frame[1] = (byte) 0x55;
                    // Three-byte big-endian address; 0x9480 becomes 0x00 0x94 0x80.
                    frame[2] = (byte) (pageAddr >> 16);
                    frame[3] = (byte) (pageAddr >> 8);
                    frame[4] = (byte) pageAddr;
                    frame[5] = (byte) 0x80;
                    // The last block may be short; its missing bytes stay 0.
                    System.arraycopy(fw, pageAddr, frame, 6, Math.min(0x080, fw.length - pageAddr));

                    byte checksum = 0;
                    for (int i = 0; i < 134; ++i) {
                        checksum += frame[i];
                    }
                    frame[134] = (byte) -checksum;
                    AppState.timerQueue.write(frame);
                    showStatus(String.format("\u53d1\u9001\u6570\u636e\uff0c\u5730\u5740\u4e3a  0x%04X", pageAddr));
                }

                // Reposts every 150 ms whether or not a frame went out, so an unacknowledged block
                // is resent at that interval until FrameParser advances the address.
                RemovableHandler.getInstance().postDelayed(this, 150L);
            }
        }
    };


    /**
     * Sends one 135-byte frame at address 0x000200 whose first payload byte is 1 and whose other
     * payload bytes are 0; sendPages sends it through cancelUpgrade when a transfer completes.
     */
    public static void sendClearFlag() {
        logMessage("clearMcuUpgradeFlag");

        byte[] data = new byte[135];
        data[0] = (byte) 0xDD;
        data[1] = (byte) 0x55;
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x02;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x80;
        data[6] = (byte) 0x01;
        byte checksum = 0;
        for (int i = 0; i < 134; ++i) {
            checksum += data[i];
        }
        data[134] = (byte) -checksum;

        AppState.timerQueue.write(data);
    }

    /**
     * Collects the MCU's replies and parses the 8-byte acknowledge frames.
     */
    public static class FrameParser implements ByteArrayListener {

        /**
         * Holds unparsed bytes between calls; count is how many are valid from index 0.
         */
        public final byte[] buffer = new byte[1024];

        public int count = 0;

        @Override
        public void onBytes(byte[] data) {
            if (data != null && data.length != 0) {

                // When new data would not fit, everything buffered is dropped and the new data is
                // stored from index 0.
                if (data.length + count > buffer.length) {
                    count = 0;
                }

                System.arraycopy(data, 0, buffer, count, data.length);

                count += data.length;

                // A frame is 8 bytes: 0xDD, 0x55 or 0x44, three address bytes, two status bytes
                // and a checksum, so only start positions up to count - 8 can hold a whole frame.
                int offset = count;
                offset -= 7;

                // -35 is 0xDD as a signed byte.
                byte frame = -35;
                int from = 0;

                for (int i = 0; i < offset; i++) {
                    if (buffer[i] == frame
                            && (buffer[i + 1] == 0x55 || buffer[i + 1] == 0x44)) {
                        byte checksum = 0;
                        for (int j = 0; j < 7; ++j) {
                            checksum += buffer[i + j];
                        }
                        checksum = (byte) -checksum;
                        // On a bad checksum the index jumps two places (then the loop adds one)
                        // and the bytes before it are marked consumed.
                        if ((byte) checksum != buffer[i + 7]) {
                            i += 2;
                            from = i;
                            continue;
                        }

                        // The masks undo sign extension so each address byte contributes 0..255.
                        int addr = (buffer[i + 2] << 16) & 0xff0000;
                        addr |= (buffer[i + 3] << 8) & 0xff00;
                        addr |= buffer[i + 4] & 0xff;

                        // state picks the acknowledgement that counts: address 0 in phase 0,
                        // 0x000100 (the client-code frame's address) in phase 1, and the current
                        // block or a busy report in phase 2.
                        if (getState() == 0) {
                            if (buffer[i + 1] == 0x55 && buffer[i + 5] == 1
                                    && buffer[i + 6] == 1 && addr == 0x0000) {
                                setStep(-100);
                            }
                        } else if (getState() == 1) {
                            if (buffer[i + 1] == 0x55 && buffer[i + 5] == 1
                                    && buffer[i + 6] == 1 && addr == 0x0100) {
                                setStep(-100);
                            }
                        } else {
                            // IAP模式下
                            if (addr == 0x0000) {
                                if (buffer[i + 1] == 0x44 && buffer[i + 5] == 1
                                        && buffer[i + 6] == 1) {
                                    // the MCU reports it is busy
                                    setMcuStatus(1);
                                }
                            } else if (buffer[i + 1] == 0x55
                                    && buffer[i + 5] == 1
                                    && buffer[i + 6] == 1
                                    && addr == getAddress()) {
                                // the block was accepted, report progress and move on
                                CanDriver.reportWithData(48, new int[]{
                                                5,
                                                ((addr - 0x9400) / 128),
                                                ((getFirmware().length - 0x9480) / 128)},
                                        null, null);
                                advanceAddress(128);
                            }
                        }

                        // Marks bytes through the end of this frame as consumed; scanning still
                        // continues at the next index.
                        from = i + 8;
                    }
                }

                // Bytes before from are discarded and the rest moved to the front; if no frame or
                // bad checksum was seen, everything is kept for the next call.
                if (from != 0) {
                    count -= from;
                    if (count > 0) {
                        System.arraycopy(buffer, from, buffer, 0, count);
                    }
                }

                return;
            }

            // Null or empty input only sleeps 100 ms.
            SystemController.sleepQuietly(100L);
        }
    }

    public static synchronized void loadFirmwareFile(String file) {
        if (firmware != null || file == null) {
            return;
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // The stream's available() count is taken as the file length.
            int fileLen = inputStream.available();
            // The lower bound also keeps startUpgrade's reads at 0x9410..0x941F inside the array.
            if (fileLen < 163747 || fileLen > 1048576) {
                CanDriver.report(48, 1);
                return;
            }

            byte[] bytes = new byte[fileLen];
            inputStream.read(bytes);
            startUpgrade(bytes);
        } catch (Exception e) {
            CanDriver.report(48, 0);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * start and end are both inclusive: 0 and 0x3FFFF give 262144 bytes. The copy precedes the
     * size check, so a range beyond the file throws and ends in the catch's report(48, 0).
     */
    public static synchronized void loadFirmwareFileRange(String file, int start, int end) {
        if (firmware != null || file == null || !(new File(file).exists())) {
            return;
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] src = new byte[inputStream.available()];
            inputStream.read(src);

            int len = end - start + 1;
            byte[] fw = new byte[len];
            System.arraycopy(src, start, fw, 0, len);
            if (len < 163747 || len > 1048576) {
                CanDriver.report(48, 1);
                return;
            }

            startUpgrade(fw);
        } catch (Exception e) {
            CanDriver.report(48, 0);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * length is an inclusive end index, not a count: start 16 and length 1039 copy 1024 bytes.
     * Unlike the file loaders, this does not check for a transfer already in progress.
     */
    public static synchronized void loadFirmwareBuffer(byte[] fileBuf, int start, int length) {

        int len = length - start + 1;

        byte[] fw = new byte[len];
        System.arraycopy(fileBuf, start, fw, 0, len);

        if (len > 1048576) {
            CanDriver.report(48, 1);
            return;
        }

        // All bytes, including the final one that is never sent as page data, must sum to 0xff
        // modulo 256.
        byte sum = 0;
        for (int i = 0; i < len; ++i) {
            sum += fw[i];
        }
        if (sum != (byte) 0xff) {
            CanDriver.report(48, 2);
            return;
        }

        firmware = fw;
        // Pages cover len - 1 bytes rounded up: a 1025-byte image gives (1024 + 255) >> 8 = 4
        // pages.
        pageFlags = new int[(len - 1 + 255) >> 8];
        // With the retry task below, the first check comes after 1 s; counts 11 down to 2 each
        // resend, and 1 aborts, so 11 start requests go out and the transfer ends about 11 s later
        // unless a reply resets the count to 0.
        retryCount = 11;
        pagesDone = 0;
        AppState.ringQueue.setActive(true);
        CanState.busy = 1;
        CanState.lastValue = 1;
        SoundManager.applyMuteAndRefresh(8, CanState.busy == 1);
        CanDriver.report(48, 4);
        if (BootConfig.readInt(144, 0) != 1) {
            BootConfig.writeInt(144, 1);
        }
        sendCommand(0xeb, 0, 1);
        transferTask = new SerialReadThread();
        transferTask.setPortAndStart(AppState.timerQueue, frameListener);
        // repeat the start request until the MCU answers or the retries run out
        KeepAliveHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (McuUpgrade.class) {
                    if (getRetryCount() == 1) {
                        setFirmware(null);
                        setPageFlags(null);
                        transferTask.stopReading();
                        transferTask = null;
                        CanState.busy = 0;
                        AppState.ringQueue.setActive(false);
                        CanDriver.report(48, 7);
                    } else if (getRetryCount() > 1) {
                        decrementRetryCount();
                        CanDriver.report(48, 4);
                        sendFrame(new int[]{0xeb, 0, 1});
                        KeepAliveHandler.getInstance().postDelayed(this, 1000L);
                    }
                }
            }
        }, 1000L);
    }


    /**
     * Reads the file, then validates and starts the page protocol as loadFirmwareBuffer does;
     * length is an inclusive end index, and 0 means through the last byte of the file.
     */
    public static synchronized void loadFirmwareSlice(String file, int start, int length) {
        if (firmware != null || file == null || !(new File(file).exists())) {
            return;
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            int fileLen = inputStream.available();
            byte[] src = new byte[fileLen];
            inputStream.read(src);

            // 0 means up to the end of the file
            if (length == 0) {
                length = fileLen - 1;
            }
            int len = length - start + 1;
            byte[] fw = new byte[len];

            // Bounds outside the file throw here and end in the catch's report(48, 0).
            System.arraycopy(src, start, fw, 0, len);
            if (len > 1048576) {
                CanDriver.report(48, 1);
                return;
            }
            byte sum = 0;
            for (int i = 0; i < len; ++i) {
                sum += fw[i];
            }
            if (sum != (byte) 0xff) {
                CanDriver.report(48, 2);
                return;
            }


            firmware = fw;
            pageFlags = new int[(len - 1 + 255) >> 8];
            retryCount = 11;
            pagesDone = 0;
            AppState.ringQueue.setActive(true);

            CanState.busy = 1;
            CanState.lastValue = 1;
            SoundManager.applyMuteAndRefresh(8, CanState.busy == 1);
            CanDriver.report(48, 4);
            if (BootConfig.readInt(144, 0) != 1) {
                BootConfig.writeInt(144, 1);
            }
            sendCommand(0xeb, 0, 1);
            transferTask = new SerialReadThread();
            transferTask.setPortAndStart(AppState.timerQueue, frameListener);

            // repeat the start request until the MCU answers or the retries run out
            KeepAliveHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (McuUpgrade.class) {
                        if (getRetryCount() == 1) {
                            setFirmware(null);
                            setPageFlags(null);
                            transferTask.stopReading();
                            transferTask = null;
                            CanState.busy = 0;
                            AppState.ringQueue.setActive(false);
                            CanDriver.report(48, 7);
                        } else if (getRetryCount() > 1) {
                            decrementRetryCount();
                            CanDriver.report(48, 4);
                            sendFrame(new int[]{0xeb, 0, 1});
                            KeepAliveHandler.getInstance().postDelayed(this, 1000L);
                        }
                    }
                }
            }, 1000L);


        } catch (Exception e) {
            CanDriver.report(48, 0);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks the client-code words before taking the image and starting the block protocol; the
     * image must hold at least 0x9420 bytes or the reads below throw.
     */
    public static void startUpgrade(byte[] firmware) {
        // sum of the client code words
        int version = 0;
        // Adds seven big-endian 16-bit words from 0x9410 up to 0x941D.
        for (int i = 0x9410; i < 0x941E; i += 2) {
            version += ((firmware[i] << 8) & 0xff00) | (firmware[i + 1] & 0xff);
        }

        // checksum check
        int crcExpected = ((firmware[0x941E] << 8) & 0xff00) | (firmware[0x941F] & 0xff);
        // The stored word must be the 16-bit negation of the sum: words summing to 0x0003 need
        // 0xFFFD.
        if ((-version & 0xffff) != crcExpected) {
            CanDriver.report(48, 2);
            return;
        }

        CanDriver.report(48, 4);
        if (BootConfig.readInt(144, 0) != 1) {
            BootConfig.writeInt(144, 1);
        }

        McuUpgrader.firmware = firmware;
        try {
            // A failure to open the log is only printed; the upgrade continues with logWriter
            // unchanged.
            logWriter = new FileWriter("/mnt/sdcard/com.example.ms_mcu_upgrade.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppState.ringQueue.setActive(true);

        CanState.busy = 1;
        CanState.lastValue = 1;
        SoundManager.applyMuteAndRefresh(8, CanState.busy == 1);

        transferTask = new SerialReadThread();
        // Replies in this protocol go to a new FrameParser rather than to the page protocol's
        // shared frameListener.
        transferTask.setPortAndStart(AppState.timerQueue, new FrameParser());

        // state and step must be set before enterUpgradeMode runs, since it decrements step and
        // FrameParser reads state.
        state = 0;

        step = 9;
        CanDriver.postTask(enterUpgradeMode);
    }

    /**
     * If the builder returns null, nothing is written.
     */
    public static void sendCommand(int... payload) {
        byte[] frame = FrameBuilder.buildXorFrame(payload);
        if (frame != null) {
            AppState.timerQueue.write(frame);
        }
    }

    /**
     * Only sends the clear-flag frame; it neither stops the reader nor clears the image.
     */
    public static void cancelUpgrade() {
        sendClearFlag();
    }

    public static int getStep() {
        return step;
    }

    public static int setStep(int value) {
        step = value;
        return value;
    }

    /**
     * Pre-decrement: returns the new value, which the phase tasks test.
     */
    public static int decrementStep() {
        return --step;
    }

    public static FileWriter getLogWriter() {
        return logWriter;
    }

    public static FileWriter setLogWriter(FileWriter value) {
        logWriter = value;
        return value;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    /**
     * Pre-decrement, like decrementStep.
     */
    public static int decrementRetryCount() {
        return --retryCount;
    }

    public static int[] setPageFlags(int[] value) {
        pageFlags = value;
        return value;
    }

    public static void sendFrame(int[] frame) {
        sendCommand(frame);
    }

    public static void showStatus(String text) {
        logMessage(text);
    }

    public static void logMessage(String text) {
    }

    public static int getState() {
        return state;
    }

    public static int setState(int value) {
        state = value;
        return value;
    }

    public static Runnable getVerifyTask() {
        return verifyClientCode;
    }

    public static byte[] getFirmware() {
        return firmware;
    }

    public static byte[] setFirmware(byte[] value) {
        firmware = value;
        return value;
    }

    public static int getMcuStatus() {
        return mcuStatus;
    }

    public static int setMcuStatus(int value) {
        mcuStatus = value;
        return value;
    }

    public static int getAddress() {
        return address;
    }

    public static int setAddress(int value) {
        address = value;
        return value;
    }

    /**
     * Returns the updated address.
     */
    public static int advanceAddress(int delta) {
        address += delta;
        return address;
    }

    public static Runnable getSendPagesTask() {
        return sendPages;
    }

    public static SerialReadThread getTransferTask() {
        return transferTask;
    }

    public static SerialReadThread setTransferTask(SerialReadThread value) {
        transferTask = value;
        return value;
    }

}
