/*
 * Handles one model's frames in both directions. parseFrame picks a branch from the first byte of
 * each incoming frame and turns the payload into keys, radar levels, temperature, numbered params,
 * a display name or page jumps. cmd and the Runnable fields build outgoing frames through
 * ToolkitDev.writeMcu. onInit hooks those Runnables to event notifiers, the update queue and the
 * second tick, and onRelease must undo exactly the same set. Fields carry state between runs:
 * countdown and pollCount count runs, lastIndex carries a key press to its release, and the
 * last-sent time and phone values suppress repeated frames.
 */
package module.canbus;

import app.canbus.*;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import util.JumpPage;
import util.ModuleCallbackList;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.HandlerRadio;
import com.valdetra.ipc.IModuleCallback;
import app.sound.EqChannels;
import app.sound.EqState;

import java.util.Calendar;
import java.util.TimeZone;
import app.canbus2.CommandPackets;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.sound.DataSound;

/**
 * Extends BaseModule, and the overridden onInit, cmd, parseFrame, onRelease and register are its
 * entry points; nothing in this class calls them directly.
 */
public class CAR_0324_BNR_XP1_NISSAN_LouLan extends BaseModule {

    // ======================== 字段 ========================

    public int countdown = 0;
    /**
     * Unsigned key code of the latest command 0x20 frame. It is overwritten before the table
     * lookup, so it also holds codes that have no row, and it selects the switch case in
     * parseFrame.
     */
    public int lastCode = 0;
    /**
     * Table row of the press still waiting for its release, or 255 for none. codeTable has 24
     * rows, so 255 can never be a real row, which is why the release test can use it as the empty
     * mark.
     */
    public int lastIndex = 255;

