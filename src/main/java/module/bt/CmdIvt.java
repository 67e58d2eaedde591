/*
 * Implements ICmdBt by turning phone, pairing and media actions into serial commands, sent either
 * through ToolkitDev.sendBtAtHashCommand or as byte frames written straight to DataDev.SERIAL_BT.
 * Dialing state lives in static DataBt fields (sPhoneNumber, sPhoneState, sHfp, sPowerOn), which
 * key, appendDigit, clear and link read or change. cmdIn registers two Runnables on EventMain
 * notifiers and sends a startup sequence, and cmdOut removes the same two. callStateTask pauses
 * and resumes playback around app switches, and endCheckTask repeats the power state. Several
 * interface methods have empty bodies and send nothing.
 */
package module.bt;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Sends phone commands through ToolkitDev.sendBtAtHashCommand, or writes raw frames to
 * DataDev.phaseQueue. Every raw frame has a five-byte header, then the payload, then CR LF (13,
 * 10).
 */
public class CmdIvt implements ICmdBt {
    /**
     * After initIc, the startup commands go out in a fixed order: the empty localName, the empty
     * pinCode, then three fixed two-char commands. endCheckTask is registered only after they are
     * sent.
     */
    @Override
    public void cmdIn() {
        // onReady unregisters this task and endCheckTask, so onStart and onReady must be called in
        // pairs.
        EventMain.NE_APP_ID.addNotify(this.callStateTask, 1);
        // Phone state, track info and search are reset before the startup commands go out.
        initIc();
        // With empty text, localName sends just its two prefix values and pinCode sends a bare MN,
        // so startup never carries a name or PIN.
        localName("");
        pinCode("");
        ToolkitDev.sendBtAtHashCommand('C', 'Y');
        ToolkitDev.sendBtAtHashCommand('M', 'Z');
        ToolkitDev.sendBtAtHashCommand('T', 'I');
        EventMain.NE_MCU_ON.addNotify(this.endCheckTask, 1);
    }

    /**
     * Removes the same Runnable instances that cmdIn added, which is why both tasks are held in
     * fields rather than created per call.
     */
    public void cmdOut() {
        EventMain.NE_APP_ID.removeNotify(this.callStateTask);
        EventMain.NE_MCU_ON.removeNotify(this.endCheckTask);
    }

    /**
     * The number is stored through HandlerBt.btPhoneNumber before sending, so a null or empty
     * number is still stored even though sendText then writes nothing.
     */
    public void dial(String caller) {
        HandlerBt.btPhoneNumber(caller);
        this.sendText(caller);
    }

    /**
     * Also reached from key(1) whenever phoneState is not 4.
     */
    public void hang() {
        ToolkitDev.sendBtAtHashCommand('C', 'G');
    }

    /**
     * Text longer than 100 characters is dropped, not truncated. Null or empty input still sends
     * the two-value prefix on its own.
     */
    public void localName(String info) {
        if (info == null) {
            info = "";
        }
        int len = info.length();
        if (len > 100) {
            return;
        }
        // Two prefix values plus one int per character, so "abc" gives 5 values. Characters are
        // passed as full char values, not cut to bytes.
        int top = len + 2;
        int[] payload = new int[top];
        payload[0] = 77;
        payload[1] = 77;
        for (int i = 0; i < len; ++i) {
            payload[i + 2] = info.charAt(i);
        }
        // Goes through ToolkitDev with an int array. By contrast, sendText, connectDevice, micVol
        // and connectObd build their own byte frames and write to DataDev.SERIAL_BT.
        ToolkitDev.sendBtAtHashCommand(payload);
    }

    /**
     * States 2 to 11 append the digits 0 to 9, and 12 to 14 append '+', '*' and '#'. What states 0
     * and 1 do depends on DataBt.sPhoneState. Any other state is ignored.
     */
    public void key(int state) {
        // For states 2 to 11 the digit is state minus 2, so key(7) appends '5'. Every append goes
        // through appendDigit, which also updates listeners.
        switch (state) {
            case 0: {
                if (DataBt.sPhoneState == 2) {
                    // A stored number is resent as text. Without one, CH is sent instead.
                    if (DataBt.sPhoneNumber != null && !DataBt.sPhoneNumber.isEmpty()) {
                        this.sendText(DataBt.sPhoneNumber);
                        return;
                    }
                    this.redial();
                    return;
                }
                // State 0 does nothing unless phoneState is 2 or 4.
                if (DataBt.sPhoneState != 4) return;
                this.pickup();
                return;
            }
            case 2: {
                this.appendDigit('0');
                return;
            }
            case 3: {
                this.appendDigit('1');
                return;
            }
            case 4: {
                this.appendDigit('2');
                return;
            }
            case 5: {
                this.appendDigit('3');
                return;
            }
            case 6: {
                this.appendDigit('4');
                return;
            }
            case 7: {
                this.appendDigit('5');
                return;
            }
            case 8: {
                this.appendDigit('6');
                return;
            }
            case 9: {
                this.appendDigit('7');
                return;
            }
            case 10: {
                this.appendDigit('8');
                return;
            }
            case 11: {
                this.appendDigit('9');
                return;
            }
            case 12: {
                this.appendDigit('+');
                return;
            }
            case 13: {
                this.appendDigit('*');
                return;
            }
            case 14: {
                this.appendDigit('#');
                return;
            }
            // State 1 rejects a ringing call when phoneState is 4 and hangs up in every other
            // state, including 0.
            case 1: {
                if (DataBt.sPhoneState == 4) {
                    this.rejectRing();
                    return;
                }
                this.hang();
                return;
            }
        }
    }

