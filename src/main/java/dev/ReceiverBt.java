/*
 * Turns the Bluetooth module's serial output into actions. onReceive appends each read to a fixed
 * 1024-byte buffer, looks for \r\n pairs and passes each payload lying between an opening pair and
 * a closing pair to handleFrame. Unfinished bytes move to the start of the buffer, so the next
 * read can complete them. handleFrame dispatches on the first payload byte and then the second,
 * calling HandlerBt, ModuleBt, KeyEventManager and JumpPage and changing shared DataBt and
 * DataMain state. The call frames share the pending, mediaActive and callbackSet fields with
 * DataBt.phoneVoice and DataMain.resumeChannel, so the order of arrival decides what each frame
 * does.
 */
package dev;

import android.util.Log;
import android.util.SparseArray;

import com.valdetra.jni.ControlNative;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import base.event.KeyEventManager;
import chip.HandlerChip;
import app.DataApp;
import app.ToolkitApp;
import module.bt.CmdRda;
import module.bt.DataBt;
import module.bt.EventBt;
import module.bt.HandlerBt;
import module.bt.ModuleBt;
import module.bt.parser.RdaParser;
import module.main.DataMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.HandlerSound;
import util.JumpPage;
import util.IReceiver;
import util.Utils;

import plugins.CarLink;
import plugins.ZLink;

/**
 * Reassembles the Bluetooth module's byte stream into frames delimited by \r\n. Each frame is
 * handled by its two-letter code, the first two payload bytes read as ASCII (0x43 is 'C', 0x49 is
 * 'I', and so on).
 */
public class ReceiverBt implements IReceiver {

    /**
     * This is the gap between a delimiter's '\r' and its '\n'. The scan looks back this far from
     * each '\n', an opening records i minus it, and a closing sets the next frame start to i plus
     * it.
     */
    private static final int INDEX_OFFSET = 1;
    /**
     * bufferPos is the count of valid bytes. frameStart and scanPos are indices into this buffer
     * and are reset together.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * Counts the valid bytes from index 0; anything at or past this index is stale.
     */
    public int bufferPos = 0;

    public int frameStart = 0;
    /**
     * Index of the next '\n' candidate. It starts at 1, so the first pair tested is buffer[0] and
     * buffer[1], and onReceive keeps it at least 1.
     */
    public int scanPos = 1;

    /**
     * inFrame is true between an opening delimiter and its close, and frameStart then holds the
     * index of the opening '\r'.
     */
    public boolean inFrame = false;
    /**
     * pending is set by a 4-byte "IG" frame and read by "S6". It is cleared by "IC", "ID", "IE",
     * "IF", "S4" and "S5". mediaActive is set whenever the pending path runs, and "IF" clears it.
     */
    public boolean pending = false;
    public boolean mediaActive = false;


    /**
     * When true, this parser stored DataMain.resumeChannel when switching to mode 2. "FF" and
     * "IF" run it once, null it and clear the flag; a runnable not installed here is left alone.
     */
    public boolean callbackSet = false;


    /**
     * Returns the phone, music and gain fields to idle values. "IA", "IJ" and "S1" call this after
     * reporting phone state 0. Some text fields are cleared to "" and others to null.
     */
    public final void reset() {
        // Phonebook state 1 is also what "PC" reports, and play state 0 is what "MA" reports, so
        // after this call both read as those frames leave them.
        HandlerBt.pbapState(1);

        HandlerBt.btAvPlayState(0);
        HandlerBt.phoneName("");
        HandlerBt.phoneOperator("");

        HandlerBt.phoneBattery("");
        HandlerBt.phoneMacAddr(null);

        HandlerBt.btAvId3Title(null);
        HandlerBt.btAvId3Album(null);
        HandlerBt.btAvId3Artist(null);

        // Total time and play time go to 0; the next "MP" sets both again.
        HandlerBt.btAvTotalTime(0);
        HandlerBt.btAvPlayTime(0);
    }

