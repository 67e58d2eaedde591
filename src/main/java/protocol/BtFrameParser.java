/*
 * Reassembles the byte stream from the Bluetooth module into frames delimited by CR LF and turns
 * each frame's two-letter command into calls on HandlerBt, DataBt and ToolkitDev. onReceive
 * appends each chunk to a fixed 1024-byte buffer and scans it using scanPos, lineStart and
 * inFrame, which persist between calls. It hands each completed payload to handleFrame, then moves
 * the unconsumed tail to the start of the buffer. handleFrame dispatches on the first byte (M, R,
 * I, P, G) and then on the second, cutting fixed offsets out of the frame for media, call, phone
 * and phonebook data. Empty reads on chip 3 are counted, and enough of them trigger a native
 * Bluetooth reset.
 */
package protocol;

import dev.ToolkitDev;
import android.os.SystemClock;
import android.util.Log;

import com.valdetra.jni.ControlNative;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import module.bt.DataBt;
import module.bt.HandlerBt;
import util.IReceiver;
import util.Print;
import chip.DataChip;
import app.ToolkitApp;
import app.ObjApp;

import util.log.LogType;

/**
 * 蓝牙数据帧解析器，管理传入的字节数据流。
 * <p>
 * 该类缓冲传入的字节，按回车换行（CR LF）切分出数据帧，并根据帧头分发处理。
 * </p>
 *
 * <h3>主要功能：</h3>
 * <ul>
 *   <li>将传入的字节作为数据帧缓冲。</li>
 *   <li>解析帧标记以正确处理数据。</li>
 *   <li>缓冲区将溢出时清空缓冲区并重置帧状态。</li>
 * </ul>
 *
 * @see IReceiver
 */
public class BtFrameParser implements IReceiver {
    /**
     * handleFrame sets this from SystemClock.elapsedRealtime on every "RB" frame, so it holds
     * milliseconds since boot and is not affected by changes to the wall clock.
     */
    public long lastEventTime = 0;

    /**
     * 缓冲区，用于临时存储传入的字节。
     */
    public final byte[] buffer = new byte[1024];
    /**
     * 当前在缓冲区中的总字节长度。
     */
    public int bufferLength = 0;
    /**
     * 当前行在缓冲区中的起始位置。
     */
    public int lineStart = 0;
    /**
     * 扫描在缓冲区中的当前位置。
     */
    public int scanPos = 1;
    /**
     * 指示当前是否正在处理数据帧。
     */
    public boolean inFrame = false;
    /**
     * GF 帧计数，收到 GE 时清零。
     */
    public int frameCount = 0;
    /**
     * Counts empty reads on chip 3 that each consumed a resetPending flag. handleFrame zeroes it
     * on every frame, so only three such reads with no frame between them reach the reset.
     */
    public int emptyReads = 0;
    /**
     * Static, so one flag is shared by every instance. Each counted empty read clears it, so it
     * must be raised again before the next empty read is counted.
     */
    public static boolean resetPending = false;
    /**
     * Cached result of isCjkLocale, read by joinText. It is refreshed only at construction and on
     * "MG3" and "IB" frames, so a locale change takes effect at those points.
     */
    public boolean cjkLayout = true;

    /**
     * 清除当前媒体信息：将歌曲标题、专辑名称和歌曲艺术家设为 null。
     */
    public final void clearMediaInfo() {
        // Called when an "IA" frame returns the phone to state 0, so stale track metadata is not
        // kept after the phone goes back to state 0.
        HandlerBt.btAvId3Title(null);// 清除歌曲标题
        HandlerBt.btAvId3Album(null);// 清除专辑名称
        HandlerBt.btAvId3Artist(null);// 清除歌曲艺术家
    }

    /**
     * 初始化 BtFrameParser 的新实例。
     */
    public BtFrameParser() {
        // Computes the locale check once up front so joinText does not have to query the locale
        // for every phonebook frame.
        this.cjkLayout = isCjkLocale();
    }

