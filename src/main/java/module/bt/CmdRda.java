/*
 * Implements ICmdBt by sending phone, pairing and media commands to the Bluetooth module: most go
 * through ToolkitDev.sendBtAtDashCommand, some through write, and some as byte frames written
 * straight to DataDev.SERIAL_BT. The five media actions btavPrev, btavNext, btavPlayPause,
 * btavPause and btavStop hand off to DataBt.PROXY when its remote is set. cmdIn registers
 * callStateWatcher and mcuStateWatcher on EventMain notifiers and sends a startup sequence, and
 * cmdOut removes both. Dial state lives in static DataBt fields shared by key, appendDigit and
 * clear, while a2dpMuteFlags is shared by muteA2dp and callStateWatcher.
 */
package module.bt;

import store.HandlerStore;
import chip.HandlerChip;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.RemoteModuleProxy;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.HandlerSound;
import util.Print;
import util.Utils;
import dev.DataDev;
import dev.ToolkitDev;

import android.util.Log;

import util.log.LogType;

/**
 * Same listener as the hash variant, but with a different header byte. Several actions go to a
 * RemoteBtClient when one is present and fall back to a serial command only when it is absent.
 */
public class CmdRda implements ICmdBt {

    /**
     * -1 means no mute command has been sent yet. From the first muteA2dp call on, the value is
     * a bit set of mute sources.
     */
    public int a2dpMuteFlags = -1;

    /**
     * Sends in order: initIc's commands, the optional extra command, empty localName and pinCode,
     * three fixed commands, then micLevel with the stored sensitivity.
     */
    public void cmdIn() {
        Log.e("BT","-------->>>  cmdIn");
        // Both watchers are removed in onReady, so onStart and onReady must stay paired.
        EventMain.NE_APP_ID.addNotify(this.callStateWatcher, 1);
        EventMain.NE_MCU_ON.addNotify(this.mcuStateWatcher, 1);
        String btVersion = Utils.getPropForString("sys.fyt.bluetooth_type", "0");
        this.initIc();

        // The extra command is sent only when the bluetooth_type property reads exactly "1". A
        // missing property defaults to "0" and skips it.
        if (btVersion.equals("1")) {
            ToolkitDev.sendBtAtDashCommand(81, 76);
        }

        // With empty text, localName sends only its two prefix values and pinCode sends a bare MN.
        this.localName("");
        this.pinCode("");
        ToolkitDev.sendBtAtDashCommand('C', 'Y');
        ToolkitDev.sendBtAtDashCommand('M', 'Y');
        ToolkitDev.sendBtAtDashCommand('V', 'E');
        // The stored mic sensitivity is sent as decimal text through onMessage. When camera mode
        // is at least 5, that call also updates the system property and call mode.
        this.micLevel(HandlerStore.armLoad(382, ToolkitApp.getSystemProperty("persist.audio.mic.senstivity", 0)) + "");
    }

    /**
     * Removes the same two watcher instances cmdIn added, so the watchers must stay fields.
     */
    public void cmdOut() {
        Log.e("BT","-------->>>  cmdOut");
        EventMain.NE_APP_ID.removeNotify(this.callStateWatcher);
        EventMain.NE_MCU_ON.removeNotify(this.mcuStateWatcher);
    }

    /**
     * Stores the number first, so a null or empty number is still stored while sendText writes
     * nothing.
     */
    public void dial(String caller) {
        HandlerBt.btPhoneNumber(caller);
        this.sendText(caller);

    }

    /**
     * Uses the CV prefix of delPairRecord with a fixed "0" argument instead of a device.
     */
    public void delPairRecords() {
        this.write("CV0");
    }

    /**
     * When camera mode is 5 or higher, the whole reset is skipped, including the phone state
     * change.
     */
    public void initIc() {
        // When the chip check is false, the phone state is set to 0 and three commands follow, the
        // last one coming from reset.
        if(!HandlerChip.fromChip(5)) {
            HandlerBt.btPhoneState(0);
            ToolkitDev.sendBtAtDashCommand(72, 87, 49);
            ToolkitDev.sendBtAtDashCommand(67, 90, 49);
            this.reset();
        }

    }