    /**
     * Each row pairs an incoming code from command 0x20 with the key sent for it. Several codes
     * share the same key.
     */
    public int[][] codeTable = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2},
        {9, 18}, {10, 26}, {21, 6}, {22, 29}, {135, 25},
        {96, 3}, {100, 4}, {102, 3}, {98, 4}, {103, 32},
        {101, 33}, {99, 33}, {97, 32}, {116, 33}, {117, 32},
        {113, 6}, {114, 1}, {115, 5}, {112, 16}
    };

    /**
     * Runs from two sources, the update queue and the radio frequency and band notifiers. Each run
     * counts as one step, so radio events during a pending countdown bring the status frame
     * forward.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // countdown counts runs, not time. After refreshTask sets it to 4, status goes out on
            // the fourth run. Once it is at 0, every run and every mode or source event sends
            // status.
            if (countdown > 0) {
                countdown--;
            }
            if (countdown == 0) {
                sendStatus();
            }
        }
    };

    /**
     * Runs on volume and mute source events. Because each run sets countdown back to 4, a burst of
     * such events keeps pushing the status frame back until four countdownTask runs pass with no
     * new event.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendTempLimit();
            // The limit goes out at once, while the status is deferred by four countdown runs.
            countdown = 4;
        }
    };

    /**
     * Runs left in the current poll series. It starts at 0, but startPollTask and the end of each
     * series both set it to 5, so every series makes four sending runs.
     */
    public int pollCount = 0;

    /**
     * Runs on each NE_ACC_ON notification and starts a poll series. A notification during a
     * running series sets the count back to 5 and so lengthens that series.
     */
    public Runnable startPollTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(pollTask);
            pollCount = 5;
        }
    };

    /**
     * On each sending run it writes the 0x81 frame with the current DataMain.sAccOn. Only when
     * that value is 1 does it go on to the 0x90 frame and an option chosen from
     * DataCanbus.sCanbusId.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            int val;
            // pollCount starts at 5, so runs 1 to 4 send. The fifth run cancels the task and
            // rearms the count for the next startPollTask.
            pollCount--;
            boolean notDone = pollCount > 0;
            val = 1;
            if (notDone) {
                // This first frame goes out on every sending run whatever the ACC value is, and it
                // carries DataMain.sAccOn itself.
                ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
                // Nothing beyond the 0x81 frame goes out unless accOn is 1. val serves first as
                // that comparison and then as the option value.
                if (DataMain.sAccOn == val) {
                    ToolkitDev.writeMcu(0xe3, 0x90, 1, 0x30);
                    // For example, id 917828 sends option 4, ids 852292 and 983364 both send 2,
                    // and 721220 or 1376580 send 0.
                    switch (DataCanbus.sCanbusId) {
                        case 721220:
                        case 1376580:
                            val = 0;
                            break;
                        case 786756:
                        case 1442116:
                            break;
                        case 852292:
                        case 983364:
                            val = 2;
                            break;
                        case 917828:
                            val = 4;
                            break;
                        case 1048900:
                            val = 5;
                            break;
                        case 1114436:
                            val = 6;
                            break;
                        case 1179972:
                            val = 7;
                            break;
                        case 1245508:
                            val = 8;
                            break;
                        case 1311044:
                            val = 9;
                            break;
                        // Models not listed send no option. The two models in the empty case above
                        // keep val 1.
                        default:
                            val = -1;
                            break;
                    }
                    // -1 never reaches sendOption, so an id with no case sends the two earlier
                    // frames and stops there.
                    if (val == -1) {
                        return;
                    }
                    CAR_0324_BNR_XP1_NISSAN_LouLan.this.sendOption(val);
                    return;
                }
                return;
            }
            CanbusKeys.cancel(this);
            pollCount = 5;
        }
    };

    /**
     * Called on every second tick registered in onInit, so the 0x29 request repeats for as long as
     * DataMain.sHostBackcar stays 1 and stops on the first tick after it changes.
     */
    public Runnable ackTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                // This is sent only while reverseState is 1. 0x29 is the command parseFrame
                // decodes as steering angle.
                ToolkitDev.writeMcu(0xe3, 0x90, 2, 0x29, 0);
            }
        }
    };

    /**
     * Runs from the update queue. The hour and minute come from a Time in the current zone, while
     * the AM/PM flag comes from a Calendar in the default zone.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Dividing down to whole seconds makes every run within one second compare equal with
            // lastTimeSec, so with an unchanged format at most one frame goes out per second.
            long curTimeSec = time.toMillis(false) / 1000;
            // The flag is 0 for 24-hour format and 1 for 12-hour.
            int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            // Frames go out only when the second or the format changes, however often the queue
            // runs the task.
            if (lastTimeSec == curTimeSec && last24HourFlag == is24Hour) {
                return;
            }
            lastTimeSec = curTimeSec;
            last24HourFlag = is24Hour;
            byte b1 = (byte) time.hour;
            byte b2 = (byte) time.minute;
            // Calendar field 9 is AM_PM, where 0 means AM.
            byte am = (byte) (Calendar.getInstance(TimeZone.getDefault()).get(9) == 0 ? 0 : 1);
            // -58 is 0xC6 as a byte. The last byte puts PM in bit 7 and 12-hour format in bit 6.
            // For example, 14:05 in 12-hour mode sends hour 14, minute 5 and 0xC0; the hour is
            // always 0 to 23.
            ToolkitDev.writeMcu(0xe3, -58, 4, 1, b1, b2, (byte) (am << 7 | is24Hour << 6));
        }
    };

    /**
     * Starts at -1, which no real clock second equals, so the first timeTask run always sends.
     */
    public long lastTimeSec = -1;
    /**
     * Starts at -1 so that it differs from both real flag values, 0 and 1.
     */
    public int last24HourFlag = -1;

    /**
     * Runs on NE_ID3_TITLE and sends the current title as text type 0x70. A null title sends
     * nothing because sendText returns first.
     */
    public Runnable nameTaskOne = new Runnable() {
        @Override
        public void run() {
            CAR_0324_BNR_XP1_NISSAN_LouLan.this.sendText((byte) 0x70, DataMain.sId3Title);
        }
    };

    /**
     * Works like nameTaskOne, but for the artist on NE_ID3_ARTIST and with text type 0x71.
     */
    public Runnable nameTaskTwo = new Runnable() {
        @Override
        public void run() {
            CAR_0324_BNR_XP1_NISSAN_LouLan.this.sendText((byte) 0x71, DataMain.sId3Artist);
        }
    };

    /**
     * Runs on both the number notifier and the phone state notifier and derives a mode from
     * DataBt.sPhoneState. It sends through sendCodedText only when the mode or the number differs
     * from what was last sent, so a notifier firing with nothing new sends no frame.
     */
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            int mode;
            int phoneState = DataBt.sPhoneState;
            boolean inCall;
            // Phone states 3, 4 and 5 count as in a call and send mode 1. States 1, 2 and 6 send
            // mode 2, and anything else sends 0.
            if (phoneState != 5 && phoneState != 3 && phoneState != 4) {
                inCall = false;
            } else {
                inCall = true;
            }
            // States 3, 4 and 5 are also exactly the ones that set inCall, so mode 1 and inCall
            // always go together.
            switch (phoneState) {
                case 1:
                case 2:
                case 6:
                    mode = 2;
                    break;
                case 3:
                case 4:
                case 5:
                    mode = 1;
                    break;
                default:
                    mode = 0;
                    break;
            }
            // changed gathers both the mode test and the number test, so a run that changes both
            // sends one frame, not two.
            boolean changed = false;
            if (lastMode != mode) {
                changed = true;
                lastMode = mode;
            }
            // equals(null) is false, so a null number enters here. It is stored as "" and does not
            // by itself trigger a send.
            if (!lastPackage.equals(DataBt.sPhoneNumber)) {
                lastPackage = DataBt.sPhoneNumber;
                if (lastPackage == null) {
                    lastPackage = "";
                } else {
                    changed = true;
                }
            }
            if (changed) {
                // Both lastMode and lastPackage are updated before this call, so the frame always
                // carries the new mode and number.
                CAR_0324_BNR_XP1_NISSAN_LouLan.this.sendCodedText(lastMode, lastPackage);
                // When the call state flips, lastMode becomes 0 after sending, so the next run
                // resends unless the mode is 0.
                if (reverseFlag != inCall) {
                    // For example, going from state 0 to 3, the first run sends mode 1 and sets
                    // reverseFlag true and lastMode 0. The next run compares 1 with 0, sends mode
                    // 1 again and then leaves lastMode at 1.
                    reverseFlag = inCall;
                    lastMode = 0;
                }
            }
        }
    };

    /**
     * Mode last sent by modeTask. -1 matches no derived mode, so the first run always counts as a
     * change and sends.
     */
    public int lastMode = -1;
    /**
     * Call state recorded at the last send. It is compared with inCall only after a frame has gone
     * out.
     */
    public boolean reverseFlag = false;
    /**
     * Never null: it starts as "" and a null number is replaced with "", so the equals call in
     * modeTask cannot throw.
     */
    public String lastPackage = "";

    // ======================== 方法 ========================

    @Override
    public void onInit() {
        // Every registration here has a matching removal in onRelease. timeTask and countdownTask
        // go on the update queue, ackTask on the second tick, and the rest on notifiers.
        CanbusUtil.addToQueue(timeTask);
        // These first assignments are overwritten below; only the second set takes effect.
        settings.packageNames = null;
        settings.packageEnabled = 0;
        settings.keyEnabled = 0;
        settings.popupEnabled = 0;
        settings.initialized = 1;
        // Only this package name is listed, with package and key handling enabled and popups off.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.packageEnabled = 1;
        settings.keyEnabled = 1;
        settings.popupEnabled = 0;
        settings.landscape = 1;
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so portrait clears the landscape
        // flag.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            settings.landscape = 0;
        }
        EventMain.NE_ID3_TITLE.addNotify(nameTaskOne, 1);
        EventMain.NE_ID3_ARTIST.addNotify(nameTaskTwo, 1);
        BtNotifiers.numberNotifier.addNotify(modeTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(modeTask, 1);
        CanbusUtil.addToQueue(countdownTask);
        // Volume and mute source changes go through refreshTask, which sends the limit frame at
        // once and restarts the countdown. Radio changes step countdownTask directly.
        EventSound.NE_VOL_SRC.addNotify(refreshTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(refreshTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(countdownTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(countdownTask, 1);
        HandlerCanbus.addSecondTick(ackTask);
        // Each ACC-on notification starts a poll series. Nothing is polled before the first
        // notification, since onInit does not run startPollTask itself.
        EventMain.NE_ACC_ON.addNotify(startPollTask, 1);
    }

    @Override
    public void cmd(int code, int[] values, float[] floats, String[] strings) {
        int[] arr;
        // Code 1 sends 0x83, code 2 sends 0xE0 and code 3 sends 0xE4, each with the first two
        // values. Code 1003 sends 2 when values[0] is nonzero, else 1. Other codes send nothing.
        if (code != 1) {
            // Code 1 skips this whole block and is handled at the bottom of the method.
            if (code != 2) {
                if (code == 3) {
                    arr = values;
                    if (hasLength(values, 2)) {
                        // arr and values are the same array, so this writes values[0] and
                        // values[1]. -28 is 0xE4 as a byte.
                        ToolkitDev.writeMcu(227, -28, 2, arr[0], values[1]);
                        return;
                    }
                    return;
                }
                // The null and length checks guard values[0], so a null or empty array sends
                // nothing.
                if (code == 1003 && values != null && values.length > 0) {
                    int val;
                    if (values[0] != 0) {
                        val = 2;
                    } else {
                        val = 1;
                    }
                    // This reuses the -58 (0xC6) command that timeTask sends, with 2 as the first
                    // data byte where timeTask puts 1.
                    ToolkitDev.writeMcu(227, -58, 2, 2, (byte) val);
                    return;
                }
                return;
            }
            arr = values;
            if (hasLength(values, 2)) {
                ToolkitDev.writeMcu(227, -32, 2, arr[0], values[1]);
            }

            return;
        }
        arr = values;
        if (hasLength(values, 2)) {
            ToolkitDev.writeMcu(227, -125, 2, arr[0], values[1]);
        }
    }

    @Override
    public void parseFrame(byte[] buf, int index, int len) {
        // The first byte is the command and the payload starts at index + 2. Commands 0x20, 0x22,
        // 0x23, 0x2f, 0x55 and 0x91 are ignored while DataCanbus.isAnalysisByServer() is false; the others
        // are handled regardless.
        byte cmd = buf[index];
        // The nested tests catch 0x2f, 0x30, 0x91, 0x93, 0x6a, 0x68 and 0x74 in turn. 0x2f falls
        // out of the whole chain to the end of the method, and every other command reaches the
        // innermost block.
        if (cmd != 0x2f) {
            if (cmd != 0x30) {
                // cmd is a signed byte, so 0x91 and 0x93 must be cast to byte to compare equal. As
                // plain ints they are positive and would never match.
                if (cmd != (byte) 0x91) {
                    if (cmd != (byte) 0x93) {
                        if (cmd != 0x6a) {
                            if (cmd != 0x68) {
                                if (cmd != 0x74) {
                                    if (cmd == 0x55) {
                                        if (!DataCanbus.isAnalysisByServer()) {
                                            return;
                                        }
                                        // This temperature byte is payload byte 7, read at index +
                                        // 9.
                                        int rawVal = buf[index + 9] & 0xff;
                                        // 0xff in this byte is skipped and leaves the temperature
                                        // as it was.
                                        if (rawVal == 0xff) {
                                            return;
                                        }
                                        int temp;
                                        // Raw 0x28 maps to 1000 and each step is 10. Values above
                                        // 0x5a clamp to an offset of 0x32, so 0x30 gives 1080,
                                        // 0x5a and above give 1500, and 0 gives 600.
                                        if (rawVal > 0x28) {
                                            // Going the other way, raw 0x20 is 8 steps below 0x28
                                            // and gives 920.
                                            temp = rawVal > 0x5a ? 0x32 : rawVal - 0x28;
                                            temp = (temp * 10) + 1000;
                                        } else {
                                            temp = 1000 - ((0x28 - rawVal) * 10);
                                        }
                                        HandlerMain.tempOut(temp);
                                        return;
                                    }
                                    if (cmd == 0x29) {
                                        // Bytes 2 and 3 are passed as signed bytes together with
                                        // true and 5320, and the decoding happens inside
                                        // CanbusUtil.
                                        CanbusUtil.sendSteerAngleSigned16(buf[index + 2], buf[index + 3], true, 5320);
                                        return;
                                    }
                                    // Every case label here is below 0x80, so the signed cmd
                                    // compares with them directly.
                                    switch (cmd) {
                                        case 0x20:
                                            if (!DataCanbus.isAnalysisByServer()) {
                                                return;
                                            }
                                            // keyCode is masked into lastCode at once. keyState is
                                            // masked wherever it is tested, so its sign never
                                            // matters.
                                            byte keyCode = buf[index + 2];
                                            byte keyState = buf[index + 3];
                                            lastCode = keyCode & 0xff;
                                            int i;
                                            // When no row matches, i equals codeTable.length after
                                            // the loop, so the press branch below sends nothing.
                                            for (i = 0; i < codeTable.length; i++) {
                                                // Each code occurs in only one row, so the first
                                                // match is the only match.
                                                if (lastCode == codeTable[i][0]) {
                                                    if (lastCode != 0) {
                                                        lastIndex = i;
                                                    }
                                                    break;
                                                }
                                            }
                                            // Code 135 arrives as the signed byte -121, and the
                                            // mask above turns it back into 135, so its row is
                                            // still found.
                                            switch (lastCode) {
                                                case 9:
                                                    // Codes 9 and 10 send press and release together on
                                                    // value 1 and ignore release frames. Their table
                                                    // rows only feed lastIndex.
                                                    if ((keyState & 0xff) == 1) {
                                                        // For code 9, sCanbusId_H 2 sends key 13 and every
                                                        // other value sends key 18, each as state 0 and then
                                                        // state 1.
                                                        if (DataCanbus.sCanbusId_H != 2) {
                                                            CanbusKeys.sendKey(18, 0);
                                                            CanbusKeys.sendKey(18, 1);
                                                            return;
                                                        }
                                                        CanbusKeys.sendKey(13, 0);
                                                        CanbusKeys.sendKey(13, 1);
                                                    }
                                                    return;

                                                case 10:
                                                    if ((keyState & 0xff) == 1) {
                                                        int val;
                                                        if (DataCanbus.sCanbusId_H != 2) {
                                                            CanbusKeys.sendKey(26, 0);
                                                            CanbusKeys.sendKey(26, 1);
                                                            return;
                                                        } else {
                                                            // With type 2 the key follows the phone: 26 in phone
                                                            // states 3 or 5, otherwise 18.
                                                            int phoneState2 = DataBt.sPhoneState;
                                                            if (phoneState2 == 3 || phoneState2 == 5) {
                                                                val = 26;
                                                            } else {
                                                                val = 18;
                                                            }
                                                            CanbusKeys.sendKey(val, 0);
                                                            CanbusKeys.sendKey(val, 1);
                                                            return;
                                                        }
                                                    }
                                                    return;

                                                // For example, pressing code 3 finds row 2, sends
                                                // key 4 with state 0 and sets lastIndex to 2. Its
                                                // release frame then sends key 4 with state 1.
                                                default:
                                                    int val = keyState & 0xff;
                                                    if (val == 1) {
                                                        // A press sends only state 0 of the mapped key;
                                                        // state 1 waits for the matching release frame.
                                                        if (i < codeTable.length) {
                                                            CanbusKeys.sendKey(codeTable[i][1], 0);
                                                            return;
                                                        }
                                                        return;
                                                    }
                                                    if (val == 0) {
                                                        // A release uses the row remembered at press time,
                                                        // not the current code. 255 marks that no press is
                                                        // pending, so a repeated release sends no key.
                                                        int idx = lastIndex;
                                                        if (idx < codeTable.length && idx != 255) {
                                                            CanbusKeys.sendKey(codeTable[idx][1], 1);
                                                        }
                                                        lastIndex = 255;
                                                        return;
                                                    }
                                                    // Key states other than 0 and 1 send nothing and
                                                    // leave lastIndex as it is.
                                                    return;
                                            }

                                        case 0x21: {
                                            // Byte 2 gives single-bit params from bit 7 down to
                                            // bit 1, with bit 4 going to param 16 between params
                                            // 12 and 13. Bit 0 is not read.
                                            byte firstBits = buf[index + 2];
                                            CanbusUtil.sendParam(10, (firstBits >> 7) & 1);
                                            CanbusUtil.sendParam(11, (firstBits >> 6) & 1);
                                            CanbusUtil.sendParam(12, (firstBits >> 5) & 1);
                                            CanbusUtil.sendParam(16, (firstBits >> 4) & 1);
                                            CanbusUtil.sendParam(13, (firstBits >> 3) & 1);
                                            CanbusUtil.sendParam(14, (firstBits >> 2) & 1);
                                            CanbusUtil.sendParam(15, (firstBits >> 1) & 1);
                                            byte secondBits = buf[index + 3];
                                            CanbusUtil.sendParam(18, (secondBits >> 7) & 1);
                                            CanbusUtil.sendParam(19, (secondBits >> 6) & 1);
                                            // Param 20 is sent through sendParams with a
                                            // one-element array instead of sendParam.
                                            int[] flagValues = new int[1];
                                            int shifted = secondBits >> 5;
                                            flagValues[0] = shifted & 1;
                                            CanbusUtil.sendParams(20, flagValues);
                                            // Bits 7..5 together become param 77, overlapping the
                                            // single bits already sent as params 18, 19 and 20.
                                            // The mask also drops the sign bits that the shift of
                                            // a signed byte copies in.
                                            CanbusUtil.sendParam(77, shifted & 7);
                                            // The low nibble of byte 3 becomes param 21, so bit 4
                                            // is the only bit of byte 3 that is never sent.
                                            CanbusUtil.sendParam(21, secondBits & 0xf);
                                            // 系统属性决定 27/28 两个字节是否对调
                                            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                                // When the property is true, byte 5 goes to param 27
                                                // and byte 4 to param 28. The false passed here is
                                                // the value used when the property is unset.
                                                CanbusUtil.sendParam(27, buf[index + 5] & 0xff);
                                                CanbusUtil.sendParam(28, buf[index + 4] & 0xff);
                                            } else {
                                                CanbusUtil.sendParam(27, buf[index + 4] & 0xff);
                                                CanbusUtil.sendParam(28, buf[index + 5] & 0xff);
                                            }
                                            byte thirdBits = buf[index + 6];
                                            // Byte 6 gives bits 7 and 6 as a value from 0 to 3,
                                            // then bit 4 and bit 2 singly. Bits 5, 3, 1 and 0 are
                                            // not read.
                                            CanbusUtil.sendParam(37, (thirdBits >> 6) & 3);
                                            CanbusUtil.sendParam(65, (thirdBits >> 4) & 1);
                                            CanbusUtil.sendParam(53, (thirdBits >> 2) & 1);
                                            // The byte is signed, so the value sent ranges from
                                            // 872 to 1127.
                                            HandlerMain.tempOut(buf[index + 7] + 1000);
                                            return;
                                        }

                                        case 0x22:
                                            if (!DataCanbus.isAnalysisByServer()) {
                                                return;
                                            }
                                            // Each rear byte is masked before mapLevel, so a raw
                                            // 0xff is 255, matches no case and shows 15.
                                            HandlerMain.radarRl(mapLevel(buf[index + 2] & 0xff));
                                            HandlerMain.radarRml(mapLevel(buf[index + 3] & 0xff));
                                            HandlerMain.radarRmr(mapLevel(buf[index + 4] & 0xff));
                                            HandlerMain.radarRr(mapLevel(buf[index + 5] & 0xff));
                                            return;

                                        case 0x23:
                                            if (!DataCanbus.isAnalysisByServer()) {
                                                return;
                                            }
                                            // The four front bytes are masked so they compare
                                            // correctly with the stored CommandPackets values,
                                            // which are written from these same masked ints.
                                            int mA = buf[index + 2] & 0xff;
                                            int mB = buf[index + 3] & 0xff;
                                            int mC = buf[index + 4] & 0xff;
                                            int mD = buf[index + 5] & 0xff;
                                            // All four bytes at zero clear the sync state. The
                                            // cache is compared before it is overwritten below, so
                                            // this order must stay.
                                            if (mA == 0 && mB == 0 && mC == 0 && mD == 0) {
                                                // HandlerMain.radar(0) runs for an all-zero frame
                                                // whether or not reversing, and the cache then
                                                // stores the zeros.
                                                HandlerMain.radar(0);
                                            } else if (CommandPackets.RadarFl != mA || CommandPackets.RadarFml != mB
                                                    || CommandPackets.RadarFmr != mC || CommandPackets.RadarFr != mD) {
                                                // A change arms the sync state and the four-step
                                                // SensorCache timeout only while not reversing. The
                                                // cache is still updated while reversing.
                                                if (DataMain.sHostBackcar == 0) {
                                                    HandlerMain.radar(1);
                                                    CommandPackets.radarnum = 4;
                                                    CanbusKeys.schedule(CommandPackets.countdownTask);
                                                }
                                            }
                                            CommandPackets.RadarFl = mA;
                                            CommandPackets.RadarFml = mB;
                                            CommandPackets.RadarFmr = mC;
                                            CommandPackets.RadarFr = mD;
                                            // The front levels go out on every gated frame,
                                            // changed or not. Only the sync state depends on a
                                            // change.
                                            HandlerMain.radarFl(mapLevel(mA));
                                            HandlerMain.radarFml(mapLevel(mB));
                                            HandlerMain.radarFmr(mapLevel(mC));
                                            HandlerMain.radarFr(mapLevel(mD));
                                            return;

                                        case 0x24:
                                            // Bits 5, 4 and 3 go to params 4, 3 and 5 on either
                                            // drive side. Bits 2 to 0 are not read.
                                            byte mb = buf[index + 2];
                                            // Bits 6 and 7 swap between params 1 and 2 with the
                                            // drive side.
                                            if (DataCanbus.sDriverOnRight == 0) {
                                                CanbusUtil.sendParam(1, (mb >> 6) & 1);
                                                CanbusUtil.sendParam(2, (mb >> 7) & 1);
                                            } else {
                                                CanbusUtil.sendParam(1, (mb >> 7) & 1);
                                                CanbusUtil.sendParam(2, (mb >> 6) & 1);
                                            }
                                            CanbusUtil.sendParam(4, (mb >> 5) & 1);
                                            CanbusUtil.sendParam(3, (mb >> 4) & 1);
                                            CanbusUtil.sendParam(5, (mb >> 3) & 1);
                                            return;

                                        default:
                                            return;
                                    }
                                } else {
                                    // Command 0x74 reads only bits 7 and 6 of byte 3. The mask
                                    // also removes the sign bits that the shift copies in, so tw
                                    // is 0 to 3.
                                    int tw = (buf[index + 3] >> 6) & 3;
                                    CanbusUtil.sendParam(109, tw);
                                    return;
                                }
                            } else {
                                // This is a little-endian 16-bit value with byte 2 low and byte 3
                                // high, e.g. 0x34, 0x12 gives 0x1234. It goes out both as param 99
                                // and as param 1032.
                                CanbusUtil.sendParams(99, new int[]{(buf[index + 2] & 0xff) + ((buf[index + 3] << 8) & 0xff00)});
                                // The value is computed twice from the same bytes, so params 99
                                // and 1032 always match.
                                CanbusUtil.sendParam(1032, (buf[index + 2] & 0xff) + ((buf[index + 3] << 8) & 0xff00));
                                return;
                            }
                        } else {
                            // Same little-endian decoding as command 0x68, published as params 98
                            // and 1031.
                            CanbusUtil.sendParams(98, new int[]{(buf[index + 2] & 0xff) + ((buf[index + 3] << 8) & 0xff00)});
                            CanbusUtil.sendParam(1031, (buf[index + 2] & 0xff) + ((buf[index + 3] << 8) & 0xff00));
                            return;
                        }
                    } else {
                        // Bytes go out signed without masking, so values above 0x7f arrive as
                        // negatives.
                        CanbusUtil.sendParam(100, buf[index + 2]);
                        // For command 0x93, the nine payload bytes from index + 2 to index + 10
                        // map one to one onto params 100 to 108.
                        CanbusUtil.sendParam(101, buf[index + 3]);
                        CanbusUtil.sendParam(102, buf[index + 4]);
                        CanbusUtil.sendParam(103, buf[index + 5]);
                        CanbusUtil.sendParam(104, buf[index + 6]);
                        CanbusUtil.sendParam(105, buf[index + 7]);
                        CanbusUtil.sendParam(106, buf[index + 8]);
                        CanbusUtil.sendParam(107, buf[index + 9]);
                        CanbusUtil.sendParam(108, buf[index + 10]);
                        return;
                    }
                } else {
                    // Command 0x91 is gated like the other server-analysed commands. When bit 0 of
                    // byte 2 is set, it always opens the aux page.
                    if (!DataCanbus.isAnalysisByServer()) {
                        return;
                    }
                    if ((buf[index + 2] & 1) == 1) {
                        JumpPage.aux();
                        return;
                    } else {
                        String pkg = JumpPage.topApp();
                        // With bit 0 cleared, only the aux app is left when it is on top; any
                        // other top app stays as it is.
                        if (pkg.equals("com.valdetra.aux")) {
                            JumpPage.bringFrontToBack();
                            return;
                        }
                        return;
                    }
                }
            } else {
                // The name is the len - 2 bytes after the two header bytes, decoded with the
                // platform default charset.
                CanbusUtil.setDisplayName(new String(buf, index + 2, len - 2));
                // For command 0x30 the name ends at index + len - 1, so a len of 7 decodes the
                // five bytes starting at index + 2.
                return;
            }
        }

        // Only 0x2f reaches here, and byte 2 is the control code.
        if (!DataCanbus.isAnalysisByServer()) {
            return;
        }
        // The mask keeps codes above 0x7f positive. dispatchControl handles none of them, so they
        // do nothing.
        dispatchControl(buf[index + 2] & 0xff);
    }

    @Override
    public void onRelease() {
        // Each line removes one registration made in onInit. A task left registered would keep
        // running and sending frames after release.
        CanbusUtil.removeFromQueue(timeTask);
        EventMain.NE_ID3_TITLE.removeNotify(nameTaskOne);
        EventMain.NE_ID3_ARTIST.removeNotify(nameTaskTwo);
        BtNotifiers.numberNotifier.removeNotify(modeTask);
        BtNotifiers.phoneStateNotifier.removeNotify(modeTask);
        CanbusUtil.removeFromQueue(countdownTask);
        EventSound.NE_VOL_SRC.removeNotify(refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(countdownTask);
        HandlerCanbus.removeSecondTick(ackTask);
        EventMain.NE_ACC_ON.removeNotify(startPollTask);
        // pollTask may still be scheduled from startPollTask, so it is cancelled here as well.
        CanbusKeys.cancel(pollTask);
    }

    /**
     * 发送音源状态数据 (0xE3, code=0xC0)
     */
    public final void sendStatus() {
        int appId = DataMain.sAppId;
        // The frame is 0xE3 followed by ten payload ints: the 0xC0 command, the length 8, two
        // status codes and six data bytes. Unused data bytes are left at 0.
        int[] statusPayload = new int[10];
        statusPayload[0] = 0xc0;
        // 8 is the count of bytes after this one, indices 2 to 9.
        statusPayload[1] = 8;

        // 根据 appId 填充第 2-3 字节
        fillStatusCodes(statusPayload);

        // appIds 2, 3, 5, 6, 7 and 10 get status codes from fillStatusCodes but have no case here,
        // so their six data bytes stay 0.
        switch (appId) {
            case 4: {
                int timerState = DataDvd.sDeviceType;
                // Only device type 1 uses one byte per track number with hours, minutes and
                // seconds. Any other type, including unknown ones, takes the else layout.
                if (timerState == 1) {
                    // 模式1: 两个数值 + 时:分:秒
                    statusPayload[4] = 0;
                    // Track numbers are masked to one byte, so track 300 would go out as 44.
                    statusPayload[5] = DataDvd.sPlayTrack & 0xff;
                    statusPayload[6] = DataDvd.sTotalTrack & 0xff;
                    int totalSec = DataDvd.sPlayTime;
                    // Hours, minutes and seconds, e.g. 3725 seconds gives 1, 2, 5.
                    statusPayload[7] = totalSec / 3600;
                    statusPayload[8] = (totalSec % 3600) / 60;
                    statusPayload[9] = totalSec % 60;
                } else {
                    // 其他模式: 两个数值按低/高字节 + 分:秒
                    int valB = DataDvd.sTotalTrack;
                    // Here the total track count comes first and the current track second, each as
                    // a low byte then a high byte. For example, a total of 300 gives 0x2c, 0x01.
                    statusPayload[4] = valB & 0xff;
                    statusPayload[5] = (valB >> 8) & 0xff;
                    int valA = DataDvd.sPlayTrack;
                    statusPayload[6] = valA & 0xff;
                    statusPayload[7] = (valA >> 8) & 0xff;
                    int totalSec = DataDvd.sPlayTime;
                    // Minutes are not capped at 59 here; whole minutes of the total go out.
                    statusPayload[8] = totalSec / 60;
                    // For example, 3725 seconds gives 62 and 5.
                    statusPayload[9] = totalSec % 60;
                }
                break;
            }
            case 1: {
                // appId 1: 模式码 + 数值低/高字节 + 序号
                int dateVal = DataRadio.sFreq;
                // The channel is masked to 0 to 255, so the modulo below is never negative. For
                // example, channel 7 gives 2 in byte 7.
                int hourVal = DataRadio.sChannel & 0xff;
                int modeCode = DataRadio.sBand;
                // Mode codes other than these five leave byte 4 at 0.
                if (modeCode == 0x10000) {
                    statusPayload[4] = 1;
                } else if (modeCode == 0x10001) {
                    statusPayload[4] = 2;
                } else if (modeCode == 0x10002) {
                    statusPayload[4] = 0;
                } else if (modeCode == 0 || modeCode == 1) {
                    statusPayload[4] = 0x10;
                }
                // The frequency goes out as low byte then high byte, so 0x2328 gives 0x28, 0x23.
                // Bits above 16 are dropped.
                statusPayload[5] = dateVal & 0xff;
                statusPayload[6] = (dateVal >> 8) & 0xff;
                // Keeps the value in 1 to 6.
                statusPayload[7] = (hourVal % 6) + 1;
                statusPayload[8] = 0;
                statusPayload[9] = 0;
                break;
            }
            case 8:
            case 9: {
                // appIds 8 and 9 send DataMain's track and track count as low/high byte pairs and
                // the play time as minutes and seconds. appId 9 has no case in fillStatusCodes, so
                // its status codes are 0, 0.
                int remainSec = DataMain.sTrack;
                statusPayload[4] = remainSec & 0xff;
                statusPayload[5] = (remainSec >> 8) & 0xff;
                int totalSec = DataMain.sTrackCnt;
                statusPayload[6] = totalSec & 0xff;
                statusPayload[7] = (totalSec >> 8) & 0xff;
                int elapsedSec = DataMain.sPlayTime;
                statusPayload[8] = elapsedSec / 60;
                statusPayload[9] = elapsedSec % 60;
                break;
            }
            default: {
                // 默认: 其余字节保持 0
                break;
            }
        }

        // 组装完整帧: [0xE3, statusPayload[0..9]]
        int[] frame = new int[statusPayload.length + 1];
        // Prepending 0xE3 gives eleven ints in the order writeMcu receives them.
        frame[0] = 0xe3;
        for (int fi = 0; fi < statusPayload.length; fi++) {
            frame[fi + 1] = statusPayload[fi];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * 根据当前 appId 填充状态码
     */
    public final void fillStatusCodes(int[] payload) {
        // sendStatus passes a ten-slot array, so when called from there this test never returns
        // early.
        if (payload == null || payload.length < 3) {
            return;
        }
        switch (DataMain.sAppId) {
            // appId 0 and every id without a case send 0, 0, and that includes appId 9.
            case 0:
            default:
                payload[2] = 0;
                payload[3] = 0;
                break;
            case 1:
                payload[2] = 1;
                payload[3] = 1;
                break;
            // appIds 2 and 3 send the same pair, 0x0b and 0.
            case 2:
                payload[2] = 0xb;
                payload[3] = 0;
                break;
            case 3:
                payload[2] = 0xb;
                payload[3] = 0;
                break;
            case 4: {
                // Timer states other than 1, 2 and 3 leave bytes 2 and 3 unchanged.
                int timerState = DataDvd.sDeviceType;
                // Device types 2 and 3 send the same pair. Type 1 goes with the one-byte track
                // layout in sendStatus.
                if (timerState == 1) {
                    payload[2] = 2;
                    payload[3] = 0x10;
                } else if (timerState == 2) {
                    payload[2] = 8;
                    payload[3] = 0x11;
                } else if (timerState == 3) {
                    payload[2] = 8;
                    payload[3] = 0x11;
                }
                break;
            }
            case 5:
                payload[2] = 7;
                payload[3] = 0x30;
                break;
            case 6:
                payload[2] = 3;
                payload[3] = 0;
                break;
            case 7:
                payload[2] = 6;
                payload[3] = 0x12;
                break;
            // appIds 8 and 10 share the pair 8, 0x10.
            case 8:
            case 10:
                payload[2] = 8;
                payload[3] = 0x10;
                break;
        }
    }

    /**
     * 发送数值 (上限 0x24, 为 0 或标志为 1 时发 0x80)
     */
    public final void sendTempLimit() {
        // The first build reads DataSound.sVolDst for the value and DataSound.sMuteSrc for the
        // 0x80 override.
        int[] frame = new int[4];
        frame[0] = 0xe3;
        frame[1] = 0xc4;
        frame[2] = 1;
        frame[3] = DataSound.sVolDst;
        // Zero or loopIndex 1 becomes 0x80. The clamp below tests the raw value, though, so
        // anything above 0x24 sends 0x24 even when loopIndex is 1. Negative values pass through
        // unchanged.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            frame[3] = 0x80;
        }
        // For example, 20 with sMuteSrc 0 sends 20, 0 sends 0x80, and 40 sends 0x24 even when
        // sMuteSrc is 1.
        if (DataSound.sVolDst > 0x24) {
            frame[3] = 0x24;
        }
        int[] payload = new int[3];
        payload[0] = 0xc4;
        payload[1] = 1;
        payload[2] = frame[3];
        // The frame is rebuilt from payload with the same four values.
        frame = new int[4];
        frame[0] = 0xe3;
        for (int fi = 0; fi < payload.length; fi++) {
            frame[fi + 1] = payload[fi];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * 处理控制事件
     */
    public final void dispatchControl(int value) {
        // Codes 1, 2, 3 and 9 open the radio and pass bands 0, 0x10000, 0x10001 and 0x10000. When
        // read back from DataRadio.sBand, sendStatus maps these to 0x10, 1, 2 and 1.
        switch (value) {
            case 1: {
                JumpPage.radio();
                // These radio mode codes match the ones sendStatus reads from
                // DataRadio.sBand.
                HandlerRadio.update(0, 0);
                break;
            }
            case 2: {
                JumpPage.radio();
                HandlerRadio.update(0, 0x10000);
                break;
            }
            case 3: {
                JumpPage.radio();
                HandlerRadio.update(0, 0x10001);
                break;
            }
            case 4:
            case 5: {
                if (value != 5) {
                    JumpPage.navi();
                } else {
                    JumpPage.audioPlayer();
                }
                break;
            }
            case 6: {
                // Model 0x14d shifts sources: 6 opens the player instead of BT audio, and 7 opens
                // BT audio instead of aux.
                if (DataCanbus.sCanbusId == 0x14d) {
                    JumpPage.audioPlayer();
                } else {
                    JumpPage.btPageBtAvForce();
                }
                break;
            }
            case 7: {
                if (DataCanbus.sCanbusId == 0x14d) {
                    JumpPage.btPageBtAvForce();
                } else {
                    JumpPage.aux();
                }
                break;
            }
            // Codes 7 and 8 both open aux, except on model 0x14d, where 7 opens BT audio.
            case 8: {
                JumpPage.aux();
                break;
            }
            case 9: {
                JumpPage.radio();
                HandlerRadio.update(0, 0x10000);
                break;
            }
            case 10: {
                JumpPage.audioPlayer();
                break;
            }
            case 14: {
                JumpPage.tv();
                break;
            }
            case 15: {
                HandlerMain.mcuKeyVolMute();
                break;
            }
            case 17: {
                // Phone state 5 sends command 1 and any other state sends 0. Code 18 always sends
                // 1, and unlisted codes do nothing.
                if (DataBt.sPhoneState == 5) {
                    DataBt.sCmd.key(1);
                    break;
                } else {
                    DataBt.sCmd.key(0);
                    break;
                }
            }
            case 18: {
                DataBt.sCmd.key(1);
                break;
            }
        }
    }

    @Override
    public void register(IModuleCallback bus, int id, int eventMask) {
        // Ids outside 0 to 109 get no reply.
        if (id >= 0 && id < 110) {
            // The caller receives the current DATA[id] once, at registration, through
            // ModuleCallbackList.update.
            ModuleCallbackList.update(bus, id, DataCanbus.DATA[id]);
        }
    }

    /**
     * 发送文本 (UTF-16BE)
     */
    public final void sendText(byte type, String text) {
        // A null text sends no frame, so nameTaskOne and nameTaskTwo send nothing while the title
        // or artist is null.
        if (text == null) {
            return;
        }
        int textLen = text.length();
        // Each char becomes two big-endian bytes, e.g. "AB" gives 00 41 00 42.
        byte[] utf16Bytes = new byte[textLen << 1];
        for (int i = 0; i < textLen; i++) {
            // Each value keeps only its low 16 bits through the two byte writes.
            int codePoint = text.codePointAt(i);
            utf16Bytes[i << 1] = (byte) ((codePoint >> 8) & 0xff);
            utf16Bytes[(i << 1) + 1] = (byte) (codePoint & 0xff);
        }
        int payloadLen = utf16Bytes.length;
        // The five extra slots hold 0xE3, the type, the length, the 0x11 marker and the trailing
        // 0.
        int[] frame = new int[payloadLen + 5];
        frame[0] = -29;
        // type is 0x70 from nameTaskOne or 0x71 from nameTaskTwo, and as an int it stays positive.
        frame[1] = type;
        // -29 is 0xE3 as a byte. The length counts the 0x11 marker plus the text bytes, so "AB"
        // gives 5. The frame has one slot more than is filled, so it ends with a 0.
        frame[2] = (byte) (utf16Bytes.length + 1);
        frame[3] = 0x11;
        for (int ci = 0; ci < utf16Bytes.length; ci++) {
            frame[ci + 4] = utf16Bytes[ci];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * 发送选项值
     */
    public final void sendOption(int value) {
        // -30 is 0xE2 as a byte.
        ToolkitDev.writeMcu(0xe3, -30, 1, value);
    }

    /**
     * 发送编码文本
     */
    public final void sendCodedText(int category, String text) {
        if (text == null) {
            return;
        }
        // text.length() in the loop equals chars.length, so slots 5 to chars.length + 4 are
        // filled.
        char[] chars = text.toCharArray();
        int[] frame = new int[chars.length + 5];
        frame[0] = -29;
        frame[1] = -59;
        // -59 is 0xC5 as a byte. The length covers the category byte, the 1 marker and one byte
        // per char, so "123" gives 5. Each char keeps only its low byte, and the last slot stays
        // 0.
        frame[2] = (byte) (chars.length + 2);
        // category is lastMode from modeTask, which is 0, 1 or 2.
        frame[3] = (byte) category;
        frame[4] = 1;
        for (int ci = 0; ci < text.length(); ci++) {
            // For example, "12" puts 0x31 and 0x32 after the 1 marker.
            frame[ci + 5] = (byte) chars[ci];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * 级别映射: 原始值 -> 显示值
     */
    public final int mapLevel(int rawLevel) {
        // Raw 0 to 4 map to 15, 9, 6, 3 and 0; any other value also gives 15.
        int result = 0xf;
        switch (rawLevel) {
            case 0:
                result = 0xf;
                break;
            case 1:
                result = 9;
                break;
            case 2:
                result = 6;
                break;
            case 3:
                result = 3;
                break;
            case 4:
                result = 0;
                break;
        }
        return result;
    }

}