    public void btavPrev() {
        ToolkitDev.sendBtAtHashCommand('M', 'E');
    }

    public void downloadBook() {
        // The argument characters are fixed, and nothing passed in or stored changes them.
        ToolkitDev.sendBtAtHashCommand('P', 'A', '1', ',', '0', ',', '6', '5', '5', '3', '5');
    }

    public void btavStop() {
        ToolkitDev.sendBtAtHashCommand('M', 'S');
    }

    public void queryPair() {
        ToolkitDev.sendBtAtHashCommand('M', 'X');
    }

    public void pickup() {
        ToolkitDev.sendBtAtHashCommand('C', 'E');
    }

    public void btavPlayPause() {
        ToolkitDev.sendBtAtHashCommand('M', 'C');
    }

    public void btHoldHang() {
        ToolkitDev.sendBtAtHashCommand('C', 'I');
    }

    public void reset() {
        ToolkitDev.sendBtAtHashCommand('C', 'Z');
    }

    /**
     * Reuses sendText, so a name is framed like a dialed number, cut to 100 characters, and
     * dropped when null or empty.
     */
    public void terminal(String name) {
        this.sendText(name);
    }

    /**
     * Null or empty text sends nothing, and text over 100 characters is cut to 100. The frame is 5
     * + len + 2 bytes, so "12345" gives 12. The (byte) cast keeps only the low 8 bits of each
     * char.
     */
    public final void sendText(String txt) {
        if (txt != null) {
            if (txt.length() <= 0) return;
            int len = Math.min(txt.length(), 100);
            int total = len + 7;
            byte[] data = new byte[total];
            data[0] = 65;
            data[1] = 84;
            data[2] = 35;
            data[3] = 67;
            data[4] = 87;
            // The payload starts at index 5, right after the header. For "12345" the digits fill
            // indices 5 to 9, and CR LF sit at 10 and 11.
            for (int i = 0; i < len; ++i) {
                data[i + 5] = (byte)txt.charAt(i);
            }
            data[total - 2] = 13;
            data[total - 1] = 10;
            DataDev.SERIAL_BT.write(data);
            return;
        }
    }

    /**
     * Only a string of exactly 12 characters is sent, as 5 + 12 + 2 = 19 bytes. Any other length,
     * or null, is ignored with no error.
     */
    public void connectDevice(String address) {
        if (address != null && address.length() == 12) {
            byte[] data = new byte[19];
            data[0] = 65;
            data[1] = 84;
            data[2] = 35;
            data[3] = 67;
            data[4] = 67;
            for (int i = 0; i < 12; ++i) {
                // As in sendText, each char is narrowed to its low 8 bits. Indices 5 to 16 hold
                // the 12 characters, with CR LF at 17 and 18.
                data[i + 5] = (byte)address.charAt(i);
            }
            data[17] = 13;
            data[18] = 10;
            DataDev.SERIAL_BT.write(data);
        }
    }

    /**
     * Empty bodies, here and in the methods below that have none, mean the call sends and changes
     * nothing with this module.
     */
    public void requestMessage(String number) {
    }

    public void updateDevice(String pin) {
    }

    public void btavPlay() {
        ToolkitDev.sendBtAtHashCommand('M', 'A');
    }

    public void voiceSwitch(int volume) {
    }

    /**
     * Role 2 resolves to role 0 when DataBt.sPowerOn is nonzero and to role 1 otherwise, through
     * one recursive call. Other role values do nothing.
     */
    public void btPowerOn(int role) {
        switch (role) {
            case 0: {
                ToolkitDev.sendBtAtHashCommand('B', 'E', '0');
                return;
            }
            case 1: {
                ToolkitDev.sendBtAtHashCommand('B', 'E', '1');
                return;
            }
            case 2: {
                // For example, with sPowerOn 1, btPowerOn(2) sends the same command as
                // btPowerOn(0).
                if (DataBt.sPowerOn != 0) {
                    this.btPowerOn(0);
                    return;
                }
                this.btPowerOn(1);
                return;
            }
        }
    }

