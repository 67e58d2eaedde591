/*
 * Collects bytes from a serial stream in a fixed 1024-byte buffer, finds frames that start with
 * 0x88 0x55, checks their XOR byte and hands each payload to onHandle. onReceive keeps its state
 * between calls. Bytes it has not used stay at the front of buffer. expectedEnd holds the checksum
 * index of a frame whose tail has not arrived yet, so the next call can finish that frame before
 * it scans further. The fields are public and changed in place by each call, so one instance
 * follows one byte stream.
 */
package dev;

import util.IReceiver;
import app.ToolkitApp;

/**
 * 带帧数据校验的基类。
 * <p>
 * 该类负责从输入字节流检测、验证和构造帧。
 * 子类应实现 `onHandle` 来处理每个已验证的帧。帧的结构包括：
 * - 一个起始标识符（在本例中为 `0x88` 和 `0x55`）。
 * - 表示有效负载长度的16位长度字段（不超过 0x200）。
 * - 帧的主要有效负载，其长度由长度字段指定。
 * - 位于末端的校验和字节。
 *
 * <h3> 帧结构 </h3>
 * <pre>
 * | 字节        | 描述                          |
 * |-------------|-------------------------------|
 * | 0           | 开始字节 1 (0x88)             |
 * | 1           | 开始字节 2 (0x55)             |
 * | 2-3         | 16位长度字段 n                |
 * | 4 到 n+3    | 帧有效负载                    |
 * | n+4         | 校验和字节（字节 2 到 n+3 的异或） |
 * </pre>
 *
 * @implNote 此类缓冲传入的字节，按顺序处理帧，并基于校验和验证帧的完整性。每个接收到的帧会在实现 `onHandle` 方法中进一步处理。
 * @see IReceiver
 */
public abstract class ReceiverStm8Style implements IReceiver {
    /**
     * 用于存储数据到达过程中直到能够处理完整帧为止的缓冲区。
     */
    public final byte[] buffer = new byte[1024];
    /**
     * 当前缓冲区的长度。
     */
    public int bufferLength = 0;
    /**
     * 缓冲区中用于查找帧起始位置的当前扫描位置。
     */
    public int scanPos = 0;
    /**
     * 预期帧的结束索引，在识别后计算得出。
     */
    public int expectedEnd = 0;

    /**
     * 基于 IReceiver 接口处理下一批字节。
     * <p>
     * 该方法通过将字节累加到内部缓冲区来处理数据的到达，
     * 并根据接收到的字节验证帧头以进行对齐。
     * </p>
     *
     * @param bytes 表示数据的新增字节数组。
     */
    @Override
    public void onReceive(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            // 无数据时休眠 100 毫秒。
            ToolkitApp.threadSleep(100);
            return;
        }

        // 防止缓冲区溢出，如果新数据会超过缓冲区，则重置缓冲区。
        if (this.bufferLength + bytes.length > 1024) {
            // Everything buffered is dropped so the new chunk fits. A frame split across this
            // point is lost, and scanning restarts on the new bytes alone.
            this.bufferLength = 0;
            this.scanPos = 0;
            this.expectedEnd = 0;
        }

        // 将新字节附加到缓冲区中。
        System.arraycopy(bytes, 0, this.buffer, this.bufferLength, bytes.length);
        this.bufferLength += bytes.length;

        // 处理上次未接收完整的帧。
        if (this.expectedEnd != 0) {
            // Here expectedEnd counts from buffer[0], where the previous call moved the partial
            // frame. The checksum byte itself must be present, so a 3-byte payload gives
            // expectedEnd 7 and needs at least 8 buffered bytes.
            if (this.expectedEnd >= this.bufferLength) {
                return;
            }

            // 计算并验证校验和（XOR 校验和）。
            byte checksum = this.buffer[2];
            for (int k = 3; k < this.expectedEnd; k++) {
                checksum ^= this.buffer[k];
            }

            if (checksum == this.buffer[this.expectedEnd]) {
                onHandle(this.buffer, 4, this.expectedEnd - 4);
                // Skipping past the checksum lets the loop below look for the next frame right
                // after this one.
                this.scanPos = this.expectedEnd + 1; // 移动到帧结束
            } else {
                // A bad checksum resumes the scan at index 2, past the 0x88 0x55 that matched.
                // Those two bytes are then dropped by the compaction at the end.
                this.scanPos = 2;
            }
            this.expectedEnd = 0;
        }

        // 确保帧头的四个字节都在缓冲区内。
        int limit = this.bufferLength - 3;
        // When no header is found, scanPos stops at bufferLength - 3, so the last three bytes are
        // kept for a header that is split across two calls.
        while (this.scanPos < limit) {
            if (this.buffer[this.scanPos] == (byte) 0x88 && this.buffer[this.scanPos + 1] == (byte) 0x55) {
                // The high byte is masked after the shift because Java bytes are signed. For
                // example, 0x01 0x2C gives 300.
                this.expectedEnd = ((this.buffer[this.scanPos + 2] << 8) & 0xFF00) |
                        (this.buffer[this.scanPos + 3] & 0xFF);

                // An oversized length means this 0x88 0x55 is not taken as a frame, and scanning
                // goes on at the next byte.
                if (this.expectedEnd <= 0x200) { // 确保长度合理
                    // expectedEnd now indexes the checksum byte. A header at 10 with length 3 puts
                    // the payload at 14..16 and the checksum at 17.
                    this.expectedEnd += (this.scanPos + 4); // 加上帧头

                    if (this.expectedEnd >= this.bufferLength) {
                        // 帧尚未接收完整，记录相对于帧起始的位置
                        this.expectedEnd -= this.scanPos;
                        // Breaking leaves scanPos on the 0x88, so the compaction keeps the whole
                        // partial frame.
                        break;
                    }

                    byte checksum = this.buffer[this.scanPos + 2];
                    for (int k = this.scanPos + 3; k < this.expectedEnd; k++) {
                        checksum ^= this.buffer[k];
                    }

                    if (checksum == this.buffer[this.expectedEnd]) {
                        onHandle(this.buffer, this.scanPos + 4, this.expectedEnd - this.scanPos - 4);
                        // Together with the increment at the bottom of the loop, scanning resumes
                        // on the byte after the checksum.
                        this.scanPos = this.expectedEnd;
                    } else {
                        // With the loop's own increment, a bad checksum skips both the 0x88 and
                        // the 0x55.
                        this.scanPos++;
                    }
                    this.expectedEnd = 0;
                } else {
                    this.expectedEnd = 0;
                }
            }
            this.scanPos++;
        }

        // 如果已经处理了一些数据，则从缓冲区中删除该数据。
        if (this.scanPos != 0) {
            // Consumed bytes are shifted out. For example, 20 buffered bytes with scanPos 15 leave
            // 5 bytes that move to indices 0..4.
            this.bufferLength -= this.scanPos;
            if (this.bufferLength != 0) {
                System.arraycopy(this.buffer, this.scanPos, this.buffer, 0, this.bufferLength);
            }
            this.scanPos = 0;
        }
    }

    /**
     * 当一个经过验证的帧准备好处理时要调用的方法。
     * 子类必须提供对有效载荷数据的具体实现。
     *
     * @param frameBytes 帧的有效载荷字节数组。
     * @param startOfFrame 有效载荷开始的索引。
     * @param lengthOfData 帧有效载荷的长度。
     */
    public abstract void onHandle(byte[] frameBytes, int startOfFrame, int lengthOfData);
}