    /**
     * 处理传入的字节数组并解析数据帧。
     * <p>
     * 当从数据源接收到新的字节数据时，调用此方法；无数据时休眠 100 毫秒。
     * </p>
     *
     * @param bytes 传入数据帧的字节数组。
     */
    @Override
    public void onReceive(byte[] bytes) {
        // 无数据
        if (bytes == null || bytes.length == 0) {
            // 系统控制，休眠
            ToolkitApp.threadSleep(100L);//休眠100毫秒
            // 芯片代码是 3 并且 resetPending，空数据接收蓝牙复位处理
            if (DataChip.getChipId() == 3 && resetPending) {
                // An empty read is counted only while a reset is pending, and the flag is cleared
                // at once, so three separate pending flags are needed to reach the reset.
                this.emptyReads++;//空数据读取
                resetPending = false;
                if (this.emptyReads == 3) {//（收到空数据 复位蓝牙）
                    Print.screenMsg("收到空数据 复位蓝牙！！！");
                    // fyt 重置蓝牙
                    ControlNative.getInstance().fytResetBluetooth();
                    // Restarts the count after the native reset, so the next reset again needs
                    // three counted empty reads.
                    this.emptyReads = 0;//空数据读取
                }
            }
        } else {
            // 超过缓冲区，将缓冲区重置为 0 扫描位置起始行
            if (this.bufferLength + bytes.length > 1024) {
                // A chunk that would push the buffer past 1024 bytes discards everything buffered,
                // including a half-received frame, and restarts scanning. For example, 1000
                // buffered bytes plus a 30-byte chunk leave only those 30 bytes.
                this.bufferLength = 0;
                this.scanPos = 1;
                this.lineStart = 0;
                this.inFrame = false;
            }
            // 连接 bytes 到 缓冲区最后面
            System.arraycopy(bytes, 0, this.buffer, this.bufferLength, bytes.length);
            // 缓冲区长度+字节长度
            this.bufferLength += bytes.length;
            // 扫描位置大于等于，缓冲区长度
            if (this.scanPos >= this.bufferLength) {
                // scanPos starts at 1 and the test reads buffer[scanPos-1] and buffer[scanPos], so
                // a one-byte buffer cannot hold a CR LF pair yet.
                return;
            }
            // 扫描位置小于缓冲区长度
            while (this.scanPos < this.bufferLength) {
                // Frames arrive as CR LF payload CR LF. Trace "\r\nMA\r\n" in an empty buffer: the
                // first pair matches at scanPos 1 with inFrame false, so handleFrame receives the
                // one byte before the LF (the CR itself), lineStart becomes 0 and inFrame becomes
                // true. The second pair matches at scanPos 5; 5-0 is not below 5, so handleFrame
                // gets offset 2 and length 5-0-3=2, which is "MA", and lineStart becomes 6. Two
                // pairs less than 5 apart would leave a payload under 2 bytes, so the later pair
                // becomes the new opening instead.
                byte[] byteArray = this.buffer;
                // 当前索引 -1 == 13 && 当前索引 == 10 回车换行
                if (byteArray[this.scanPos - 1] == 13 && byteArray[this.scanPos] == 10) {
                    // 不在帧中
                    if (!this.inFrame) {
                        // 处理帧
                        handleFrame(byteArray, this.lineStart, this.scanPos - this.lineStart);
                        // 行开始 = 扫描位置-1
                        this.lineStart = this.scanPos - 1;
                        // 在帧中
                        this.inFrame = true;
                    } else {
                        // 扫描位置-行开始 小于5
                        if (this.scanPos - this.lineStart < 5) {
                            // 行开始 = 扫描位置-1
                            this.lineStart = this.scanPos - 1;
                        } else {
                            // 不在帧中
                            this.inFrame = false;
                            // 处理数据帧：从行开始+2 起，长度为 扫描位置-行开始-3
                            handleFrame(byteArray, this.lineStart + 2, this.scanPos - this.lineStart - 3);
                            // 行开始 = 扫描位置+1
                            this.lineStart = this.scanPos + 1;
                        }
                    }
                    // 忽略 LF
                    this.scanPos++;
                }
                // 扫描位置+1
                this.scanPos++;
            }
            // 开始位置不等于0
            if (this.lineStart != 0) {
                // 开始位置 == 缓冲区长度
                if (this.lineStart == this.bufferLength) {
                    // 缓冲区长度为0
                    this.bufferLength = 0;
                } else {
                    // 缓冲区长度 = 缓冲区长度 - 开始位置
                    this.bufferLength -= this.lineStart;
                    // 将剩余数据移到缓冲区开头
                    System.arraycopy(this.buffer, this.lineStart, this.buffer, 0, this.bufferLength);
                }
                // 开始位置为0
                this.lineStart = 0;
            }
            // 缓冲区长度大于1
            if (this.bufferLength > 1) {
                // 扫描位置 = 缓冲区长度
                this.scanPos = this.bufferLength;
                // The compaction above moved lineStart to index 0. Setting scanPos to the kept
                // length makes the next call first test the last kept byte against the first new
                // byte, so a CR and LF split across two chunks still match.
                return;
            }
            // 扫描位置重置为 1
            this.scanPos = 1;
        }
    }