    /**
     * Bytes must arrive in stream order. Each call resumes scanning at scanPos and leaves buffer,
     * bufferPos, inFrame and scanPos ready for the next call.
     */
    @Override
    public void onReceive(byte[] info3) {
        if (info3 == null || info3.length == 0) {
            // An empty read pauses the calling thread for 100 ms and buffers nothing.
            ToolkitApp.threadSleep(100L);
            return;
        }

// 缓冲区溢出保护，重置时也清理 scanPos
        if (bufferPos + info3.length > buffer.length) {
            // Everything buffered is dropped, including a partly received frame, and the buffer
            // does not grow. Parsing restarts at the next delimiter.
            bufferPos = 0;
            scanPos = 1;
            frameStart = 0;
            inFrame = false;
        }

        // Appends after the bytes kept by the previous call, so a frame, or even a single \r\n
        // pair, can span several reads.
        System.arraycopy(info3, 0, buffer, bufferPos, info3.length);
        bufferPos += info3.length;

// 从上次扫描位置继续
        if (bufferPos <= scanPos) return; // 新数据不够一对 \r\n，等数据够了再判断
        // Example: one byte arriving into an empty buffer gives bufferPos 1, equal to scanPos, so
        // the early return above skips this loop and the byte waits. Only the two-byte pair counts
        // as a delimiter; a lone '\r' or '\n' inside a payload stays part of it.
        for (int i = scanPos; i < bufferPos; i++) {
            // A delimiter is the pair buffer[i-1] == '\r' and buffer[i] == '\n'. scanPos is at
            // least 1, so i-1 is never negative, and resuming at the previous bufferPos lets a
            // pair that was split across two reads still match.
            if (buffer[i - INDEX_OFFSET] == '\r' && buffer[i] == '\n') {

                if (!inFrame) { // 未在帧内，记录帧起始位置
                    // Until the closing pair arrives, frameStart stays on this '\r'; a payload
                    // shorter than 2 bytes moves it to the later pair instead.
                    inFrame = true;
                    // Bytes before this '\r' belong to no frame; the move at the end copies from
                    // frameStart, so they are dropped.
                    frameStart = i - INDEX_OFFSET;
                } else {  // 已在帧内，当前 \r\n 表示帧结束
                    // The payload between the delimiters is i - frameStart - 3 bytes, so this
                    // rejects payloads shorter than 2 bytes. For "\r\n\r\n" the second pair gives
                    // 3 - 0 = 3, so it becomes the opening of the next frame and inFrame stays
                    // true.
                    if (i - frameStart < 5) {
                        // 帧头判断失败，继续寻找下一个帧头，将 frameStart 移动到当前位置
                        frameStart = i - INDEX_OFFSET;
                    } else {
                        // A closing pair is never reused as an opening. Example:
                        // "\r\nAB\r\nCD\r\n" hands on "AB" only; "CD" then lies outside any frame
                        // and the last pair opens a new one, so each frame needs its own leading
                        // \r\n.
                        inFrame = false;
                        // For "\r\nIS\r\n" at offset 0, frameStart is 0 and i is 5, so the payload
                        // starts at 2 with length 2 ("IS"). Every frame handed on therefore
                        // carries at least the two code bytes.
                        handleFrame(buffer, frameStart + 2, i - frameStart - 3);
                        // 更新帧起始位置
                        frameStart = i + INDEX_OFFSET;
                    }
                }
                // buffer[i] is '\n', so the pair (i, i+1) cannot be a delimiter.
                i += 1; // 跳过换行符
            }
        }

        // 计算剩余未处理的数据，移动到 buffer 开头
        if (frameStart != bufferPos) {
            // While inFrame is true, frameStart is the opening '\r'. Moving the partial frame to
            // index 0 keeps frameStart = 0 valid for the next call.
            int remaining = bufferPos - frameStart;
            // When the last frame closed exactly at the end, frameStart equals bufferPos and the
            // buffer is emptied instead. Example: bufferPos 10 with an open frame at 6 moves four
            // bytes to index 0 and leaves bufferPos at 4.
            System.arraycopy(buffer, frameStart, buffer, 0, remaining);
            bufferPos = remaining;
        } else {
            bufferPos = 0;
        }
        // Whatever was kept now starts at index 0, whether it is an open frame or bytes still
        // waiting for an opening pair. Bytes that never meet a delimiter keep growing until the
        // overflow reset above discards them.
        frameStart = 0;

        // The next scan starts with the pair (bufferPos-1, bufferPos), so bytes already checked
        // are not scanned again. The minimum of 1 keeps i-1 in range when the buffer is empty.
        scanPos = bufferPos > 1 ? bufferPos : 1;


    }

    /**
     * True from a voice entry ("FS" or "IG040000") that switched to app id 2, until "FF" or "IF"
     * runs the restore or setVoiceChannelChanged changes it.
     */
    public boolean isVoiceChannelChanged() {
        return callbackSet;
    }

