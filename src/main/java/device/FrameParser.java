/*
 * Incremental byte-by-byte frame parser shared by the device protocols. A subclass supplies the
 * header, the length rule and the checksum. feed then runs a state machine: match the header
 * bytes, optionally read one marker byte into trailer, get frameLength from readLength, store data
 * in buffer, and finally check the checksum byte. The fields carry state between calls, so one
 * instance serves one byte stream. Call loadHeader before the first feed, and reset after each
 * completed frame, because feed only resets on failure. Subclasses may preset frameLength inside
 * needsHeaderCheck or isVariableLength to get a fixed length.
 */
package device;

import android.annotation.SuppressLint;
import android.util.SparseArray;

/**
 * 数据帧解析工具抽象类<br>
 * <font color="red">注意：反复调用feed(int),完成一帧后, feed()返回 1 且 当前帧 有效数据仍保存在 buffer中</font>
 *
 * <table>
 * <caption>数据帧</caption>
 * <tr>
 * <td>帧头</td>
 * <td>有效数据长度</td>
 * <td>有效数据</td>
 * <td>校验和</td>
 * </tr>
 * </table>
 */
public abstract class FrameParser {

    /**
     * 标记已找到的帧头部的索引<br>
     * 格式为 &lt;数据索引 , 是否匹配成功&gt;
     */
    @SuppressLint("UseSparseArrays")
    public SparseArray<Boolean> matched = new SparseArray<Boolean>();
    /**
     * 帧有效数据长度
     */
    public Integer frameLength;
    /**
     * Filled by loadHeader. feed reads header.length on its header path, so the header must be
     * loaded whenever isVariableLength returns true.
     */
    public int[] header = null;
    /**
     * 有效数据缓存
     */
    public int[] buffer = null;
    /**
     * 已缓存的有效数据数量
     */
    public Integer count = 0;
    public int[] spare = null;
    public Integer trailer = null;

    public FrameParser() {
        // Holds 512 entries; feed rejects any length from readLength that is larger than this.
        buffer = new int[0x200];// 缓冲数据最大容量设为512Bytes
    }

    /**
     * 重置上一帧的缓存数据
     */
    public void reset() {
        // The header is kept, so loadHeader does not need to run again after a reset.
        matched.clear();
        frameLength = null;
        count = 0;
        trailer = null;
    }

    /**
     * 载入帧头
     */
    public void loadHeader() {
        header = getHeader();
    }

    /**
     * 记录帧头后的标记字节
     */
    public boolean setTrailer(int code) {
        trailer = code;
        return trailer != null;
    }

    /**
     * 载入一帧数据进行解析
     *
     * @param value 数据
     * @return <b>1</b>-- 有效完整的一帧可被处理<br>
     * <b>-1</b>-- 该帧数据校验和校验失败<br>
     * <b>-2</b>-- 帧头比较失败丢弃缓存数据<br>
     * <b>0</b>-- 该帧数据正常解析未结束
     */
    public int feed(int value) {
        // 防止负值进入，提前去除符号位
        value &= 0xff;
        // 需要先比较帧头
        if (isVariableLength()) {
            // 帧头尚未全部匹配
            if (matched.size() != header.length) {
                // Entries are added in order 0, 1, ..., so the current size is the index of the
                // next header byte to compare.
                int matchLoc = matched.size();
                if ((header[matchLoc] & 0xff) == value) {
                    matched.put(matchLoc, true);
                    return 0;
                } else {
                    if (matched.size() > 0) {
                        // 发现一个头（部）数据不匹配，重置重新验证
                        matched.clear();
                        // Retries the same byte as a possible start of a new header. Example with
                        // header {0x3c,0xc3} and input 0x3c 0x3c 0xc3: the second 0x3c fails at
                        // position 1, the state clears, the retry matches position 0, and 0xc3
                        // completes the header.
                        return feed(value);
                    }
                    // 首次就不匹配，直接丢弃
                    return -2;
                }
                // 匹配有效数据头部分成功
            } else if (needsHeaderCheck() && trailer == null) {
                /** 继续匹配尾随标记 */
                setTrailer(value);
                // The marker byte is consumed here. Once trailer is non-null this branch is
                // skipped for the rest of the frame.
                return 0;
            } else if (frameLength == null) {
                // 头部分匹配完成后，匹配数据长度（可能是定长）
                readLength(value);
                // frameLength can stay null when readLength needs more than one byte (for example
                // a two-byte length); each such byte returns 0 until the length is known.
                if (frameLength != null && frameLength > buffer.length) {
                    // 长度超出缓冲容量，丢弃该帧
                    reset();
                    return -1;
                }
                return 0;
            } else if (count < frameLength) {
                // 缓存有效数据
                buffer[count++] = value;
                // 有尾随标记时不读取校验和，数据存满即为完整一帧
                if (hasTrailer() && count == frameLength) {
                    // In trailer mode the frame is complete as soon as the data is full, and no
                    // checksum byte is read.
                    return 1;
                }
                return 0;
            } else if (!verifyChecksum(value)) {
                // A checksum failure clears all state, so the next byte starts a new header
                // search.
                reset();
                return -1;
            }
            // On success nothing is cleared. Without a reset, a further byte would be checked as
            // another checksum byte.
            return 1;
        }
        // 不比较帧头，按固定长度收集数据
        if (count >= frameLength) {
            // The fixed-length path needs frameLength set in advance. Extra bytes are ignored
            // until reset.
            return 0;
        }
        buffer[count++] = value;
        if (count != frameLength) {
            return 0;
        }
        return 1;
    }

    /**
     * 计算校验和，在有效数据缓存完成后调用<br>
     *
     * @param checksum 校验和
     * @return true--校验和与预计一致
     */
    public abstract boolean verifyChecksum(int checksum);

    /**
     * 根据帧头后的数据确定有效数据长度（也可默认定长）
     *
     * @param location 数据值
     * @return true--数据长度确定
     */
    public abstract boolean readLength(int location);

    /**
     * @return true---先比较帧头再解析数据，false---不比较帧头，按固定长度收集数据
     */
    public boolean isVariableLength() {
        // Default is header mode; KeyFrameDecoder overrides this to collect fixed-length frames
        // instead.
        return true;
    }

    /**
     * @return true---有效数据存满即为完整一帧，不读取校验和
     */
    public boolean hasTrailer() {
        return false;
    }

    /**
     * 帧头部信息
     *
     * @return HEADER
     */
    public abstract int[] getHeader();

    /**
     * @return true---帧头后还有一个标记字节
     */
    public boolean needsHeaderCheck() {
        return false;
    }
}