    /**
     * Builds one display line from a phonebook text and two extra fields. Hebrew (code "he" or the
     * legacy "iw") appends each non-empty field after a space. CJK appends first directly and puts
     * second in front. Other locales join with spaces. For "A", "B", "C", CJK gives "CAB" and the
     * others give "A B C". second is added in the CJK and other branches even when it is empty.
     */
    public String joinText(String text, String first, String second) {
        String language = Locale.getDefault().getLanguage();

        // 处理希伯来语（保留空格）
        if ("he".equalsIgnoreCase(language) || "iw".equalsIgnoreCase(language)) {
            if (!first.isEmpty()) text += " " + first;
            if (!second.isEmpty()) text += " " + second;
            return text;
        }

        // 使用缓存的cjkLayout判断
        if (cjkLayout) {
            // CJK：
            if (!first.isEmpty()) text += first;
            text = second + text;
        } else {
            // 其他语言：
            if (!first.isEmpty()) text += " " + first;
            if (!text.isEmpty()) text += " ";  // 空格分隔主文本和第二字段
            text += second;
        }

        return text;
    }

    /**
     * Returns true only for the Japanese, Korean and Chinese language codes. The scriptType values
     * matter only in differing from 1. Locale.CHINA's language is "zh", so Traditional Chinese
     * locales count as well.
     */
    public boolean isCjkLocale() {
        String language = Locale.getDefault().getLanguage();
        int scriptType = 1;

        if (Locale.JAPANESE.getLanguage().equals(language)) {
            scriptType = 4;
        } else if (Locale.KOREAN.getLanguage().equals(language)) {
            scriptType = 5;
        } else if (Locale.CHINA.getLanguage().equals(language)) {
            scriptType = 3;
        }

        return scriptType != 1;
    }

