/*
 * Decodes frames from the TPMS serial port into DataTpms.DATA and main-module updates. onReceive
 * appends each read to buffer, finds 0x2E headers, checks the NOT-of-sum checksum and passes the
 * type, length and data bytes to parseFrame. A frame cut off by the end of a read waits at index
 * 0, with frameEnd set, until a later read completes it. parseFrame caches the four data bytes of
 * type 0x23 in slots 1 to 4 and of type 0x22 in slots 5 to 8, each sent to HandlerMain.update
 * under its own code, while type 0x26 goes straight to DataTpms.MCLS. register replays slots 1 to
 * 8.
 */
package module.tpms;

import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import dev.DataDev;

public class TPMS_0007_DZSJ extends TpmsBase implements IReceiver {
    /**
     * Zero while scanning. Between calls it is nonzero only for an unfinished frame, holding its
     * checksum index counted from the 0x2E header at index 0.
     */
    public int frameEnd = 0;
    /**
     * Next index to examine, reset to 0 once consumed bytes are shifted out.
     */
    public int position = 0;
    public final byte[] buffer = new byte[1024];
    /**
     * Count of valid bytes in buffer.
     */
    public int length = 0;

    @Override
    public void out() {
        DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
    }

    /**
     * offset points at the type byte. Data starts at offset + 2, and length covers the type,
     * length and data bytes but not the checksum.
     */
    public void parseFrame(byte[] bArr, int offset, int length) {
        ObjApp.getMsgView().log("radar data = " + Print.hex(bArr, offset, length));
        // Types 35, 38 and 34 are 0x23, 0x26 and 0x22; any other type is only logged. The cached
        // branches read data bytes offset + 2 to offset + 5.
        switch (bArr[offset] & 255) {
            case 35:
                int[] iArr = DataTpms.DATA;
                int frontLeft = bArr[offset + 2] & 0xff;
                // Slot values are unsigned 0-255. HandlerMain.update is called only when a value changes.
                if (iArr[1] != frontLeft) {
                    iArr[1] = frontLeft;
                    // Handler codes are slot + 13: 14 to 17 for slots 1 to 4 here, and 18 to 21
                    // for slots 5 to 8 below.
                    HandlerMain.update(14, frontLeft);
                }
                int frontMidLeft = bArr[offset + 3] & 0xff;
                if (iArr[2] != frontMidLeft) {
                    iArr[2] = frontMidLeft;
                    HandlerMain.update(15, frontMidLeft);
                }
                int frontMidRight = bArr[offset + 4] & 0xff;
                if (iArr[3] != frontMidRight) {
                    iArr[3] = frontMidRight;
                    HandlerMain.update(16, frontMidRight);
                }
                int frontRight = bArr[offset + 5] & 0xff;
                if (iArr[4] != frontRight) {
                    iArr[4] = frontRight;
                    HandlerMain.update(17, frontRight);
                    return;
                }
                return;
            case 38:
                // Type 38 is forwarded as it arrives and is not cached in DataTpms.DATA.
                ModuleCallbackList.update(DataTpms.MCLS, 9, bArr[offset + 2] & 0xff, bArr[offset + 3] & 0xff);
                return;
            case 34:
                int[] iArr2 = DataTpms.DATA;
                int rearLeft = bArr[offset + 2] & 0xff;
                if (iArr2[5] != rearLeft) {
                    iArr2[5] = rearLeft;
                    HandlerMain.update(18, rearLeft);
                }
                int rearMidLeft = bArr[offset + 3] & 0xff;
                if (iArr2[6] != rearMidLeft) {
                    iArr2[6] = rearMidLeft;
                    HandlerMain.update(19, rearMidLeft);
                }
                int rearMidRight = bArr[offset + 4] & 0xff;
                if (iArr2[7] != rearMidRight) {
                    iArr2[7] = rearMidRight;
                    HandlerMain.update(20, rearMidRight);
                }
                int rearRight = bArr[offset + 5] & 0xff;
                if (iArr2[8] != rearRight) {
                    iArr2[8] = rearRight;
                    HandlerMain.update(21, rearRight);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onReceive(byte[] bArr) {
        if (bArr == null || bArr.length <= 0) {
            // A null or empty read pauses 100 ms, logs, and leaves the buffer untouched.
            ToolkitApp.threadSleep(100);
            ObjApp.getMsgView().log("radar data is null");
            return;
        }
        // If the new data would overflow 1024 bytes, all buffered bytes and any half-received
        // frame are dropped.
        if (this.length + bArr.length > 1024) {
            this.length = 0;
            this.position = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(bArr, 0, this.buffer, this.length, bArr.length);
        this.length += bArr.length;
        // 上次未收完的帧已移到缓冲区开头，frameEnd为其结束位置
        if (this.frameEnd != 0) {
            // Wait until the checksum byte at frameEnd has arrived.
            if (this.frameEnd >= this.length) {
                return;
            }
            // The pending frame header sits at index 0. The checksum is the bitwise NOT of the
            // byte sum of type, length and data.
            byte sum = this.buffer[1];
            for (int i = 2; i < this.frameEnd; i++) {
                sum += this.buffer[i];
            }
            int checksumIndex = this.frameEnd;
            if (((byte) (~sum)) == this.buffer[checksumIndex]) {
                // Offset 1 is the type byte, and frameEnd - 1 covers the type, length and data
                // bytes.
                parseFrame(this.buffer, 1, checksumIndex - 1);
                // The scan loop starts here without a ++, so it begins right after the checksum.
                this.position = this.frameEnd + 1;
            } else {
                // On a bad checksum, scanning resumes just after the old header byte.
                this.position = 1;
            }
            this.frameEnd = 0;
        }
        // Example: with 10 bytes buffered, positions 0 to 7 are tried, so start + 2 stays in
        // range.
        int scanEnd = this.length - 2;
        // At least the type and length bytes must follow a header before it is examined.
        while (this.position < scanEnd) {
            int start = this.position;
            // 帧格式: 0x2E, 类型, 长度, 数据..., 校验
            if (this.buffer[start] == 46) {
                // The length byte is unsigned and at most 255, so a frame spans at most 259 bytes.
                int payloadLength = this.buffer[start + 2] & 255;
                this.frameEnd = payloadLength;
                if (payloadLength <= 512) {
                    // frameEnd is the checksum index. Example: a header at 10 with length 4 gives
                    // 10 + 3 + 4 = 17. For type 0x23 and data 1, 2, 3, 4, the sum is 0x31 and the
                    // checksum is 0xCE.
                    this.frameEnd = payloadLength + (start + 3);
                    if (this.frameEnd >= this.length) {
                        // 帧未收完，记下相对帧头的结束位置
                        this.frameEnd -= start;
                        break;
                    }
                    byte sum = this.buffer[start + 1];
                    for (int i = start + 2; i < this.frameEnd; i++) {
                        sum += this.buffer[i];
                    }
                    if (((byte) (~sum)) == this.buffer[this.frameEnd]) {
                        parseFrame(this.buffer, start + 1, this.frameEnd - start - 1);
                        // After the ++ below, scanning resumes just past the checksum. A bad
                        // checksum skips the header and type bytes.
                        this.position = this.frameEnd;
                    } else {
                        this.position++;
                    }
                    this.frameEnd = 0;
                } else {
                    this.frameEnd = 0;
                }
            }
            this.position++;
        }
        // Nothing is shifted when position is 0, which happens when fewer than three bytes are
        // buffered or an unfinished frame already starts at index 0.
        int consumed = this.position;
        if (consumed != 0) {
            // Consumed bytes are dropped, and an incomplete frame is kept at the start of the
            // buffer.
            int remaining = this.length - consumed;
            this.length = remaining;
            if (remaining != 0) {
                byte[] bArr2 = this.buffer;
                System.arraycopy(bArr2, consumed, bArr2, 0, remaining);
            }
            this.position = 0;
        }
    }

    @Override
    public void cmd(int msgId, int[] params, float[] floatData, String[] stringData) {
    }

    @Override
    public void unregister(IModuleCallback msg, int what) {
    }

    @Override
    public void register(IModuleCallback request, int what, int mask) {
        // request and mask are not used, and codes outside 1 to 8 send nothing.
        switch (what) {
            case 1:
                // The cached value goes to all slots, not only the requester. Codes 1-8 read
                // DataTpms.DATA at the same index.
                ModuleCallbackList.update(DataTpms.MCLS, 1, DataTpms.DATA[1]);
                return;
            case 2:
                ModuleCallbackList.update(DataTpms.MCLS, 2, DataTpms.DATA[2]);
                return;
            case 3:
                ModuleCallbackList.update(DataTpms.MCLS, 3, DataTpms.DATA[3]);
                return;
            case 4:
                ModuleCallbackList.update(DataTpms.MCLS, 4, DataTpms.DATA[4]);
                return;
            case 5:
                ModuleCallbackList.update(DataTpms.MCLS, 5, DataTpms.DATA[5]);
                return;
            case 6:
                ModuleCallbackList.update(DataTpms.MCLS, 6, DataTpms.DATA[6]);
                return;
            case 7:
                ModuleCallbackList.update(DataTpms.MCLS, 7, DataTpms.DATA[7]);
                return;
            case 8:
                ModuleCallbackList.update(DataTpms.MCLS, 8, DataTpms.DATA[8]);
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int msgType, int[] intData, float[] floatData, String[] stringData) {
        return null;
    }

    @Override
    public void in() {
    }
}