    /**
     * Commands sent through write are also hex-logged to the message view and to logcat before
     * they go out.
     */
    public void stopDownloadBook() {
        this.write("PS");
    }

    /**
     * A remote client takes over the action. The serial command is used only when DataBt.PROXY has no
     * remote.
     */
    public void btavPause() {
        // Proxy command indexes are btavPrev 0, btavNext 1, btavPlayPause 2, btavPause 3 and
        // btavStop 4. btavPlay has no proxy branch and always sends serially.
        RemoteModuleProxy client = DataBt.PROXY.remote != null ? DataBt.PROXY : null;
        if (client != null) {
            client.cmd(3, null, null, null);
        } else {
            ToolkitDev.sendBtAtDashCommand(77, 66);
        }
    }

    public void queryHang() {
        ToolkitDev.sendBtAtDashCommand(80, 74);
    }

    public void btCurTalkHang() {
        ToolkitDev.sendBtAtDashCommand(67, 82);
    }

    public void queryRing() {
        ToolkitDev.sendBtAtDashCommand(80, 73);
    }

    public void btHold() {
        ToolkitDev.sendBtAtDashCommand(67, 83);
    }

    public void hang() {
        ToolkitDev.sendBtAtDashCommand(67, 71);
    }

    public void muteMic() {
        ToolkitDev.sendBtAtDashCommand(67, 77);
    }

    public void consolidatedCall() {
        ToolkitDev.sendBtAtDashCommand(67, 84);
    }

    public void redial() {
        ToolkitDev.sendBtAtDashCommand(67, 72);
    }