    /**
     * start and length give the payload without delimiters, and onReceive only passes a length of 2
     * or more. The text is decoded as UTF-8 for the log and the "XX" check, while dispatch reads
     * the raw bytes.
     */
    public final void handleFrame(byte[] data, int start, int length) {

        // Decoded as UTF-8 only for the "XX" test and the log; the switch reads raw bytes, so a
        // payload that is not valid UTF-8 still dispatches.
        String message = new String(data, start, length, StandardCharsets.UTF_8);

        if (message.startsWith("XX")) {
            // "XX" frames go, with the prefix stripped, to the parser returned by
            // replaceParser(this), and skip the switch below.
            RdaParser rdaParser = ModuleBt.getInstance().getOrCreate(this);
            // Strips only the "XX"; a frame of exactly "XX" hands the parser an empty string.
            String command = message.substring(2);
            // Logged at error level, like every frame below.
            Log.e("BT", "XX Message : " + command);
            // handle runs on this thread before the buffer scan in onReceive continues.
            rdaParser.handle(command);
            return;
        }

        //打印出来这一段的信息
        Log.e("BT", "Message : " + message);

        /**
         * 蓝牙模块发消息给应用
         */
        switch (data[start]) {
            // In the "C" group, "CS" sets the operator text and "CB" with text sets the local
            // name, as "DB" does. Other second bytes, and a bare "CB", are ignored.
            case 0x43:
                // 运营商名称
                if (data[start + 0x01] != 'S') {
                    if (data[start + 0x01] == 'B' && length > 0x02) {
                        HandlerBt.localName(new String(data, start + 0x02, length - 0x02));
                    }
                    break;
                } else if (length <= 0x02) {
                    HandlerBt.phoneOperator("");
                    Log.e("BT", "========>> phoneOperator : ");
                    // Returning instead of breaking changes nothing, since no code follows the
                    // switch.
                    return;
                } else {
                    try {
                        // trim() removes leading and trailing characters up to the space, so an
                        // operator made only of spaces still calls phoneOperator with "".
                        String callLog = new String(data, start + 0x02, length - 0x02, "UTF-8").trim();
                        HandlerBt.phoneOperator(callLog);
                        // 输出数据
                        Log.e("BT", "========>> phoneOperator : " + callLog);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                break;
            // Follows the same rule as "CB": "DB" with text sets the local name, and anything else
            // is ignored.
            case 0x44:
                if (data[start + 0x01] == 'B' && length > 0x02) {
                    HandlerBt.localName(new String(data, start + 0x02, length - 0x02));
                }
                break;
            // In the "F" group, "FS" and "FF" flip DataBt.phoneVoice between 0 and 1, "FV" and
            // "FW" set or clear the album image path sent as event 0x33, and "FP" opens a page.
            case 0x46: {
                switch (data[start + 0x01]) {
                    case 0x53: {
                        // "FS" acts only on the 0 to 1 change of hfpState, so a repeated "FS" does
                        // not start the service again or reinstall the runnable. While CarPlay or
                        // carlink is visible, the service is not started and event 0x2b reports 0
                        // instead of the real state.
                        if (DataBt.phoneVoice == 0x00) {
                            DataBt.phoneVoice = 0x01;
                            // The link check is read at each transition, so the 0x2b value
                            // reflects the links at that moment.
                            boolean carLinkConnected = ZLink.getInstance().isUsing() || CarLink.getInstance().isVoiceAvailable();
                            boolean isPlay = !carLinkConnected;
                            if (isPlay) {
                                JumpPage.serviceByActionAndPkg("com.valdetra.bt.phone.voice", "com.valdetra.bt");
                            }
                            // Mode 2 is entered only if it is not already current. Only in that
                            // case is the restore runnable (mode -1) stored and callbackSet
                            // raised.
                            if (DataMain.sAppId != 0x02) {
                                // appId(2) is sent first. The stored restore then sends -1, not
                                // the app id that was current before, when "FF" or "IF" runs it.
                                DataMain.sCmd.appId(0x02);
                                DataMain.resumeChannel = new Runnable() {
                                    @Override
                                    public void run() {
                                        DataMain.sCmd.appId(-0x01);
                                    }
                                };
                                callbackSet = true;
                            }
                            if (isPlay) {
                                // Event 0x2b carries the new phoneVoice, 1, only when neither
                                // ZLink.isUsing nor CarLink.isVoiceAvailable is true; otherwise it
                                // carries 0 even though phoneVoice is now 1.
                                HandlerBt.update(0x2b, DataBt.phoneVoice);
                            } else {
                                HandlerBt.update(0x2b, 0x00);
                            }
                            // NE_PHONE_VOICE fires on every 0-to-1 change, whichever value event
                            // 0x2b carried.
                            EventBt.NE_PHONE_VOICE.onNotify();
                        }
                    }
                    break;
                    case 0x56: {
                        // A bare "FV" stores "", the same path "FW" stores; the text is decoded
                        // with the default charset, unlike the UTF-8 fields elsewhere.
                        DataBt.btavAblumImgPath = new String(data, start + 0x02, length - 0x02);
                        HandlerBt.update(0x33, DataBt.btavAblumImgPath);
                    }
                    break;
                    case 0x57: {
                        DataBt.btavAblumImgPath = "";
                        HandlerBt.update(0x33, DataBt.btavAblumImgPath);
                    }
                    break;
                    case 0x46: {
                        // "FF" mirrors "FS". It acts only on the 1 to 0 change and runs the stored
                        // restore at most once.
                        if (DataBt.phoneVoice == 0x01) {
                            DataBt.phoneVoice = 0x00;

                            boolean carLinkConnected = ZLink.getInstance().isUsing() || CarLink.getInstance().isVoiceAvailable();
                            boolean isPlay = !carLinkConnected;

                            // The restore runs before event 0x2b goes out, so its appId(-1)
                            // reaches DataMain.sCmd first. Without callbackSet, resumeChannel is
                            // neither run nor cleared.
                            if (callbackSet) {
                                Runnable pendingRunnable = DataMain.resumeChannel;
                                // resumeChannel is a shared static, so whatever it holds at this
                                // point is what runs.
                                if (pendingRunnable != null) {
                                    pendingRunnable.run();
                                }
                                DataMain.resumeChannel = null;
                                callbackSet = false;
                            }

                            // Event 0x2b carries 0 on both branches, since phoneVoice is already
                            // 0.
                            if (isPlay) {
                                HandlerBt.update(0x2b, DataBt.phoneVoice);
                            } else {
                                HandlerBt.update(0x2b, 0x00);
                            }
                            // "IF" performs the same exit but never fires NE_PHONE_VOICE; only
                            // "FF" does.
                            EventBt.NE_PHONE_VOICE.onNotify();
                        }

                    }
                    break;
                    case 0x50: {
                        // The launch is skipped when the carlink type is 2 or app 3 is current.
                        if (CarLink.getInstance().getLinkType() != 0x02 && DataMain.sAppId != 0x03) {
                            JumpPage.btPageBtAvForce();
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 0x48: {
                // Mute flag 1 follows "HA"/"HB" only while DataBt.supportMute is set; otherwise
                // these frames are ignored.
                if (DataBt.supportMute) {
                    switch (data[start + 0x01]) {
                        case 0x41:
                            HandlerBt.muteHandle(0x01, true);
                            break;
                        case 0x42:
                            HandlerBt.muteHandle(0x01, false);
                            break;
                        default:
                            break;
                    }
                }
            }
            break;
            // "JH" stores the rest of the payload as the phone MAC address, or "" for a bare "JH";
            // other "J" frames are ignored.
            case 0x4a:
                if (data[start + 0x01] == 'H') {
                    HandlerBt.phoneMacAddr(new String(data, start + 0x02, length - 0x02));
                }
                break;
            // Phone states in the "I" group are: "IA" and "IJ" 0, "IB" 2 when sPhoneWork is 0,
            // "IC" 3, "ID" and "IE" 4, "IK" and the number paths of "IG" 5, "II" 6, "IM" 7, "IS"
            // 0, and "IF" 2 only from state 2 or above.
            case 0x49: {
                switch (data[start + 0x01]) {
                    case 0x46: {
                        // "IF" ends the call. State 2 is reported only if the phone state was
                        // already 2 or more. It then undoes what "IG"/"S6" set, by restoring
                        // DataMain.sAppIdUIRequest when mediaActive is set. If hfpState was 1, it
                        // also undoes what "FS" set, using the same carlink rule for event 0x2b.
                        if (DataBt.sPhoneState >= 0x02) {
                            HandlerBt.btPhoneState(0x02);
                        }
                        // A nonzero sHangClearNum also clears the number when the call ends; with
                        // 0, the last number is kept.
                        if (DataBt.sHangClearNum != 0x00) {
                            HandlerBt.btPhoneNumber(null);
                        }
                        // pending and weCatState are cleared on every "IF", so the next "S6"
                        // cannot act on an "IG" from an earlier call.
                        pending = false;
                        DataBt.weCatState = false;
                        if (mediaActive) {
                            mediaActive = false;
                            // Restores whatever sAppIdUIRequest holds now, not a value saved when
                            // the pending path ran. The volume is fixed after the switch back, as
                            // "S6" fixes it after switching in.
                            DataMain.sCmd.appId(DataMain.sAppIdUIRequest);
                            HandlerSound.fixVol();
                        }
                        // This is the same exit as "FF", so an "FF" arriving after "IF" finds
                        // phoneVoice 0 and does nothing.
                        if (DataBt.phoneVoice == 0x01) {
                            DataBt.phoneVoice = 0x00;

                            boolean carLinkConnected = ZLink.getInstance().isUsing() || CarLink.getInstance().isVoiceAvailable();
                            boolean isPlay = !carLinkConnected;

                            if (callbackSet) {
                                Runnable pendingRunnable = DataMain.resumeChannel;
                                if (pendingRunnable != null) {
                                    pendingRunnable.run();
                                }
                                DataMain.resumeChannel = null;
                                callbackSet = false;
                            }

                            if (isPlay) {
                                HandlerBt.update(0x2b, DataBt.phoneVoice);
                            } else {
                                HandlerBt.update(0x2b, 0x00);
                            }
                        }
                    }
                    break;
                    case 0x53:
                        // Events 0x13 and 0x18 go out with all arrays null, one before phone state
                        // 0 and one after it; 0x18 is also what "SH" sends.
                        HandlerBt.update(0x13, null, null, null);
                        HandlerBt.btPhoneState(0x00);
                        HandlerBt.update(0x18, null, null, null);
                        // "IS" clears the connected device's name and address, sends three AT
                        // commands and sets pair state 1.
                        DataBt.sCmd.localName("");
                        DataBt.sCmd.pinCode("");
                        ToolkitDev.sendBtAtDashCommand(0x43, 0x59);
                        ToolkitDev.sendBtAtDashCommand(0x4d, 0x59);
                        ToolkitDev.sendBtAtDashCommand(0x56, 0x45);
                        // Power state 1 is set last, after the three dash commands; "ST" sets 0.
                        HandlerBt.btPowerOn(0x01);
                        break;
                    case 0x41:
                    case 0x4a:
                        HandlerBt.btPhoneState(0x00);
                        reset();
                        break;
                    case 0x49:
                        HandlerBt.btPhoneState(0x06);
                        break;
                    case 0x42:
                        // "IB" is ignored while sPhoneWork is nonzero.
                        if (DataBt.sPhoneWork == 0x00) {
                            HandlerBt.btPhoneState(0x02);
                        }
                        break;
                    case 0x43:
                        // Clearing pending before the state change means a following "S6" takes
                        // its non-pending path.
                        pending = false;
                        HandlerBt.btPhoneState(0x03);
                        // The number field begins at payload offset 4. Frames of 4 bytes or fewer
                        // change the state without a number.
                        if (length > 0x04) {
                            // Example: "IC01123" has length 7, so the number is "123" and bytes 2
                            // and 3 are skipped. The same text then goes out as event 0x3c, as in
                            // "ID" and "IE".
                            String subAddr = new String(data, start + 0x04, length - 0x04);
                            HandlerBt.btPhoneNumber(subAddr);
                            HandlerBt.update(0x3c, subAddr);
                        }
                        break;
                    case 0x44:
                        pending = false;
                        // "ID" differs from "IC" only in reporting state 4.
                        HandlerBt.btPhoneState(0x04);
                        if (length > 0x04) {
                            String subAddr = new String(data, start + 0x04, length - 0x04);
                            HandlerBt.btPhoneNumber(subAddr);
                            HandlerBt.update(0x3c, subAddr);
                        }
                        break;
                    case 0x45: {
                        pending = false;
                        HandlerBt.btPhoneState(0x04);
                        String dualNumbers = length > 0x04 ? new String(data, start + 0x04, length - 0x04) : "";
                        // The numbers are comma-separated. More than one entry stores the list. A
                        // single entry is stored only when the frame carries a number.
                        String[] numbers = dualNumbers.split(",");
                        // Example: "IE00111,222" gives two entries for btPhoneNumber3Talk, and
                        // "IE00111" gives one, stored with btPhoneNumber as "111". A bare "IE00"
                        // splits "" into one empty entry and stores nothing, though state 4 is
                        // still sent.
                        if (numbers.length > 0x01) {
                            HandlerBt.btPhoneNumber3Talk(numbers);
                            HandlerBt.update(0x3c, numbers);
                        } else if (length > 0x04) {
                            HandlerBt.btPhoneNumber(dualNumbers);
                            HandlerBt.update(0x3c, dualNumbers);
                        }
                    }
                    break;
                    case 0x4b: {
                        HandlerBt.btPhoneState(0x05);
                        // "IK" stores a list only for two or more numbers, drops a single number,
                        // and never sends event 0x3c.
                        String[] numbers = (length > 0x04 ? new String(data, start + 0x04, length - 0x04) : "").split(",");
                        if (numbers.length > 0x01) {
                            HandlerBt.btPhoneNumber3Talk(numbers);
                        }
                    }
                    break;
                    case 0x4d: {
                        HandlerBt.btPhoneState(0x07);
                    }
                    break;
                    case 0x47: {
                        // pending is set only for a frame of exactly 4 bytes while camera mode is
                        // below 9, and then name is the two bytes after "IG". The exact payload
                        // "040000" instead takes the same entry path as "FS". Any other frame
                        // stores the number from offset 4, or "UNKNOWN".
                        pending = !HandlerChip.fromChip(0x09) && length == 0x04;
                        // For a 2-byte "IG", name is the empty string, which event 0x3c below then
                        // sends as "000000".
                        String name = new String(data, start + 0x02, length - 0x02);
                        if (pending) {
                            DataBt.weCatState = true;
                            HandlerBt.btPhoneState(0x05);
                            HandlerBt.btPhoneNumber(name);
                            // mediaActive makes the next "IF" switch the app id back and fix the
                            // volume again.
                            mediaActive = true;
                            HandlerSound.fixVol();
                        } else if ("040000".equals(name)) {
                            // Reached only when the pending test fails. Example: "IG040000" has
                            // length 8, so name is "040000" and this entry runs instead of a state
                            // 5 update. It mirrors "FS" except that NE_PHONE_VOICE is not fired.
                            if (DataBt.phoneVoice == 0x00) {
                                DataBt.phoneVoice = 0x01;
                                boolean carLinkConnected = ZLink.getInstance().isUsing() || CarLink.getInstance().isVoiceAvailable();
                                boolean isPlay = !carLinkConnected;
                                if (isPlay) {
                                    JumpPage.serviceByActionAndPkg("com.valdetra.bt.phone.voice", "com.valdetra.bt");
                                }
                                if (DataMain.sAppId != 0x02) {
                                    // As in "FS", the restore and callbackSet are installed only
                                    // when app id 2 is not already current.
                                    DataMain.sCmd.appId(0x02);
                                    DataMain.resumeChannel = new Runnable() {
                                        @Override
                                        public void run() {
                                            DataMain.sCmd.appId(-0x01);
                                        }
                                    };
                                    callbackSet = true;
                                }
                                if (isPlay) {
                                    HandlerBt.update(0x2b, DataBt.phoneVoice);
                                } else {
                                    HandlerBt.update(0x2b, 0x00);
                                }
                            }
                        } else {
                            // Example: "IG00555" gives state 5 and number "555"; "IG0" is 3 bytes
                            // long, so its number becomes "UNKNOWN".
                            HandlerBt.btPhoneState(0x05);
                            if (length > 0x04) {
                                HandlerBt.btPhoneNumber(new String(data, start + 0x04, length - 0x04));
                            } else {
                                HandlerBt.btPhoneNumber("UNKNOWN");
                            }
                        }
                        // Event 0x3c is sent on every "IG" path, with "000000" when name is empty.
                        HandlerBt.update(0x3c, Utils.isEmptyStr(name) ? "000000" : name);
                    }
                    break;
                    case 0x4f:
                        // '0' sets level 1 and '1' sets level 0. Any other byte leaves the level
                        // unchanged.
                        if (data[start + 0x02] == 0x30) {
                            ModuleBt.getInstance().micMute(0x01);
                        } else if (data[start + 0x02] == 0x31) {
                            ModuleBt.getInstance().micMute(0x00);
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            // In the "S" group, "S1" to "S5" report phone states 0 to 4 and "S6" state 5 unless
            // the pending or voice case applies. "ST" sets power state 0, "SA" sets the caller
            // name, and "SF" sends an indexed name and number.
            case 0x53: {
                switch (data[start + 0x01]) {
                    case 0x54:
                        HandlerBt.btPowerOn(0x00);
                        break;
                    case 0x31:
                        HandlerBt.btPhoneState(0x00);
                        reset();
                        break;
                    case 0x32:
                        HandlerBt.btPhoneState(0x01);
                        break;
                    case 0x33:
                        HandlerBt.btPhoneState(0x02);
                        break;
                    case 0x34:
                        pending = false;
                        HandlerBt.btPhoneState(0x03);
                        break;
                    case 0x35:
                        pending = false;
                        HandlerBt.btPhoneState(0x04);
                        break;
                    case 0x36:
                        // In "S6", the pending path replaces the normal state 5 update. While
                        // hfpState is 1 and nothing is pending, the frame returns with no change.
                        if (pending) {
                            // The pending path switches DataSound.sCmd, not DataMain.sCmd, to app
                            // id 2 and sends no phone state at all.
                            DataBt.weCatState = true;
                            DataSound.sCmd.appId(0x02);
                            // mediaActive set here is what lets "IF" switch back later, through
                            // DataMain.sCmd rather than DataSound.sCmd.
                            mediaActive = true;
                            HandlerSound.fixVol();
                        } else if (DataBt.phoneVoice == 0x01) {
                            return;
                        } else {
                            HandlerBt.btPhoneState(0x05);
                        }
                        break;
                    case 0x41: {
                        // A bare "SA" sets an empty caller name.
                        String callerName = new String(data, start + 0x02, length - 0x02);
                        HandlerBt.phoneName(callerName);
                    }
                    break;
                    case 0x48: {
                        HandlerBt.update(0x18, null, null, null);
                    }
                    break;
                    case 0x46: {
                        // "SF" layout: an index digit at offset 2, a 12-byte name at 3..14, and
                        // the number from 15 on. The frame needs more than 15 bytes and an ASCII
                        // digit at offset 2. "SF3", then 12 name bytes, then "123" gives index 3
                        // and number "123".
                        if (length <= 0x0f) {
                            return;
                        }
                        // The & 0xff keeps bytes above 127 positive, so they fail the digit range
                        // test.
                        int i = data[start + 0x02] & 0xff;
                        if (i < 0x30 || i > 0x39) {
                            return;
                        }
                        int second = i - 0x30;
                        // The 12 name bytes are decoded as they are, without trimming, so any
                        // filler inside them stays in the name.
                        String ztName = new String(data, start + 0x03, 0x0c);
                        String phoneNumber = new String(data, start + 0x0f, length - 0x0f);
                        // Event 24 carries the index in ints[0], then the name and number in strs;
                        // 24 is the same event number, 0x18, that "SH" and "IS" send with null
                        // arrays.
                        HandlerBt.update(24, new int[]{second}, null, new String[]{ztName, phoneNumber});
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            // In the "L" group, "LC" and "LD" set a2dpState to 1 and 0, and "LR" carries a key
            // code string.
            case 0x4c: {
                switch (data[start + 0x01]) {
                    case 0x43:
                        HandlerBt.a2dpState(0x01);
                        break;
                    case 0x44:
                        HandlerBt.a2dpState(0x00);
                        break;
                    case 0x52:
                        String ww = new String(data, start + 0x02, length - 0x02);
                        // Logged before handleSteer, so every code appears in the log even when
                        // handleSteer consumes it.
                        Log.e("BT", "LR Key : " + ww);
                        // handleKeyFunc gets the first chance, and a true result consumes the key.
                        // Otherwise the A1xx and A3xx codes map to the same keys, except 10, which
                        // depends on whether a call is active (DataBt.sPhoneWork is 1 or an extra
                        // call is in progress).
                        if (HandlerBt.handleSteer(ww)) return;


                        // Codes other than these ten are ignored. Example: "A104" and "A304" both
                        // dispatch 87.
                        switch (ww) {
                            case "A101":
                            case "A301":
                                KeyEventManager.getInstance().disphandleEvent(24);
                                break;
                            case "A102":
                            case "A302":
                                KeyEventManager.getInstance().disphandleEvent(25);
                                break;
                            case "A104":
                            case "A304":
                                KeyEventManager.getInstance().disphandleEvent(87);
                                break;
                            case "A108":
                            case "A308":
                                KeyEventManager.getInstance().disphandleEvent(88);
                                break;
                            case "A110":
                                // A110 and A310 each choose between two different numbers on the
                                // same in-call test: 5 or 0x5b for A110, and 6 or 0x22c for A310.
                                boolean b110 = DataBt.sPhoneWork == 0x01 || ModuleMain.getInstance().isExtraCalling();
                                KeyEventManager.getInstance().disphandleEvent(b110 ? 0x05 : 0x5b);
                                break;
                            case "A310":
                                boolean b310 = DataBt.sPhoneWork == 0x01 || ModuleMain.getInstance().isExtraCalling();
                                KeyEventManager.getInstance().disphandleEvent(b310 ? 0x06 : 0x22c);
                                break;
                            default:
                                break;
                        }

                        break;
                    default:
                        break;
                }
            }
            break;
            // In the "T" group the digit is inverted: "T0" sets hfp 1 and "T1" sets hfp 0.
            case 0x54: {
                switch (data[start + 0x01]) {
                    case 0x30:
                        HandlerBt.hfp(0x01);
                        break;
                    case 0x31:
                        HandlerBt.hfp(0x00);
                        break;
                    case 0x58: {
                        // "TX" passes the whole payload as event 0x3b, including the two code
                        // letters.
                        String s = new String(data, start, length);
                        HandlerBt.update(0x3b, s);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            // In the "P" group, "PC", "PB", "PE" and "PD" set pbapState to 1, 2, 3 and 4, and "P0"
            // and "P1" send event 0x19 with 0 and 1.
            case 0x50: {
                switch (data[start + 0x01]) {
                    case 0x42: {
                        HandlerBt.pbapState(0x02);
                        try {
                            // "PB" layout: two 2-digit decimal byte counts, then the two UTF-8
                            // fields back to back from offset 6. "PB0305abcdefgh" gives "abc" and
                            // "defgh". Any parse or range error drops event 0x16, but mic mode 2
                            // is already set by then.
                            int firstLen = Integer.parseInt(new String(data, start + 0x02, 0x02));
                            // Both counts are parsed before any text, so a bad second count also
                            // drops the first field.
                            int secondLen = Integer.parseInt(new String(data, start + 0x04, 0x02));
                            int offset = start + 0x06;
                            HandlerBt.update(0x16, null, null, new String[]{
                                    firstLen > 0 ? new String(data, offset, firstLen, "UTF-8") : "",
                                    secondLen > 0 ? new String(data, offset + firstLen, secondLen, "UTF-8") : ""});
                        } catch (Exception ignored) {
                            // 数据格式错误时忽略
                        }
                    }
                    break;
                    case 0x43:
                        HandlerBt.pbapState(0x01);
                        break;
                    case 0x44: {
                        HandlerBt.pbapState(0x04);
                        try {
                            // "PD" layout: a 1-digit kind, three 2-digit byte counts, then the
                            // three fields in that order from offset 9.
                            int kind = Integer.parseInt(new String(data, start + 0x02, 0x01));
                            int firstLen = Integer.parseInt(new String(data, start + 0x03, 0x02));
                            int secondLen = Integer.parseInt(new String(data, start + 0x05, 0x02));
                            // timeLen is parsed with the other counts, so a bad time count drops
                            // the whole entry even when the time field is empty.
                            int timeLen = Integer.parseInt(new String(data, start + 0x07, 0x02));
                            int offset = start + 0x09;
                            String first = firstLen > 0 ? new String(data, offset, firstLen, "UTF-8") : "";
                            String second = secondLen > 0 ? new String(data, offset + firstLen, secondLen, "UTF-8") : "";
                            String time;
                            if (timeLen > 0) {
                                time = new String(data, offset + firstLen + secondLen, timeLen, "UTF-8");
                            } else {
                                time = "";
                            }
                            if (!time.isEmpty()) {
                                // SimpleDateFormat is lenient by default, so out-of-range digits
                                // roll over into the next field instead of failing.
                                SimpleDateFormat format = new SimpleDateFormat();
                                format.applyPattern("yyyyMMddHHmmss");
                                // The 'T' is removed so a yyyyMMdd'T'HHmmss value parses with the
                                // 14-digit pattern. The result is then re-formatted with slashes
                                // and colons. A parse failure drops the whole 0x23 event.
                                Date date = format.parse(time.replace("T", ""));
                                format.applyPattern("yyyy/MM/dd HH:mm:ss");
                                time = format.format(date);
                            }
                            // kind goes in ints[0], and the three texts go in strs in layout
                            // order.
                            HandlerBt.update(0x23, new int[]{kind}, null, new String[]{first, second, time});
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    break;
                    case 0x45:
                        HandlerBt.pbapState(0x03);
                        break;
                    case 0x30:
                        HandlerBt.update(0x19, 0x00);
                        break;
                    case 0x31:
                        HandlerBt.update(0x19, 0x01);
                        break;
                    case 0x53: {
                        if (length > 0x02) {
                            try {
                                // Level and battery are parsed in separate try blocks, so a bad
                                // level does not stop the second pair. The value logged as battery
                                // is passed to setPhonebookName.
                                String level = new String(data, start + 0x02, 0x02, "UTF-8").trim();
                                // Integer.valueOf rejects a blank value, so a level of only spaces
                                // is logged and skipped. Example: "PS0580" gives level 5 and
                                // battery "80".
                                HandlerBt.phoneSignalLevel(Integer.valueOf(level));
                                Log.e("BT", "========>> phoneSignalLevel : " + level);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        if (length > 0x04) {
                            try {
                                String battery = new String(data, start + 0x04, 0x02, "UTF-8").trim();
                                HandlerBt.phoneBattery(battery);
                                Log.e("BT", "========>> phoneBattery : " + battery);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                    break;
                    case 0x4a: {
                        // "PJ" answers with a fixed dash command; the rest of the frame is not
                        // read.
                        ToolkitDev.sendBtAtDashCommand(0x50, 0x45, 0x30, 0x2c, 0x30, 0x2c, 0x66, 0x66);
                    }
                    break;
                    case 0x4d: {
                        if (length > 0x02) {
                            // "PM" with text sets the phone type; a bare "PM" changes nothing.
                            HandlerBt.phoneType(new String(data, start + 0x02, length - 0x02));
                        }
                    }
                    break;
                    case 0x5a: {
                        if (length > 0x02) {
                            // "PZ" sends the third payload byte itself, not a parsed digit, as
                            // event 0x43.
                            HandlerBt.update(0x43, data[start + 0x02]);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            // "RT" calls fytResetBluetooth on the shared ControlNative instance; "R" codes other
            // than "RT" and "RS" are ignored.
            case 0x52: {
                switch (data[start + 0x01]) {
                    case 0x54: {
                        ControlNative.getInstance().fytResetBluetooth();
                    }
                    break;
                    case 0x53:
                        // "RS" is answered only when DataMain.sMcuOn is nonzero.
                        if (DataMain.sMcuOn != 0x00) {
                            ToolkitDev.sendBtAtDashCommand(0x43, 0x5a, 0x31);
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            case 0x55: {
                // For "UP", an empty or non-numeric value is ignored.
                if (data[start + 0x01] != 0x50 || length <= 0x02) {
                    break;
                } else {
                    String sm = new String(data, start + 0x02, length - 0x02);
                    if (sm.isEmpty()) {
                        break;
                    } else {
                        try {
                            // Integer.valueOf accepts a sign, so "UP-5" sends -5 in ints[0] of
                            // event 0x24.
                            int floatVal = Integer.valueOf(sm);
                            // ints[0] is the only value sent; floats and strings go as null.
                            HandlerBt.update(0x24, new int[]{floatVal}, null, null);
                        } catch (Exception ignored) {
                            // 数据格式错误时忽略
                        }
                    }
                }
            }
            break;
            case 0x59: {
                switch (data[start + 0x01]) {
                    case 0x54:
                        if (length <= 0x02) {
                            break;
                        } else {
                            String sm = new String(data, start + 0x02, length - 0x02);
                            // The "YT" text goes both to event 0x31 and, as the "handle" extra, to
                            // the service started with DataApp.sAppBtPrefix.
                            HandlerBt.update(0x31, sm);
                            JumpPage.startServiceWithExtra("com.valdetra.bt.phone.sms", DataApp.sAppBtPrefix, "handle", sm);
                        }
                        break;
                    case 0x4c:
                        try {
                            // A non-numeric count throws before event 0x32 is built, so nothing is
                            // sent and the stack trace is printed.
                            int sn = Integer.valueOf(new String(data, start + 0x02, 0x02));
                            int floatVal = Integer.valueOf(new String(data, start + 0x04, 0x02));
                            // "YL" layout: counts of 2, 2 and 3 digits, then the fields from
                            // offset 9. "YL0203004abcdefghi" gives "ab", "cde" and "fghi".
                            int sm = Integer.valueOf(new String(data, start + 0x06, 0x03));
                            HandlerBt.update(0x32, sn > 0 ? new String(data, start + 0x09, sn, "UTF-8") : "", floatVal > 0 ? new String(data, start + 0x09 + sn, floatVal, "UTF-8") : "", sm > 0 ? new String(data, start + 0x09 + sn + floatVal, sm, "UTF-8") : "");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            // In the "M" group, "MA" sends play state 0 and "MB" sends play state 1.
            case 0x4d: {
                switch (data[start + 0x01]) {
                    case 0x41:
                        HandlerBt.btAvPlayState(0x00);
                        break;
                    case 0x42:
                        HandlerBt.btAvPlayState(0x01);
                        break;
                    case 0x49: {
                        String sc = "";
                        // 各字段以 0xff 分隔
                        int fieldIndex = 0x00;
                        // "MI" fields are separated by the byte 0xff, in the order title, artist,
                        // gain max and gain setting. Fields past the fourth separator are ignored.
                        // The bytes after the last 0xff, or the whole tail if there is none, are
                        // parsed as echo mode. Each field fails on its own, so one bad field does
                        // not stop the others.
                        int fieldStart = 0x02;
                        // Example: "MI", "A", 0xff, "B", 0xff, "30", 0xff, "4", 0xff, "9" sets
                        // title "A", artist "B", total time 30 and play track 4, and then total
                        // track 9 from the tail.
                        for (int pos = 0x02; pos < length; pos++) {
                            if (data[start + pos] == (byte) 0xff) {
                                switch (fieldIndex) {
                                    case 0x00:
                                        try {
                                            // Each field is decoded as UTF-8 from fieldStart up to
                                            // the separator, so an empty field between two 0xff
                                            // bytes gives "".
                                            HandlerBt.btAvId3Title(new String(data, start + fieldStart, pos - fieldStart, "UTF-8"));
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                        break;
                                    case 0x01:
                                        try {
                                            HandlerBt.btAvId3Artist(new String(data, start + fieldStart, pos - fieldStart, "UTF-8"));
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                        break;
                                    case 0x02:
                                        try {
                                            HandlerBt.btAvTotalTime(Integer.parseInt(new String(data, start + fieldStart, pos - fieldStart, "UTF-8")));
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                        break;
                                    case 0x03:
                                        try {
                                            HandlerBt.btAvPlayTrack(Integer.parseInt(new String(data, start + fieldStart, pos - fieldStart, "UTF-8")));
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The index keeps counting past 3, so a fifth field is skipped but
                                // still moves fieldStart, and only the bytes after the last
                                // separator reach the tail parse.
                                fieldIndex++;
                                fieldStart = pos + 0x01;
                            }
                        }
                        try {
                            // A bare "MI" parses an empty tail, which fails and is only logged.
                            HandlerBt.btAvTotalTrack(Integer.parseInt(new String(data, start + fieldStart, length - fieldStart, "UTF-8")));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        Log.d("BT", sc);
                    }
                    break;
                    case 0x50:
                        if (length > 0x02) {
                            try {
                                // On Android the default charset is UTF-8, where a lone 0xff byte
                                // decodes to U+FFFD. The 0xff separators in the payload decode the
                                // same way, which is what lets this split match them. Any other
                                // malformed byte also becomes U+FFFD and splits too.
                                String[] values = new String(data, start + 0x02, length - 0x02)
                                        .split(new String(new byte[]{-1}));
                                // With fewer than three fields, all three values stay unchanged.
                                if (values != null && values.length >= 0x03) {
                                    // Example: "MP200", 0xff, "35", 0xff, "1" gives total time
                                    // 200, play time 35 and play state 1. Fields after the third
                                    // are ignored.
                                    HandlerBt.btAvTotalTime(Integer.valueOf(values[0]));
                                    HandlerBt.btAvPlayTime(Integer.valueOf(values[1]));
                                    // At least three fields are needed. A third field of exactly 1
                                    // means playing, and any other number means stopped.
                                    HandlerBt.btAvPlayState(Integer.valueOf(values[2]).intValue() == 0x01 ? 0x01 : 0x00);
                                }
                            } catch (Exception ignored) {
                                // 数据格式错误时忽略
                            }
                        }
                        break;
                    case 0x4d:
                        if (length > 0x02) {
                            String text = "";
                            try {
                                // If decoding throws, text stays "" and localName is still called
                                // with it.
                                text = new String(data, start + 0x02, length - 0x02, "UTF-8");
                            } catch (UnsupportedEncodingException exception) {
                                exception.printStackTrace();
                            }
                            HandlerBt.localName(text);
                        }
                        break;
                    case 0x4e:
                        if (length > 0x02) {
                            // "MN" with text sets the pin code; a bare "MN" changes nothing.
                            HandlerBt.pinCode(new String(data, start + 0x02, length - 0x02));
                        }
                        break;
                    case 0x58:
                        if (length <= 0x0c) {
                            break;
                        } else {
                            // "MX" shares the "SF" layout but only requires more than 12 bytes.
                            // Index 0 updates the current caller. An index n of 1 or more fills
                            // slot n-1 of DataBt.PAIR_LIST under its lock and creates the entry
                            // if it is absent. A slot holding another type is left untouched and
                            // no event is sent.
                            int si = data[start + 0x02] & 0xff;
                            if (si < 0x30 || si > 0x39) {
                                break;
                            } else {
                                // Converts the ASCII digit to 0 through 9; only 1 through 9 reach
                                // PAIR_LIST, as slots 0 through 8.
                                si -= 0x30;
                                String displayName = new String(data, start + 0x03, 0x0c);
                                // Twelve '0' characters mean no name. The phone number is then not
                                // read, and the name is cleared for index 0, but numbered slots
                                // still store the zeros.
                                boolean emptyName = displayName.equals("000000000000");
                                // Stays "" for an empty name, or when no bytes follow the name.
                                String phoneNumber = "";
                                if (!emptyName && length > 0x0f) {
                                    phoneNumber = new String(data, start + 0x0f, length - 0x0f);
                                }
                                if (si == 0x00) {
                                    // Index 0 sends the name field to the MAC address setter and
                                    // the number to phoneName; a frame of 13 to 15 bytes has no
                                    // number and gives "".
                                    HandlerBt.phoneMacAddr(emptyName ? "" : displayName);
                                    HandlerBt.phoneName(phoneNumber);
                                } else {
                                    // Example: index digit '3' fills slot 2 of PAIR_LIST.
                                    int idx = si - 0x01;
                                    CmdRda.PairListItem cid = null;
                                    SparseArray<Object> callerMap = DataBt.PAIR_LIST;
                                    // The get, the type check, the field writes and the put all
                                    // run under the list's lock, and event 0x05 is sent before the
                                    // lock is released.
                                    synchronized (callerMap) {
                                        Object o = callerMap.get(idx, null);
                                        if (o == null) {
                                            cid = new CmdRda.PairListItem();
                                        } else if (o instanceof CmdRda.PairListItem) {
                                            cid = (CmdRda.PairListItem) o;
                                        }
                                        if (cid != null) {
                                            cid.mPhoneMacAddr = displayName;
                                            cid.mPhoneName = phoneNumber;
                                            callerMap.put(idx, cid);
                                            HandlerBt.updateWithIndex(0x05, idx, displayName, phoneNumber);
                                        }
                                    }

                                }
                            }
                        }
                        break;
                    case 0x57:
                        if (length > 0x02) {
                            // "MW" with text sets the version string.
                            HandlerBt.btVer(new String(data, start + 0x02, length - 0x02));
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            case 0x56: {
                String mm;
                switch (data[start + 0x01]) {
                    case 0x50:
                        mm = new String(data, start + 0x02, length - 0x02);
                        try {
                            // "VP" sends the parsed number as event 0x2f; an empty or non-numeric
                            // value sends nothing.
                            HandlerBt.update(0x2f, Integer.valueOf(mm));
                        } catch (Exception ignored) {
                            // 数据格式错误时忽略
                        }
                        break;
                    case 0x53:
                        // If decoding throws, the catch skips the check, so the name is left
                        // untouched.
                        mm = "";
                        try {
                            mm = new String(data, start + 0x02, length - 0x02, "utf-8");
                            // "0" means success. Any other code overwrites the Bluetooth name with
                            // an error text that contains it.
                            if (!"0".equals(mm)) {
                                // A bare "VS" decodes to "", which is not "0", so the error text
                                // is written with an empty code.
                                HandlerBt.localName(String.format("Activation failed (error code: %s)", mm));
                            }
                        } catch (UnsupportedEncodingException i) {
                            i.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            // Frames whose first byte matches no group are dropped, leaving only the log line
            // above.
            default:
                break;
        }
    }

    /**
     * Setting false means the next "FF" or "IF" neither runs nor clears DataMain.resumeChannel.
     * Setting true makes the next such exit that finds phoneVoice 1 run and null whatever
     * resumeChannel holds.
     */
    public void setVoiceChannelChanged(boolean callbackSet) {
        this.callbackSet = callbackSet;
    }
}