    public void delPairRecord(String device) {
    }

    public void rejectRing() {
        ToolkitDev.sendBtAtHashCommand('C', 'F');
    }

    public void micLevel(String msg) {
    }

    /**
     * The buffer is cleared when it reaches 1024 characters, so after the append it never exceeds
     * 1024. The string event goes out before the notifier fires.
     */
    public final void appendDigit(char digit) {
        // Null becomes empty first, so the first digit pressed yields a one-character number.
        if (DataBt.sPhoneNumber == null) {
            DataBt.sPhoneNumber = "";
        }
        // The check runs before the append, so a number of exactly 1024 characters is discarded
        // and the next digit starts a fresh one-character number.
        if (DataBt.sPhoneNumber.length() == 1024) {
            DataBt.sPhoneNumber = "";
        }
        DataBt.sPhoneNumber += digit;
        // Listeners get the whole number after each digit, not only the new one.
        HandlerBt.update(8, DataBt.sPhoneNumber);
        // While phoneState is 5, each digit except '+' is also sent on its own as CX.
        if (DataBt.sPhoneState == 5 && digit != '+') {
            ToolkitDev.sendBtAtHashCommand('C', 'X', digit);
        }
        EventBt.NE_PHONE_NUMBER.onNotify();
    }

    public void test(String number) {
    }

    public void queryRing() {
    }

    public void consolidatedCall() {
    }

    public void enableMessage() {
    }

    public void btAvLinkCut(int mode) {
    }

    /**
     * Mode 0 sends CO only when DataBt.sHfp is nonzero, and mode 1 only when it is zero. Mode 2
     * always sends it.
     */
    public void hfp(int mode) {
        switch (mode) {
            case 0: {
                if (DataBt.sHfp == 0) return;
                ToolkitDev.sendBtAtHashCommand('C', 'O');
                return;
            }
            case 1: {
                if (DataBt.sHfp != 0) return;
                ToolkitDev.sendBtAtHashCommand('C', 'O');
                return;
            }
            case 2: {
                ToolkitDev.sendBtAtHashCommand('C', 'O');
                return;
            }
       }
    }

    public void delPairRecords() {
    }

    /**
     * Capped at 20 characters. Null counts as length 0, so the loop never reads it and only the
     * 7-byte header plus CR LF is written.
     */
    public void micVol(String digits) {
        int len = (digits != null ? digits : "").length();
        if (len > 20) {
            len = 20;
        }
        // The frame is five header bytes, up to 20 payload bytes and CR LF, so "12" gives 9 bytes.
        byte[] data = new byte[len + 7];
        data[0] = 65;
        data[1] = 84;
        data[2] = 35;
        data[3] = 77;
        data[4] = 89;
        for (int i = 0; i < len; ++i) {
            data[i + 5] = (byte)digits.charAt(i);
        }
        data[len + 5] = 13;
        data[len + 6] = 10;
        DataDev.SERIAL_BT.write(data);
    }

    /**
     * Sends nothing over serial. It only sets the phone state to 0 through HandlerBt.btPhoneState,
     * and cmdIn calls it before any command.
     */
    public void initIc() {
        HandlerBt.btPhoneState(0);
    }

    public void btavPause() {
        ToolkitDev.sendBtAtHashCommand('M', 'B');
    }

    public void queryHang() {
    }

    public void stopDownloadBook() {
    }

    public void btHold() {
        ToolkitDev.sendBtAtHashCommand('C', 'K');
    }

    public void redial() {
        ToolkitDev.sendBtAtHashCommand('C', 'H');
    }

    public void btCurTalkHang() {
        ToolkitDev.sendBtAtHashCommand('C', 'J');
    }

    public void muteMic() {
    }

    /**
     * Same framing and 20-character cap as onNumberInput. Null sends an empty 7-byte frame.
     */
    public void connectObd(String name) {
        // The header bytes match connectDevice, but any length is accepted and cut to 20 instead
        // of requiring exactly 12.
        int len = (name != null ? name : "").length();
        if (len > 20) {
            len = 20;
        }
        byte[] data = new byte[len + 7];
        data[0] = 65;
        data[1] = 84;
        data[2] = 35;
        data[3] = 67;
        data[4] = 67;
        for (int i = 0; i < len; ++i) {
            data[i + 5] = (byte)name.charAt(i);
        }
        data[len + 5] = 13;
        data[len + 6] = 10;
        DataDev.SERIAL_BT.write(data);
    }
    /**
     * States 0 and 1 each send a fixed two-char command, and any other state sends nothing.
     */
    public void discover(int state) {
        switch (state) {
            case 0: {
                ToolkitDev.sendBtAtHashCommand('G', 'C');
                return;
            }
            case 1: {
                ToolkitDev.sendBtAtHashCommand('G', 'D');
                return;
            }
        }
    }