    /**
     * The 100 limit counts UTF-8 bytes, not characters. Sixty 2-byte characters make 120 bytes,
     * and the whole text is dropped. Each byte is stored as a signed value.
     */
    public void localName(String info) {
        // Any exception from the encoding or the send is caught and printed, so callers never see
        // a failure.
        try {
            byte[] b = info == null ? "".getBytes("UTF-8") : info.getBytes("UTF-8");
            int len = b.length;
            // ASCII text counts one byte per character, so a 100-character ASCII name still
            // passes.
            if (len > 100) {
                return;
            }
            int top = len + 2;
            int[] payload = new int[top];
            payload[0] = 77;
            payload[1] = 77;
            for (int i = 0; i < len; ++i) {
                payload[i + 2] = b[i];
            }
            ToolkitDev.sendBtAtDashCommand(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * States 2 to 11 append digits 0 to 9, and 12 to 14 append '+', '*' and '#'. States 0 and 1
     * depend on phoneState. Any other state is ignored.
     */
    public void key(int state) {
        // State n from 2 to 11 appends digit n - 2, so key(9) appends '7'.
        switch (state) {
            case 0: {
                if (DataBt.sPhoneState == 2) {
                    if (DataBt.sPhoneNumber != null && !DataBt.sPhoneNumber.isEmpty()) {
                        this.sendText(DataBt.sPhoneNumber);
                        return;
                    }
                    redial();
                    return;
                }
                if (DataBt.sPhoneState != 4) return;
                pickup();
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

    /**
     * The number is appended after YG with no length cap, unlike sendText's 100-character limit,
     * and sent through write.
     */
    public void requestMessage(String number) {
        this.write("YG" + number);
    }

    public void btavPrev() {
        RemoteModuleProxy client = DataBt.PROXY.remote != null ? DataBt.PROXY : null;
        if (client != null) {
            client.cmd(0, null, null, null);
        } else {
            ToolkitDev.sendBtAtDashCommand(77, 69);
        }
    }

    public void downloadBook() {
        // The argument characters are fixed, and no input changes them.
        ToolkitDev.sendBtAtDashCommand('P', 'K', '1', ',', '0', ',', 'f', 'f');
    }

    public void btavStop() {
        RemoteModuleProxy client = DataBt.PROXY.remote != null ? DataBt.PROXY : null;
        if (client != null) {
            client.cmd(4, null, null, null);
        } else {
            ToolkitDev.sendBtAtDashCommand(77, 67);
        }
    }

    public void queryPair() {
        ToolkitDev.sendBtAtDashCommand(77, 88);
    }

    /**
     * Sent through write, so it is also logged.
     */
    public void enableMessage() {
        this.write("YI");
    }

    public void pickup() {
        ToolkitDev.sendBtAtDashCommand(67, 69);
    }

    public void btavPlayPause() {
        RemoteModuleProxy client = DataBt.PROXY.remote != null ? DataBt.PROXY : null;
        if (client != null) {
            client.cmd(2, null, null, null);
        } else {
            ToolkitDev.sendBtAtDashCommand(77, 65);
        }
    }

    public void queryDial() {
        ToolkitDev.sendBtAtDashCommand(80, 72);
    }

    public void btHoldHang() {
        ToolkitDev.sendBtAtDashCommand(67, 81);
    }

    public void reset() {
        ToolkitDev.sendBtAtDashCommand(67, 90);
    }

    public void terminal(String name) {
        this.sendText(name);
    }
    /**
     * Only exactly 12 characters are sent, as 19 bytes. Any other length is ignored.
     */
    public void connectDevice(String address) {
        // Five header bytes, then the 12 address bytes at indices 5 to 16, then CR LF at 17 and
        // 18.
        if (address != null && address.length() == 12) {
            byte[] data = new byte[19];
            data[0] = 65;
            data[1] = 84;
            data[2] = 45;
            data[3] = 67;
            data[4] = 67;
            for (int i = 0; i < 12; ++i) {
                data[i + 5] = (byte)address.charAt(i);
            }
            data[17] = 13;
            data[18] = 10;
            DataDev.SERIAL_BT.write(data);
        }
    }

    /**
     * Null or empty PINs send nothing. Longer PINs are cut to 100 characters, and the frame is len
     * + 7 bytes.
     */
    public void updateDevice(String pin) {
        // For example, "0000" yields 4 + 7 = 11 bytes, with CR LF at indices 9 and 10.
        if (pin != null && pin.length() > 0) {
            int len = Math.min(pin.length(), 100);
            int total = len + 7;
            byte[] data = new byte[total];
            data[0] = 65;
            data[1] = 84;
            data[2] = 45;
            data[3] = 85;
            data[4] = 80;
            for (int i = 0; i < len; ++i) {
                data[i + 5] = (byte)pin.charAt(i);
            }
            data[total - 2] = 13;
            data[total - 1] = 10;
            DataDev.SERIAL_BT.write(data);
            return;
        }
    }

    /**
     * callStateWatcher calls this to resume playback after returning to app 3.
     */
    public void btavPlay() {
        ToolkitDev.sendBtAtDashCommand('M', 'S');
    }

    /**
     * Sends only when vol differs from DataBt.phoneVoice. Vol 1 sends CI, and any other value sends
     * CJ.
     */
    public void voiceSwitch(int vol) {
        // For example, with phoneVoice 0, voiceSwitch(1) writes CI and voiceSwitch(2) writes CJ,
        // while with phoneVoice 1, voiceSwitch(1) sends nothing. phoneVoice is not updated here.
        if (DataBt.phoneVoice != vol) {
            String cmd = "CJ";
            if (vol == 1) {
                cmd = "CI";
            }
            this.write(cmd);
        }
    }

    public void btPowerOn(int role) {
        switch (role) {
            case 0: {
                ToolkitDev.sendBtAtDashCommand('P', '0');
                // Only role 0 schedules the sound mute reset 1000 ms later.
                HandlerSound.handleTempMute(1000);
                return;
            }
            case 1: {
                ToolkitDev.sendBtAtDashCommand('P', '1');
                return;
            }
            // Role 2 resolves through one recursive call. A nonzero DataBt.sPowerOn acts as role
            // 0, including its handleTempMute call, and zero acts as role 1.
            case 2: {
                if (DataBt.sPowerOn != 0) {
                    btPowerOn(0);
                    return;
                }
                btPowerOn(1);
                return;
            }
        }
    }

    /**
     * Null or empty device sends nothing. Otherwise "CV" plus the device goes through write, so
     * "AB" gives a 9-byte frame.
     */
    public void delPairRecord(String device) {
        if (device != null && device.length() > 0) {
            this.write("CV" + device);
        }
    }

    public void rejectRing() {
        ToolkitDev.sendBtAtDashCommand(67, 70);
    }

    /**
     * The buffer is cleared on reaching 1024 characters. In phone state 5, every digit but '+' is
     * also sent as its own command. When multiPhoneFlag is set and index 1 exists, the number is
     * copied into phoneNumbers[1] and the whole array is broadcast instead.
     */
    public final void appendDigit(char digit) {
        if (DataBt.sPhoneNumber == null) {
            DataBt.sPhoneNumber = "";
        }
        if (DataBt.sPhoneNumber.length() == 1024) {
            DataBt.sPhoneNumber = "";
        }
        DataBt.sPhoneNumber += digit;

        // The per-digit command goes out before listeners are updated, unlike CmdIvt.appendDigit,
        // where the update comes first.
        if (DataBt.sPhoneState == 5 && digit != '+') {
            ToolkitDev.sendBtAtDashCommand(67, 88, digit);
        }
        // Only one of the two update calls runs, so for key 8 listeners get either the array or
        // the single string.
        if (DataBt.isThreeWayCalling && Utils.checkIndex(DataBt.sPhoneNumbers, 1)) {
            DataBt.sPhoneNumbers[1] = DataBt.sPhoneNumber;
            HandlerBt.update(8, DataBt.sPhoneNumbers);
        } else {
            HandlerBt.update(8, DataBt.sPhoneNumber);
        }
        // The event fires after the update in both branches.
        EventBt.NE_PHONE_NUMBER.onNotify();
    }

    public void btAvLinkCut(int mode)  {

    }

    // Sets or clears mute bits and sends VA/VB when the overall A2DP mute state changes.
    public void muteA2dp(int feature, int isEnable) {
        // Worked trace from -1: (1,1) writes VA and stores 1, (2,1) stores 3 silently, (1,0)
        // stores 2 silently, and (2,0) writes VB and stores 0.
        int newValue;
        // Math.max turns the initial -1 into an empty bit set, so the first call computes from 0.
        int oldValue = Math.max(this.a2dpMuteFlags, 0);
        if (isEnable == 1) {
            newValue = oldValue | feature;
        } else {
            // feature ^ -1 is ~feature, which clears just those bits.
            newValue = oldValue & (feature ^ -1);
        }
        if (newValue != this.a2dpMuteFlags) {
            String s = "VB";
            // While the flags are still -1, VA is written if newValue is nonzero and VB otherwise,
            // so the first change always sends a state.
            if (this.a2dpMuteFlags < 0) {
                if (newValue != 0) {
                    s = "VA";
                }
                this.write(s);
            } else if (newValue > 0 && this.a2dpMuteFlags == 0) {
                this.write("VA");
                // The log shows the set before this change, since the field is updated afterwards.
                Log.e("Sound", "muteA2dp: " + Integer.toBinaryString(this.a2dpMuteFlags & 0xFFFF) + " VA");
            } else if (newValue == 0) {
                this.write("VB");
                Log.e("Sound", "muteA2dp: " + Integer.toBinaryString(this.a2dpMuteFlags & 0xFFFF) + " VB");
            }
            this.a2dpMuteFlags = newValue;
        }
    }

    /**
     * Mode 0 sends CO only when DataBt.sHfp is nonzero, and mode 1 only when it is zero. Mode 2
     * always sends it.
     */
    public void hfp(int mode) {
        switch (mode) {
            case 0: {
                if (DataBt.sHfp != 0) {
                    ToolkitDev.sendBtAtDashCommand('C', 'O');
                }
                return;
            }
            case 1: {
                if (DataBt.sHfp == 0) {
                    ToolkitDev.sendBtAtDashCommand('C', 'O');
                }
                return;
            }
            case 2: {
                ToolkitDev.sendBtAtDashCommand('C', 'O');
                return;
            }
        }
    }

    /**
     * Capped at 20 characters. Null is treated as empty, so only header plus CR LF is written.
     */
    public void micVol(String digits) {
        // For example, "7" gives 1 + 7 = 8 bytes. Only the header bytes differ from CmdIvt.micVol.
        int len = (digits != null ? digits : "").length();
        if (len > 20) {
            len = 20;
        }
        byte[] data = new byte[len + 7];
        data[0] = 65;
        data[1] = 84;
        data[2] = 45;
        data[3] = 67;
        data[4] = 75;
        for (int i = 0; i < len; ++i) {
            data[i + 5] = (byte)digits.charAt(i);
        }
        data[len + 5] = 13;
        data[len + 6] = 10;
        DataDev.SERIAL_BT.write(data);
    }

    /**
     * States 0 and 1 send fixed two-char commands, and other states are ignored.
     */
    public void discover(int state) {
        switch (state) {
            case 0: {
                ToolkitDev.sendBtAtDashCommand('S', 'T');
                return;
            }
            case 1: {
                ToolkitDev.sendBtAtDashCommand('S', 'D');
                return;
            }
        }
    }

    /**
     * Mode 0 trims one character, so "555" becomes "55", and mode 1 empties the number. Both
     * report through HandlerBt.btPhoneNumber.
     */
    public void clear(int mode) {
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
     * Capped at 20 characters, and the frame is also written to logcat as text.
     */
    public void connectObd(String name) {
        // The log line shows the frame decoded with the platform default charset before the same
        // bytes are written.
        int len = (name != null ? name : "").length();
        if (len > 20) {
            len = 20;
        }
        byte[] data = new byte[len + 7];
        data[0] = 65;
        data[1] = 84;
        data[2] = 45;
        data[3] = 68;
        data[4] = 66;
        for (int i = 0; i < len; ++i) {
            data[i + 5] = (byte)name.charAt(i);
        }
        data[len + 5] = 13;
        data[len + 6] = 10;
        Log.e("BT", "BT write data:  " + new String(data));
        DataDev.SERIAL_BT.write(data);
    }

    public void link(int mode) {
        switch (mode) {
            case 0: {
                ToolkitDev.sendBtAtDashCommand('C', 'C');
                return;
            }
            case 1: {
                ToolkitDev.sendBtAtDashCommand('C', 'D');
                return;
            }
            case 2: {
                // For example, with phoneState 0, link(2) sends the same command as link(0).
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
        // For example, "98765" sends MN with 9, 8, 7 and 6, while "98" sends nothing.
        if (query != null && !query.isEmpty()) {
            if (query.length() >= 4) {
                ToolkitDev.sendBtAtDashCommand('M', 'N', query.charAt(0), query.charAt(1), query.charAt(2), query.charAt(3));
            }
        } else {
            ToolkitDev.sendBtAtDashCommand('M', 'N');
        }
    }

    /**
     * Proxy index 1, and the serial command only when there is no remote.
     */
    public void btavNext() {
        RemoteModuleProxy client = DataBt.PROXY.remote != null ? DataBt.PROXY : null;
        if (client != null) {
            client.cmd(1, null, null, null);
        } else {
            ToolkitDev.sendBtAtDashCommand(77, 68);
        }
    }

    /**
     * From camera mode 5 upward, the number is ignored and a fixed 8-byte frame is sent. Below
     * that, up to 100 characters of the number are framed.
     */
    public void test(String number) {
        // Without the chip check, "12" gives a 9-byte frame with the digits at indices 5 and 6.
        // The chip branch always writes 8 bytes with one fixed payload byte.
        int len = (number != null ? number : "").length();
        if (len > 100) {
            len = 100;
        }
        if(HandlerChip.fromChip(5)) {
            byte[] data = new byte[8];
            data[0] = 65;
            data[1] = 84;
            data[2] = 45;
            data[3] = 67;
            data[4] = 87;
            data[5] = 42;
            data[6] = 13;
            data[7] = 10;
            DataDev.SERIAL_BT.write(data);
        } else {
            byte[] data = new byte[len + 7];
            data[0] = 65;
            data[1] = 84;
            data[2] = 45;
            data[3] = 84;
            data[4] = 69;
            for (int i = 0; i < len; ++i) {
                data[i + 5] = (byte)number.charAt(i);
            }
            data[len + 5] = 13;
            data[len + 6] = 10;
            DataDev.SERIAL_BT.write(data);
        }

    }

    /**
     * Unlike the other frames, this one has a three-byte header, so "CV0" becomes 3 + 3 + 2 = 8
     * bytes. Null or empty commands are dropped. The hex form is logged before the write.
     */
    public void write(String cmd) {
        int len;
        if (cmd == null) {
            len = 0;
        } else {
            len = cmd.length();
        }
        if (len <= 0) {
            return;
        }
        byte[] data = new byte[len + 5];
        data[0] = 65;
        data[1] = 84;
        data[2] = 45;
        for (int i = 0; i < len; ++i) {
            data[i + 3] = (byte)cmd.charAt(i);
        }
        data[data.length - 2] = 13;
        data[data.length - 1] = 10;

        // Logging comes before the serial write, so a frame that fails to write is still logged.
        ObjApp.getMsgView().log(LogType.BT, Print.hex(data, 0, data.length));
        Log.e("BT", "write ===========>>> " + new String(data));
        DataDev.SERIAL_BT.write(data);
    }

    /**
     * Null or empty text sends nothing. Text over 100 characters is cut, and each char keeps only
     * its low 8 bits.
     */
    public final void sendText(String txt) {
        // Same layout as CmdIvt.sendText except for header byte 2. "12345" gives 12 bytes, with CR
        // LF at indices 10 and 11.
        if (txt != null) {
            if (txt.length() <= 0) return;
            int len = Math.min(txt.length(), 100);
            int total = len + 7;
            byte[] data = new byte[total];
            data[0] = 65;
            data[1] = 84;
            data[2] = 45;
            data[3] = 67;
            data[4] = 87;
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
     * Sends CZ0 only when camera mode is at least 5 and DataMain.sleepFlag is 0.
     */
    public final Runnable idleResetTask = new Runnable() {
        @Override
        public void run() {
            // fromChip(5) is checked first, so sleepFlag is read only when that check passes.
            if(HandlerChip.fromChip(5)) {
                if(DataMain.sleepFlag==0) {
                    ToolkitDev.sendBtAtDashCommand('C', 'Z', '0');
                }
            }
        }
    };
    /**
     * Acts only when DataMain.mcuOn changes. Starting at -1 makes the first run always act. A
     * value of 1 sends HW1 then CZ1. A value of 0 sends CZ0 when the previous value was nonzero,
     * or when camera mode equals 12. Other values only update lastMcuState.
     */
    public final Runnable mcuStateWatcher = new Runnable() {
        public int lastMcuState = -1;

        @Override
        public void run() {
            // For example, sMcuOn 2 after 0 sends nothing but records 2, and a following 0 then
            // sends CZ0 because the last value was nonzero.
            if (this.lastMcuState != DataMain.sMcuOn) {
                Log.e("BT", "-------->>>  DataMain.sMcuOn: " + DataMain.sMcuOn + "  mcuOn: " + this.lastMcuState);
                if (DataMain.sMcuOn != 0) {
                    if (DataMain.sMcuOn == 1) {
                        ToolkitDev.sendBtAtDashCommand('H', 'W', '1');
                        ToolkitDev.sendBtAtDashCommand('C', 'Z', '1');
                    }
                } else {
                    // The first run from -1 with sMcuOn 0 takes this branch and sends CZ0.
                    if (HandlerChip.isChip(12) || this.lastMcuState != 0)
                        ToolkitDev.sendBtAtDashCommand('C', 'Z', '0');
                }
                // Recorded after sending, so the same value seen on the next run is skipped.
                this.lastMcuState = DataMain.sMcuOn;
            }
        }
    };

    /**
     * Static, so it can be called without an instance. It sends one fixed two-char command.
     */
    public static void btteststart() {
        ToolkitDev.sendBtAtDashCommand('T', 'E');
    }

    /**
     * Inside app 3 the first mute source is cleared and song details are pushed. Outside it, with
     * bootState 3, MB is sent if music is playing and the source is set. On return, wasPlaying
     * triggers a single sync, which is skipped while hfpState is 1.
     */
    public Runnable callStateWatcher = new Runnable() {
        // Set only when a pause was sent on leaving app 3, and cleared on the next run in app 3.
        public boolean wasPlaying;

        public void run() {
            if (DataMain.sAppId == 3) {
                // Clearing bit 1 on each run writes VB only when that empties the set, or on the
                // very first muteA2dp call.
                CmdRda.this.muteA2dp(1, 0);
                HandlerMain.id3Title(DataBt.sBtAvId3Title);
                HandlerMain.id3Artist(DataBt.sBtAvId3Artist);
                HandlerMain.id3Album(DataBt.sBtAvId3Album, "");
                if (!this.wasPlaying) return;
                this.wasPlaying = false;
                // wasPlaying is already cleared, so when phoneVoice is 1, playback is not resumed
                // on this run or any later one.
                if (DataBt.phoneVoice != 1) {
                    CmdRda.this.btavPlay();
                }
            } else if (DataMain.sAppIdPre == 3) {
                if (DataBt.sBtAvPlayState == 1) {
                    this.wasPlaying = true;
                    CmdRda.this.btavPause();
                }
                CmdRda.this.muteA2dp(1, 1);
            }
        }
    };

    /**
     * The payload is capped at 20 characters. The CR LF indices never overlap the payload, so
     * their write order does not matter. From camera mode 5 upward, "0" and "1" also set the
     * property and call mode. "2" is sent as-is and then resent as "1" or "0", based on
     * DataBt.sMicLevel.
     */
    public void micLevel(String msg) {
        int len = (msg != null ? msg : "").length();
        if (len > 20) {
            len = 20;
        }
        byte[] data = new byte[len + 7];
        data[0] = 65;
        data[1] = 84;
        data[2] = 45;
        data[3] = 67;
        data[4] = 76;
        data[len + 5] = 13;
        data[len + 6] = 10;
        for (int i = 0; i < len; ++i) {
            data[i + 5] = (byte)msg.charAt(i);
        }
        DataDev.SERIAL_BT.write(data);
        if(HandlerChip.fromChip(5)) {
            // The property is written only when it differs. For example, a stored 1 with msg "0"
            // writes "0", and HandlerBt.micLevel(0) runs either way.
            if ("0".equals(msg)) {
                int senstivity = ToolkitApp.getSystemProperty("persist.audio.mic.senstivity", 0);
                if (senstivity != 0) {
                    ToolkitApp.setSystemProperty("persist.audio.mic.senstivity", "0");
                }
                HandlerBt.micLevel(0);
            } else if ("1".equals(msg)) {
                int senstivity = ToolkitApp.getSystemProperty("persist.audio.mic.senstivity", 0);
                if (senstivity != 1) {
                    ToolkitApp.setSystemProperty("persist.audio.mic.senstivity", "1");
                }
                HandlerBt.micLevel(1);
            } else if ("2".equals(msg)) {
                if (DataBt.sMicLevel == 0) {
                    this.micLevel("1");
                } else {
                    this.micLevel("0");
                }
            }
        }
    }

    /**
     * Holds a phone's address and name as two public strings, with no behavior.
     */
    public static class PairListItem {
        public String mPhoneMacAddr;
        public String mPhoneName;
    }
}
