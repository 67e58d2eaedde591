/*
 * Runs a firmware upgrade of the CAN box over the serial link. cmd loads the whole image into
 * firmware, marks the MCU occupied and schedules upgradeRunnable, which keeps sending the
 * upgrade-mode request while upgradeStep is 0. onReceive gathers incoming bytes in receiveBuffer
 * and finds frames that start with 0x2E and carry a valid inverted-sum checksum. It acknowledges
 * each one with sendHandshake and hands its body to handleFrame. handleFrame moves upgradeStep to
 * 1 when the box answers, serves its chunk requests from firmware, and reports progress, result
 * and version through HandlerCanUp and HandlerCanbus. out returns everything to idle.
 */
package module.canbus.up;

import android.util.Log;

import module.canbus.HandlerCanbus;
import module.canbus.analysis.DataAnalysis;
import app.ToolkitApp;
import app.ObjApp;
import util.Utils;
import util.IReceiver;
import util.Print;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Receives framed bytes from the CAN box, answers its firmware chunk requests from an image held
 * in memory, and rebuilds frames split across calls.
 */
public class UP_OD extends CanUpBase implements IReceiver {
    public final boolean ready = true;
    /**
     * Holds the whole image read by cmd and is cleared by out; while it is null, handleFrame
     * ignores chunk requests.
     */
    public byte[] firmware = null;
    /**
     * Keeps bytes between onReceive calls. Its length of 1024 also sets the size of the pieces
     * that oversized input is cut into.
     */
    public final byte[] receiveBuffer = new byte[1024];
    /**
     * Count of valid bytes, which always start at index 0 after each call's compaction.
     */
    public int bufferLength = 0;
    /**
     * Scan position inside receiveBuffer; it is 0 between calls.
     */
    public int frameStart = 0;
    /**
     * Nonzero between calls only while a frame is incomplete, and then holds that frame's checksum
     * index counted from index 0.
     */
    public int frameEnd = 0;
    /**
     * -1 when idle, 0 while the upgrade-mode request is outstanding, 1 once the box has answered
     * with command 1.
     */
    public int upgradeStep = -1;
    /**
     * Runs of upgradeRunnable at step 0 since the last reset; cmd clears it and it wraps at 4.
     */
    public int retryCount = 0;