    /**
     * Mode 0 removes the last character of the number if there is one. Mode 1 clears the number.
     * Other modes are ignored.
     */
    public void clear(int mode) {
        // Mode 0 writes back through HandlerBt.btPhoneNumber, so "123" becomes "12". An empty or
        // null number is left alone and nothing is reported.
        switch (mode) {
            case 0: {
                String num = DataBt.sPhoneNumber;
                if (num != null && num.length() > 0) {
                    HandlerBt.btPhoneNumber(num.substring(0, num.length() - 1));
                }
                return;
           }
            case 1: {
                HandlerBt.btPhoneNumber("");
                return;
            }
        }
    }

    /**
     * Mode 2 resolves to mode 0 when phoneState is 0 and to mode 1 otherwise.
     */
    public void link(int mode) {
        switch (mode) {
            case 0: {
                ToolkitDev.sendBtAtHashCommand('C', 'C');
                return;
            }
            case 1: {
                ToolkitDev.sendBtAtHashCommand('C', 'D');
                return;
            }
            case 2: {
                // For example, with phoneState 4, link(2) sends the same command as link(1).
                if (DataBt.sPhoneState == 0) {
                    this.link(0);
                    return;
                }
                this.link(1);
                return;
            }
        }
    }

    /**
     * One to three characters send nothing. Four or more send only the first four. Null or empty
     * sends a bare MN.
     */
    public void pinCode(String query) {
        // For example, "12345" sends MN with 1, 2, 3 and 4 and drops the 5, while "123" sends
        // nothing at all.
        if (query != null && !query.isEmpty()) {
            if (query.length() >= 4) {
                ToolkitDev.sendBtAtHashCommand('M', 'N', query.charAt(0), query.charAt(1), query.charAt(2), query.charAt(3));
            }
        } else {
            ToolkitDev.sendBtAtHashCommand('M', 'N');
        }
    }

    public void queryDial() {
    }

    public void btavNext() {
        ToolkitDev.sendBtAtHashCommand('M', 'D');
    }
    /**
     * On every tick it reports DataMain.mcuOn as BE1 when nonzero and BE0 when zero, even if the
     * value has not changed.
     */
    public Runnable endCheckTask = new Runnable() {
        // Runs whenever EventMain.NE_MCU_ON notifies, from cmdIn until cmdOut. It reads
        // DataMain.sMcuOn afresh each time and keeps no state.
        @Override
        public void run() {
            if (DataMain.sMcuOn != 0) {
                ToolkitDev.sendBtAtHashCommand('B', 'E', '1');
            } else {
                ToolkitDev.sendBtAtHashCommand('B', 'E', '0');
            }
        }
    };


    /**
     * wasPlaying links two visits. When away from app 3 with bootState 3 and music playing, it
     * sends MB and sets the flag. The next run inside app 3 then sends MA once and clears it. Song
     * details are pushed on every run while in app 3.
     */
    public Runnable callStateTask = new Runnable() {
        // Lives on this one Runnable instance. Only the pause branch sets it, and only the resume
        // branch clears it.
        public boolean wasPlaying;

        public void run() {
            // Song details are pushed before the wasPlaying check, so they go out on every run in
            // app 3, even when nothing was paused.
            if (DataMain.sAppId == 3) {
                HandlerMain.id3Title(DataBt.sBtAvId3Title);
                HandlerMain.id3Artist(DataBt.sBtAvId3Artist);
                HandlerMain.id3Album(DataBt.sBtAvId3Album, "");
                if (!this.wasPlaying) return;
                this.wasPlaying = false;
                // Resumes through the outer instance's btavPlay, so it uses the same send path as
                // a direct play request.
                CmdIvt.this.btavPlay();
                return;
            }
            // Outside app 3, pausing needs DataMain.sAppIdPre to be 3 and DataBt.sBtAvPlayState to
            // be 1. For example, sAppId 5, sAppIdPre 3 and play state 1 sends MB and sets
            // wasPlaying.
            if (DataMain.sAppIdPre != 3) return;
            if (DataBt.sBtAvPlayState != 1) return;
            this.wasPlaying = true;
            CmdIvt.this.btavPause();
        }
    };
}
