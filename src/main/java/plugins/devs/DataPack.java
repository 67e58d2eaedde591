/*
 * Byte-by-byte frame parser base. Subclasses supply the header bytes, length decoding and
 * checksum. loading moves each byte through header match, an optional type byte, length, payload
 * and checksum, and returns 1 when a frame is complete. ready must run first so header is set.
 * Nothing resets on success; clear resets the parser between frames.
 */
package plugins.devs;

import android.annotation.SuppressLint;
import android.util.SparseArray;

@SuppressLint("UseSparseArrays")
public abstract class DataPack {
    /** 校验头 判断true为验证*/
    SparseArray<Boolean> checkHeader = new SparseArray<Boolean>();

    /** 长度解析 单字节*/
    public abstract boolean dataCount(int ch);

    /** 长度*/
    public Integer len;
    /** 类型*/
    public Integer type;
    /** 校验头 一般是开头固定的*/
    int[] header = null;
    /** 数据*/
    public int[] data = new int[512];
    /** 已加载数量*/
    Integer loaded = 0;
    /** 循环使用数据*/
    public int[] recycles = null;

    /**
     * Runs on the first byte after the payload is full; true completes the frame and false clears
     * it and gives -1.
     */
    public abstract boolean checksum(int ch);

    /** 加载单字节 返回1为完成, -1为校验失败, -2为头部不匹配*/
    public int loading(int ch) {
        int result = 0;
        // Masks to one byte so sign-extended input compares equal to header values.
        ch &= 0xFF;
        if (!execCheck()) {// 没有头部校验
            // Needs len set by execCheck; once loaded reaches len, further bytes are ignored and
            // return 0.
            if (loaded < len) {
                data[loaded++] = ch;
                if (loaded.intValue() == len.intValue()) {
                    result = 1;
                }
            }
        } else {
            if (checkHeader.size() == header.length) {
                if (typeBefore() && type == null) {// 类型
                    type(ch);
                } else if (len == null) {// 长度
                    dataCount(ch);
                    // A decoded length below 0 or above the 512-entry buffer drops the frame.
                    if (len != null && (len < 0 || len > data.length)) {// 长度超出缓冲区
                        clear();
                        result = -1;
                    }
                } else if (loaded < len) {// 加载
                    data[loaded++] = ch;
                    // With fixedDataLength true the frame ends at the last data byte and no
                    // checksum byte is read.
                    if (fixedDataLength() && loaded.intValue() == len.intValue()) {
                        // 长度校验
                        result = 1;
                    }
                } else {
                    final boolean checksum = checksum(ch);
                    if (checksum) {
                        result = 1;
                    } else {// 校验值失败
                        clear();
                        result = -1;
                    }
                }
            } else {
                result = -2;
                // 头部校验
                final int hb = checkHeader.size();
                // On a mismatch partway through the header, the match restarts and this byte is
                // retried as the first header byte. Example: with header 88 55, input 88 88 55
                // matches on the second 88. A mismatch at the start returns -2.
                if ((header[hb] & 0xFF) == ch) {
                    checkHeader.put(hb, true);
                    result = 0;
                } else if (checkHeader.size() > 0) {
                    checkHeader.clear();
                    result = loading(ch);
                }
            }
        }
        return result;
    }

    /** 初始化头部数据*/
    public void ready() {
        this.header = header();
    }

    /**清除所有状态*/
    public void clear() {
        checkHeader.clear();
        len = null;
        loaded = 0;
        type = null;
    }

    /** 回收数据 不回收返回只有长度的数组即可*/
    protected int[] recycle(int id) {
        return new int[] { id };
    }

    /** 设置头部数据 一般是开头固定的 */
    public abstract int[] header();

    /** 类型是否在 数据之前 true则读取加载后面一个字节进行 type 对比*/
    public boolean typeBefore() {
        return false;
    }

    /** true执行checkHeader*/
    protected boolean execCheck() {
        return true;
    }

    /** 执行类型 ch为type 返回判断是否正确*/
    public boolean type(int ch) {
        type = ch;
        return type != null;
    }

    /** 数据长度是都是固定值 , true 则判断len的值*/
    public boolean fixedDataLength() {
        return false;
    }
}