    /**
     * Only filePaths[0] is read; addresses and versions are not used.
     */
    @Override
    public void cmd(int imageType, int[] addresses, float[] versions, String[] filePaths) {
        // Only image type 0 with at least one path is handled, and the whole first file is read
        // into memory at once.
        if (imageType == 0 && filePaths != null && filePaths.length > 0) {
            InputStream in = null;
            try {
                try {
                    in = new FileInputStream(filePaths[0]);
                    int size = in.available();
                    String msg = "size = " + size;
                    Log.d("CAN", msg);
                    ObjApp.getMsgView().msg(msg);
                    byte[] buffer = new byte[size];
                    this.firmware = buffer;
                    in.read(buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CAN", e.getMessage());
                    ObjApp.getMsgView().msg("读取文件失败");
                    // A read failure reports event (2, 4) and returns before the step changes, so
                    // no upgrade request is posted.
                    HandlerCanUp.update(2, 4);
                    return;
                }
            } finally {
                // The finally block closes the stream on both paths, including the early return
                // after a read failure.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            Log.d("CAN", "requestUpdate");
            ObjApp.getMsgView().msg("requestUpdate");
            // sOccupiedMcu stays 1 until out clears it.
            DataCanUp.sOccupiedMcu = 1;
            cancelPending();
            // Step 0 means the upgrade-mode request is outstanding. A reply with command 1 moves
            // it to 1.
            this.upgradeStep = 0;
            this.retryCount = 0;
            // The runnable is registered with add1STick and decides from upgradeStep on each run
            // whether to send.
            HandlerCanUp.add1STick(this.upgradeRunnable);
        }
    }

    /**
     * Calls HandlerCanUp.mcu2CanUpCmd; cmd uses it before a new request, and upgradeRunnable uses
     * it on every fourth run at step 0.
     */
    public final void cancelPending() {
        HandlerCanUp.mcu2CanUpCmd();
    }

    /**
     * Reads the outer upgradeStep and retryCount, so cmd sets both before handing it to
     * HandlerCanUp.
     */
    public Runnable upgradeRunnable = new Runnable() {
        @Override
        public void run() {
            ObjApp.getMsgView().msg(" mRequestUpgradeMode  mUpgradeStep == " + UP_OD.this.upgradeStep);
            // While the step is not 0, the runnable requeues itself at the front without sending
            // anything.
            if (UP_OD.this.upgradeStep != 0) {
                HandlerCanUp.remove1STick(this);
                return;
            }
            // Example from a fresh count: runs 1 to 3 send the request, run 4 resets to 0 and
            // calls cancelPending, and run 5 sends again as count 1.
            UP_OD.this.retryCount++;
            // The fourth run at step 0 resets the counter and calls cancelPending instead of
            // sending.
            if (UP_OD.this.retryCount == 4) {
                UP_OD.this.retryCount = 0;
                UP_OD.this.cancelPending();
                return;
            }
            DataAnalysis.sCanbus.write(46, 217, 5, 1, 94, 106, -22, -121);
            try {
                // The 20 ms pause blocks whatever thread runs this runnable, and it comes before
                // the status message.
                Thread.sleep(20L);
            } catch (Exception unused) {
                Log.d("CAN", "sleep exception");
            }
            ObjApp.getMsgView().msg("请求进入CAN盒自身的升级模式");
        }
    };

    @Override
    public void out() {
        // The runnable is requeued only while the request is still outstanding. The step then
        // drops to -1 and the image is dropped.
        if (this.upgradeStep == 0) {
            HandlerCanUp.remove1STick(this.upgradeRunnable);
        }
        // retryCount and the receive buffer are left as they are; cmd resets retryCount on the
        // next start.
        this.upgradeStep = -1;
        this.firmware = null;
        DataCanUp.sOccupiedMcu = 0;
    }

    /**
     * Sent by onReceive for every frame whose checksum matches, before handleFrame sees it.
     */
    public void sendHandshake() {
        DataAnalysis.sCanbus.realWrite(233, 255);
    }

    /**
     * offset points at the type byte just after 0x2E, and len counts from there up to, but not
     * including, the checksum. The command therefore sits at offset + 2 and its arguments start at
     * offset + 3.
     */
    public void handleFrame(byte[] data, int offset, int len) {
        Log.d("CAN", "SOUL :" + Print.hex(data, offset, len));
        // data[offset] is the frame type, data[offset + 1] the length byte and data[offset + 2]
        // the command. Only type 105 is handled.
        if (len < 3 || (data[offset] & 255) != 105) {
            return;
        }
        switch (data[offset + 2]) {
            case -125:
                if (len < 4) {
                    return;
                }
                // The status byte is read unsigned, so 0xC8 reports 200 rather than -56.
                HandlerCanUp.update(0, data[offset + 3] & 255);
                return;
            case -124:
                HandlerCanUp.update(2, 4);
                return;
            // This case falls through, so this command also takes the bytes after the command byte
            // as the display name.
            case -123:
                HandlerCanUp.update(2, 3);
                ToolkitApp.threadSleep(3000L);
                DataAnalysis.sCanbus.write(46, 144, 1, 217);
                // fall through
            case -121:
                // The name spans len - 3 bytes decoded with the platform default charset; with len
                // 3 it is empty.
                String name = new String(data, offset + 3, len - 3);
                HandlerCanbus.canbusVer(name);
                return;
            case 1:
                ObjApp.getMsgView().msg("准备");
                // Leaving step 0 stops the request runnable from sending again.
                this.upgradeStep = 1;
                DataAnalysis.sCanbus.write(46, 217, 1, 129);
                HandlerCanUp.update(2, 1);
                HandlerCanUp.update(1, 100);
                return;
            case 2:
                // Seven bytes cover the type, length, command, size and the three offset bytes.
                if (len < 7 || this.firmware == null) {
                    return;
                }
                // The request carries a chunk size of 0 to 255 and a 24-bit big-endian file
                // offset. For example, bytes 01 02 00 give offset 66048.
                int sz = data[offset + 3] & 255;
                int offsetInFile = ((data[offset + 4] & 255) << 16) | ((data[offset + 5] & 255) << 8) | (data[offset + 6] & 255);
                // fr holds 7 header bytes followed by sz image bytes; with sz 0 only the header is
                // sent.
                byte[] fr = new byte[sz + 7];
                // A request reaching past the end of the image is ignored, so arraycopy never
                // throws.
                if (this.firmware.length < sz + offsetInFile) {
                    return;
                }
                // Example: offset 960 with sz 40 copies image bytes 960 to 999 into fr[7] to
                // fr[46].
                System.arraycopy(this.firmware, offsetInFile, fr, 7, sz);
                // Reply layout is 0x2E, type 217, then length sz + 4 covering the command, three
                // offset bytes and the data. After that come command 0x83, the echoed offset and
                // sz image bytes.
                fr[0] = 46;
                fr[1] = -39;
                fr[2] = (byte) (sz + 4);
                fr[3] = -125;
                fr[4] = data[offset + 4];
                fr[5] = data[offset + 5];
                fr[6] = data[offset + 6];
                DataAnalysis.sCanbus.write(Utils.bytes2Ints(fr));
                return;
            default:
                return;
        }
    }

    // Frames: 0x2E, type, payload length, payload, then the inverted byte sum of type..payload.
    @Override
    public void onReceive(byte[] data) {
        // Null or empty input is ignored and leaves the buffer untouched.
        if (data == null || data.length <= 0) {
            return;
        }
        if (data.length > this.receiveBuffer.length) {
            // Oversized input is split into buffer-sized pieces. For example, 2500 bytes go in as
            // 1024, 1024 and 452.
            for (int pos = 0; pos < data.length; pos += this.receiveBuffer.length) {
                // Each piece goes through the normal path, so buffering and overflow handling
                // apply piece by piece.
                onReceive(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + this.receiveBuffer.length)));
            }
            return;
        }
        int i = this.bufferLength;
        // On overflow everything buffered is dropped, including any partial frame.
        if (i + data.length > 1024) {
            this.bufferLength = 0;
            this.frameEnd = 0;
            this.frameStart = 0;
        }
        // After a possible reset data.length is at most 1024, so the copy always fits.
        System.arraycopy(data, 0, this.receiveBuffer, this.bufferLength, data.length);
        int newLength = this.bufferLength + data.length;
        this.bufferLength = newLength;
        int pendingEnd = this.frameEnd;
        // A frame left incomplete by the previous call now starts at index 0
        if (pendingEnd != 0) {
            // Still short of the checksum byte, so return and keep frameEnd. For example, frameEnd
            // 7 with 5 bytes held waits until at least 8 bytes are present.
            if (pendingEnd >= newLength) {
                return;
            }
            // frameEnd holds the checksum index counted from index 0, so the sum covers indices 1
            // to frameEnd - 1.
            byte cks = this.receiveBuffer[1];
            for (int i4 = 2; i4 < this.frameEnd; i4++) {
                cks = (byte) (cks + this.receiveBuffer[i4]);
            }
            if (((byte) (~cks)) == this.receiveBuffer[this.frameEnd]) {
                sendHandshake();
                handleFrame(this.receiveBuffer, 1, this.frameEnd - 1);
                // frameStart moves past the checksum so the scan below starts after this frame.
                this.frameStart = this.frameEnd + 1;
            } else {
                // On a bad checksum the 0x2E at index 0 is skipped and the scan restarts from
                // index 1.
                this.frameStart = 1;
            }
            this.frameEnd = 0;
        }
        // Scanning stops two bytes short of the end so the length byte at frameStart + 2 is always
        // within the data.
        int scanEnd = this.bufferLength - 2;
        while (true) {
            int start = this.frameStart;
            if (start >= scanEnd) {
                break;
            }
            byte[] buf = this.receiveBuffer;
            // Any byte other than 0x2E is stepped over by the increment at the end of the loop.
            if ((buf[start] & 255) == 46) {
                // The checksum index is start + length + 3. A length byte of 4 puts it at start +
                // 7, making an 8-byte frame.
                int cksOffset = (buf[start + 2] & 255) + 3;
                this.frameEnd = cksOffset;
                int cksIndex = start + cksOffset;
                this.frameEnd = cksIndex;
                if (cksIndex >= this.bufferLength) {
                    // An incomplete frame stores its checksum offset relative to its own start,
                    // which becomes index 0 after the compaction below.
                    this.frameEnd = cksIndex - start;
                    break;
                }
                // The sum starts at the type byte and runs up to, but not including, the checksum,
                // the same range as in the resume path.
                byte cks2 = buf[start + 1];
                for (int i9 = start + 2; i9 < this.frameEnd; i9++) {
                    cks2 = (byte) (cks2 + this.receiveBuffer[i9]);
                }
                if (((byte) (~cks2)) == this.receiveBuffer[this.frameEnd]) {
                    // The acknowledgement goes out before the frame is handled.
                    sendHandshake();
                    handleFrame(this.receiveBuffer, this.frameStart + 1, (this.frameEnd - this.frameStart) - 1);
                    // frameStart takes the checksum index so the increment at the end of the loop
                    // lands on the byte after the frame.
                    this.frameStart = this.frameEnd;
                } else {
                    // Together with the increment at the end of the loop, this moves two bytes
                    // past the rejected 0x2E.
                    this.frameStart++;
                }
                this.frameEnd = 0;
            }
            this.frameStart++;
        }
        // Unconsumed bytes move to index 0, where the resume path above expects a pending frame.
        int consumed = this.frameStart;
        // Example: bufferLength 20 and frameStart 15 leave 5 bytes, which move to indices 0 to 4.
        // An incomplete frame stopped the scan at its 0x2E, so that byte lands at index 0.
        if (consumed != 0) {
            int remaining = this.bufferLength - consumed;
            this.bufferLength = remaining;
            if (remaining != 0) {
                byte[] buf = this.receiveBuffer;
                System.arraycopy(buf, consumed, buf, 0, remaining);
            }
            this.frameStart = 0;
        }
    }

    /**
     * Has no body; all upgrade state is set up in cmd.
     */
    @Override
    public void in() {
    }
}