    /**
     * 处理缓冲区中的数据帧。
     *
     * @param bytes  包含帧数据的字节数组。
     * @param index  开始处理帧的索引。
     * @param length 帧数据的长度。
     */
    public final void handleFrame(byte[] bytes, int index, int length) {
        // 日志
        Log.e("BT", "IVT DATA : " + Print.hex(bytes, index, length));
        // 写入日志
        ObjApp.getMsgView().msg(LogType.BT, Print.hex(bytes, index, length));
        // Any frame, even one too short to dispatch, counts as activity and restarts the
        // empty-read count kept by onReceive.
        this.emptyReads = 0;
        // Every command is two bytes, so shorter frames, such as the lone CR passed for an opening
        // pair, are only logged.
        if (length < 2) {
            return;
        }
        switch (bytes[index]) {
            // M : 媒体命令
            case 'M':
                switch (bytes[index + 1]) {
                    // 设置音乐播放状态
                    case 'A':
                        HandlerBt.btAvPlayState(0);
                        break;
                    case 'X':
                        if (length > 15) {
                            // The type is compared as a raw byte value, so only byte 0x01 selects
                            // the update, not the character '1'. Bytes index+3 to index+14 go to
                            // phoneMacAddr and the rest to phoneName; for example, a 20-byte frame
                            // gives a 5-byte name.
                            int type = bytes[index + 2] & 0xff;
                            String contactName = new String(bytes, index + 3, 12);
                            String deviceName = new String(bytes, index + 15, length - 15);
                            if (type == 1) {
                                HandlerBt.phoneMacAddr(contactName);
                                HandlerBt.phoneName(deviceName);
                            }
                        }
                        break;
                    // 设置音乐播放状态
                    case 'B':
                        HandlerBt.btAvPlayState(1);
                        break;
                    case 'C':
                        // 设置唱片状态
                        HandlerBt.hfp(1);
                        break;
                    case 'D':
                        // 设置唱片状态
                        HandlerBt.hfp(0);
                        break;
                    case 'G':
                        // Maps the third byte '0' to '6' onto phone states 0, 0, 1, 2, 3, 4 and 5.
                        // Other bytes are ignored.
                        if (length <= 2) {
                            break;
                        }
                        // 设置电话状态
                        switch (bytes[index + 2]) {
                            case '0':
                            case '1':
                                HandlerBt.btPhoneState(0);
                                break;
                            case '2':
                                HandlerBt.btPhoneState(1);
                                break;
                            case '3':
                                HandlerBt.btPhoneState(2);
                                // Refreshes the cached locale check so that later phonebook lines
                                // are joined for the current locale.
                                this.cjkLayout = isCjkLocale();
                                break;
                            case '4':
                                HandlerBt.btPhoneState(3);
                                break;
                            case '5':
                                HandlerBt.btPhoneState(4);
                                break;
                            case '6':
                                HandlerBt.btPhoneState(5);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'M':
                        if (length > 2) {
                            // The artist is decoded as UTF-8, while the album and title below use
                            // the platform default charset.
                            String artist = "";
                            try {
                                artist = new String(bytes, index + 2, length - 2, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            HandlerBt.btAvId3Artist(artist);
                        }
                        break;
                    case 'U':
                        // Only a third byte '4' reports playing; a missing or different third byte
                        // reports state 0.
                        if (length > 2 && bytes[index + 2] == '4') {
                            HandlerBt.btAvPlayState(1);
                        } else {
                            HandlerBt.btAvPlayState(0);
                        }
                        break;
                    case 'Z':
                        if (length > 2) {
                            HandlerBt.btAvId3Album(new String(bytes, index + 2, length - 2));
                        }
                        break;
                    case 'N':
                        if (length > 2) {
                            String title = new String(bytes, index + 2, length - 2);
                            HandlerBt.btAvId3Title(title);
                        }
                        break;
                }
                break;
            case 'R':
                switch (bytes[index + 1]) {
                    case 'B':
                        // elapsedRealtime keeps counting during deep sleep, so intervals measured
                        // from this stay valid across sleep.
                        this.lastEventTime = SystemClock.elapsedRealtime();
                        break;
                    case 'N':
                        // Fields are separated by '|': field 0 is the title, 1 the artist, 3 the
                        // track and 4 the total; field 2 is not read. "T|A|x|3|10" sets all four.
                        // split drops trailing empty fields, so "T|A|" yields two fields and sets
                        // nothing. A non-numeric track is caught after the title and artist were
                        // already set.
                        try {
                            String response = new String(bytes, index + 2, length - 2, "UTF-8");
                            // 分割数组
                            String[] args = response.split("\\|");
                            // 数组长度 > 2
                            if (args.length > 2) {
                                // 设置歌曲标题
                                HandlerBt.btAvId3Title(args[0]);
                                // 设置歌曲歌手
                                HandlerBt.btAvId3Artist(args[1]);
                            }
                            // 数组长度 > 4
                            if (args.length > 4) {
                                HandlerBt.btAvPlayTrack(Integer.parseInt(args[3]));
                                HandlerBt.btAvTotalTrack(Integer.parseInt(args[4]));
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        break;
                    case 'P':
                        // Expects exactly two numeric fields, such as "30|200" for play time and
                        // total time; any other field count is ignored.
                        try {
                            String response = new String(bytes, index + 2, length - 2, "UTF-8");
                            // 分割数组 |
                            String[] args = response.split("\\|");
                            if (args.length == 2) {
                                HandlerBt.btAvPlayTime(Integer.parseInt(args[0]));
                                HandlerBt.btAvTotalTime(Integer.parseInt(args[1]));
                            }
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        break;
                }
                break;
            case 'I':
                // 电话相关命令
                switch (bytes[index + 1]) {
                    case 'A':
                        HandlerBt.btPhoneState(0);
                        clearMediaInfo();
                        break;
                    case 'B':
                        this.cjkLayout = isCjkLocale();
                        // Needs 12 bytes after the command, which are passed to phoneMacAddr.
                        // State 2 is set only when they are present.
                        if (length < 14) {
                            break;
                        }
                        String res = new String(bytes, index + 2, 12);
                        HandlerBt.phoneMacAddr(res);
                        HandlerBt.btPhoneState(2);
                        break;
                    case 'C':
                        // 设置电话状态
                        HandlerBt.btPhoneState(3);
                        // State 3 is reported even when the frame carries no number.
                        if (length > 2) {
                            // 蓝牙控制器 设置电话号码
                            HandlerBt.btPhoneNumber(new String(bytes, index + 2, length - 2));
                            break;
                        }
                        break;
                    case 'D':
                    case 'E':
                        // D and E share the number parsing and differ only in the state they
                        // report, 4 or 5.
                        if (bytes[index + 1] == 'E') {
                            HandlerBt.btPhoneState(5);
                        } else {
                            HandlerBt.btPhoneState(4);
                        }
                        String[] numbers = null;

                        // 响应包含 ,
                        if (length > 2 && new String(bytes, index + 2, length - 2).contains(",")) {
                            // 响应，分隔符为 ,
                            numbers = new String(bytes, index + 2, length - 2).split(",");
                        }

                        // 号码 != 空 && 长度 > 1
                        if (numbers != null && numbers.length > 1) {
                            // 蓝牙控制器 设置多个电话号码
                            HandlerBt.btPhoneNumber3Talk(numbers);
                            break;
                        }
                        // 长度 2+
                        if (length > 2) {
                            // 蓝牙控制器 设置电话号码
                            HandlerBt.btPhoneNumber(new String(bytes, index + 2, length - 2));
                            break;
                        }
                        break;
                    case 'F':
                        HandlerBt.btPhoneState(2);
                        // audioEnabled 不为 0 时清除电话号码
                        if (DataBt.sHangClearNum != 0) HandlerBt.btPhoneNumber(null);
                        break;
                    case 'N':
                        // length is already at least 2 here, so this never breaks, and an "IN"
                        // frame with no payload sets an empty name.
                        if (length < 2) {
                            break;
                        }
                        String name = new String(bytes, index + 2, length - 2);
                        HandlerBt.phoneName(name);
                        break;
                    case 'R':
                        HandlerBt.btPhoneState(5);
                        if (length > 2) {
                            HandlerBt.btPhoneNumber(new String(bytes, index + 2, length - 2));
                            break;
                        }
                        break;
                    case 'S':
                        if (length > 2) {
                            HandlerBt.btVer(new String(bytes, index + 2, length - 2));
                        }
                        // After the optional version string, the steps run in a fixed order:
                        // update 19, phone state 0, blank pin code and local name, two AT hash
                        // commands, and then power-on state 1.
                        HandlerBt.update(19, null, null, null);
                        HandlerBt.btPhoneState(0);
                        DataBt.sCmd.pinCode("");
                        DataBt.sCmd.localName("");
                        ToolkitDev.sendBtAtHashCommand(67, 89);
                        ToolkitDev.sendBtAtHashCommand(77, 90);
                        // 设置配对状态
                        HandlerBt.btPowerOn(1);
                        break;
                    case 'W':
                        // The UTF-8 payload is trimmed and passed to phoneBattery.
                        if (length > 2) {
                            try {
                                // 设置电话簿名称
                                HandlerBt.phoneBattery(new String(bytes, index + 2, length - 2, "UTF-8").trim());
                            } catch (UnsupportedEncodingException e4) {
                                e4.printStackTrace();
                            }
                        }
                        break;
                    case 'X':
                        // The payload starts at index+4, skipping two bytes after the command, and
                        // is trimmed before being passed to phoneOperator.
                        if (length < 4) {
                            break;
                        }
                        try {
                            String phoneOperator = new String(bytes, index + 4, length - 4, "UTF-8").trim();
                            Log.e("BT", "---------->> phoneOperator : " + phoneOperator);
                            HandlerBt.phoneOperator(phoneOperator);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 'Y':
                        // The trimmed payload is parsed as an integer for phoneSignalLevel. Empty
                        // or non-numeric text throws, and the exception is only printed.
                        if (length < 2) {
                            break;
                        }
                        try {
                            int status = Integer.valueOf(new String(bytes, index + 2, length - 2, "UTF-8").trim());
                            //设置呼叫状态
                            HandlerBt.phoneSignalLevel(status);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            case 'P':
                byte pCmd = bytes[index + 1];
                // "PC" sets pbap state 1, and "PB" sets state 2 and parses an entry. Other P
                // commands do nothing.
                if (pCmd != 'B') {
                    if (pCmd == 'C') {
                        HandlerBt.pbapState(1);
                    }
                } else {
                    // 麦克风模式
                    HandlerBt.pbapState(2);
                    int frameEnd = index + length;
                    // Bytes index+5 to index+8 are four ASCII digits: the first two give the text
                    // byte count and the last two the suffix byte count. Bytes index+2 to index+4
                    // are not read. With "0503", 5 text bytes sit at index+9 to index+13 and 3
                    // suffix bytes at index+14 to index+16, so length must be at least 17. All
                    // zeros or any non-digit skips the frame.
                    if (length < 9) {
                        break;
                    }
                    int digit1 = bytes[index + 5] & 255;
                    int digit2 = bytes[index + 6] & 255;
                    int digit3 = bytes[index + 7] & 255;
                    int digit4 = bytes[index + 8] & 255;
                    // 四位 ASCII 数字：前两位为文本字节数，后两位为后缀字节数
                    if ((digit1 != 48 || digit2 != 48 || digit3 != 48 || digit4 != 48) && digit1 >= 48 && digit2 >= 48 && digit3 >= 48 && digit4 >= 48
                            && digit1 <= 57 && digit2 <= 57 && digit3 <= 57 && digit4 <= 57) {
                        int textLength = (digit1 - 48) * 10 + (digit2 - 48);
                        int suffixLength = (digit3 - 48) * 10 + (digit4 - 48);
                        int pos = index + 9;
                        int textEnd = pos + textLength;
                        if (textEnd + suffixLength > frameEnd) {
                            break;
                        }
                        StringBuffer strbuilder = new StringBuffer(textLength);
                        // 按 UTF-8 首字节逐字符解码文本
                        for (int count = 0; pos < textEnd && count < textLength; count++) {
                            char c;
                            if ((bytes[pos] & 0x80) == 0) {
                                c = (char) bytes[pos];
                                pos++;
                            } else if ((bytes[pos] & 0xe0) == 192) {
                                if (pos + 2 > frameEnd) {
                                    break;
                                }
                                c = (char) (((bytes[pos] & 0x3f) << 6) | (bytes[pos + 1] & 0x3f));
                                pos += 2;
                            } else if ((bytes[pos] & 0xf0) == 224) {
                                if (pos + 3 > frameEnd) {
                                    break;
                                }
                                c = (char) (((bytes[pos] & 0x1f) << 12) | ((bytes[pos + 1] & 0x3f) << 6) | (bytes[pos + 2] & 0x3f));
                                pos += 3;
                            } else if ((bytes[pos] & 0xf8) == 240) {
                                if (pos + 4 > frameEnd) {
                                    break;
                                }
                                c = (char) (((bytes[pos + 1] & 0x3f) << 12) | ((bytes[pos + 2] & 0x3f) << 6) | (bytes[pos + 3] & 0x3f));
                                pos += 4;
                            } else {
                                if (pos + 5 > frameEnd) {
                                    break;
                                }
                                c = (char) (((bytes[pos + 2] & 0x3f) << 12) | ((bytes[pos + 3] & 0x3f) << 6) | (bytes[pos + 4] & 0x3f));
                                pos += 5;
                            }
                            strbuilder.append(c);
                        }
                        String suffix;
                        // The suffix bytes immediately after the declared text are decoded as
                        // UTF-8 as a whole.
                        try {
                            suffix = new String(bytes, textEnd, suffixLength, "UTF-8");
                        } catch (UnsupportedEncodingException e5) {
                            e5.printStackTrace();
                            suffix = "";
                        }
                        String head = strbuilder.toString();
                        String middle = "";
                        String tail;
                        // Splits on the first and last '|': "A|B|C" gives head "A", middle "B" and
                        // tail "C"; "A|C" leaves middle empty; "A|B|D|C" gives middle "B|D".
                        // Without a bar, tail is empty.
                        if (!head.isEmpty() && head.contains("|")) {
                            int firstBar = head.indexOf("|");
                            int lastBar = head.lastIndexOf("|");
                            tail = head.substring(lastBar + 1, head.length());
                            if (lastBar > firstBar + 1) {
                                middle = head.substring(firstBar + 1, lastBar);
                            }
                            head = head.substring(0, firstBar);
                        } else {
                            tail = "";
                        }
                        // Sends the locale-ordered line together with the suffix as update 22. For
                        // "A|B|C", a CJK locale gives "CAB" and others give "A B C".
                        HandlerBt.update(22, null, null, new String[]{joinText(head, middle, tail), suffix});
                    }
                }
                break;
            case 'G':
                byte gCmd = bytes[index + 1];
                // "GE" sends update 24 with no data and zeroes frameCount.
                if (gCmd == 'E') {
                    HandlerBt.update(24, null, null, null);
                    this.frameCount = 0;
                } else if (gCmd != 'F') {
                    // "GPB" reads a flag byte at index+15, where '0' or '1' sends update 25. "GU"
                    // takes a name from index+15, so a length of exactly 15 gives an empty name.
                    if (gCmd == 'P' && length > 15 && bytes[index + 2] == 'B') {
                        byte flag = bytes[index + 15];
                        if (flag == '0') {
                            HandlerBt.update(25, 0);
                        } else if (flag == '1') {
                            HandlerBt.update(25, 1);
                        }
                    } else if (gCmd == 'U' && length > 14) {
                        HandlerBt.phoneName(new String(bytes, index + 15, length - 15));
                    }
                } else if (length > 22) {
                    // "GF" frames over 22 bytes: 12 bytes at index+2 form the prefix, one state
                    // byte sits at index+14, and the content runs from index+23; bytes index+15 to
                    // index+22 are skipped. frameCount counts GF frames since the last GE.
                    String prefix = new String(bytes, index + 2, 12);
                    String state = new String(bytes, index + 14, 1);
                    String content = new String(bytes, index + 23, length - 23);
                    this.frameCount++;
                    if (state.equals("0")) {
                        HandlerBt.update(25, 0);
                    } else if (state.equals("1")) {
                        HandlerBt.update(25, 1);
                    }
                    HandlerBt.update(24, new int[]{2}, null, new String[]{prefix, content});
                }
                break;
            default:
                break;
        }
    }
}
