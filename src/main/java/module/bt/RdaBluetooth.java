/*
 * Drives a Bluetooth module over a serial line using short ASCII commands, and turns the module's
 * replies into phone, audio, contact and pairing state. Each outgoing command method builds a
 * two-letter code, usually prefixed with usingDevId or a literal "0" and sometimes followed by an
 * argument. write() then frames the command as "AT-" + command + "\r\n" and sends it through
 * serial. Incoming buffers go to onHandle, which splits off a one-character device id and a
 * two-letter key and passes the rest to the Action registered under that key in setupActions.
 * Those actions update per-device ConnectionDev objects, DataBt statics and HandlerBt. The
 * mWeChatSound and mWeChatChannel flags carry third-party audio state between the IG, S6 and IF
 * replies.
 */
package module.bt;

import android.util.Log;

import app.ToolkitApp;

import base.Serial;

import chip.HandlerChip;

import com.valdetra.jni.ControlNative;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import module.main.DataMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.Utils;

/**
 * Extends SerialBluetoothDevice and uses members it does not declare itself: serial, usingDevId,
 * mActions, findById and appendAction.
 */
public class RdaBluetooth extends SerialBluetoothDevice {


    /**
     * The serial link is passed to the base type; every frame built by write() is sent through
     * serial.
     */
    public RdaBluetooth(Serial serial) {
        super(serial);
    }

    @Override
    public void initIc() {

    }

    @Override
    public void btavPrev() {
        // Playback commands are usingDevId followed by a two-letter code; for example, with
        // usingDevId "1", btavPrev sends the frame AT-1ME\r\n.
        write(usingDevId + "ME");
    }

    @Override
    public void btavNext() {
        write(usingDevId + "MD");
    }

    @Override
    public void btavPlayPause() {
        write(usingDevId + "MA");
    }

    @Override
    public void btavPause() {
        write(usingDevId + "MB");
    }

    @Override
    public void btavStop() {
        write(usingDevId + "MC");
    }

    @Override
    public void queryPair() {
        // The module's MX replies are parsed by the MX action in setupActions into the current
        // phone (index 0) or pair-list slots.
        write(usingDevId + "MX");
    }


    /**
     * Appends one keypad character to the number being typed and pushes the result to HandlerBt.
     * For example, with DataBt.sPhoneNumber "138" and key '5', "1385" is shown. If sPhoneState is
     * 5, which the S6 and IG replies set during a call, it also sends AT-CX5\r\n.
     */
    void charKey(char charKey) {
        String number = DataBt.sPhoneNumber;
        // Once the stored number reaches 1024 characters it is discarded, so the pressed key
        // starts a new number and the string stays bounded.
        if (number.length() >= 1024) {
            number = "";
        }
        Log.e("BT", "==========>>> " + number + charKey);
        HandlerBt.btPhoneNumber(number + charKey);
        // 电话发送功能，特别是做DTMF的时候来用的
        if (DataBt.sPhoneState == 5 && charKey != '+') {
            // The tone command is written without usingDevId, unlike the other call commands, and
            // '+' is shown on screen but never sent.
            write("CX" + charKey);
        }
    }

    @Override
    public void key(int keyCode) {
        // keyCode 0 is dial or answer and 1 is hang up or reject. Codes 2 to 11 map to the digits
        // '0' to '9' (keyCode minus 2), 12 to '+', 13 to '*' and 14 to '#'. Any other code is
        // ignored.
        switch (keyCode) {
            case 1: // '\001'
                // State 4 is the value the ID and S5 replies set for an incoming call, so key 1
                // rejects the ring with CF; in every other state it sends the hang-up code CG.
                if (DataBt.sPhoneState == 4) {
                    rejectRing();
                } else {
                    hang();
                }
                break;

            case 0: // '\0'
                // In state 2, the value the IB and IF replies set, key 0 dials the typed number
                // with CW, or sends CH when nothing has been typed. In state 4 it answers with CE.
                // In any other state it does nothing.
                if (DataBt.sPhoneState == 2) {
                    if (DataBt.sPhoneNumber != null && !DataBt.sPhoneNumber.isEmpty())
                        write(usingDevId + "CW" + DataBt.sPhoneNumber);
                    else
                        redial();
                } else if (DataBt.sPhoneState == 4)
                    pickup();
                break;

            case 2: // '\002'
                charKey('0');
                break;

            case 3: // '\003'
                charKey('1');
                break;

            case 4: // '\004'
                charKey('2');
                break;

            case 5: // '\005'
                charKey('3');
                break;

            case 6: // '\006'
                charKey('4');
                break;

            case 7: // '\007'
                charKey('5');
                break;

            case 8: // '\b'
                charKey('6');
                break;

            case 9: // '\t'
                charKey('7');
                break;

            case 10: // '\n'
                charKey('8');
                break;

            case 11: // '\013'
                charKey('9');
                break;

            case 12: // '\f'
                charKey('+');
                break;

            case 13: // '\r'
                charKey('*');
                break;

            case 14: // '\016'
                charKey('#');
                break;
            default:
                break;
        }
    }

    @Override
    public void dial(String number) {
        // The displayed number is updated before the CW command is sent, so the screen shows the
        // number even before the module replies.
        HandlerBt.btPhoneNumber(number);
        write(usingDevId + "CW" + number);
    }

    @Override
    public void redial() {
        write(usingDevId + "CH");
    }

    @Override
    public void pickup() {
        write(usingDevId + "CE");
    }

    @Override
    public void hang() {
        write(usingDevId + "CG");
    }

    @Override
    public void rejectRing() {
        write(usingDevId + "CF");
    }

    @Override
    public void link(int linkType) {
        // Type 0 sends CC and type 1 sends CD. Type 2 recurses with 0 when sPhoneState is 0 (set
        // by S1) and with 1 otherwise. Other values send nothing.
        if (linkType == 0)
            write(usingDevId + "CC");
        else if (linkType == 1)
            write(usingDevId + "CD");
        else if (linkType == 2)
            link(DataBt.sPhoneState == 0 ? 0 : 1);
    }

    @Override
    public void hfp(int hfp) {
        // All three cases send the same CO code; DataBt.sHfp decides whether it is needed. Case 0
        // sends only when sHfp is non-zero, case 1 only when it is zero, and case 2 always. Case 2
        // falls into default, which only breaks. The T0 and T1 replies later update hfp through
        // HandlerBt.
        switch (hfp) {
            case 0: // '\0'
                if (DataBt.sHfp != 0)
                    write(usingDevId + "CO");
                break;

            case 1: // '\001'
                if (DataBt.sHfp == 0)
                    write(usingDevId + "CO");
                break;

            case 2: // '\002'
                write(usingDevId + "CO");

            default:
                break;
        }
    }

    @Override
    public void reset() {
        // Module-wide commands such as reset use the literal "0" prefix instead of usingDevId.
        write("0CZ");
    }

    @Override
    public void pinCode(String code) {
        // A null or empty code sends a bare 0MN, which the IS action uses after a module reset. A
        // code of 1 to 3 characters sends nothing. "0000" becomes AT-0MN0000\r\n.
        if (code == null || code.isEmpty())
            write("0MN");
        else if (code.length() >= 4)
            write("0MN" + code);
    }

    @Override
    public void localName(String name) {
        // Called with "" by the IS action; the MM reply is passed to HandlerBt.localName.
        write("0MM" + name);
    }

    @Override
    public void btavPlay() {
        write(usingDevId + "MS");
    }


    @Override
    public void discover(int type) {
        // Only types 0 (0ST) and 1 (0SD) send anything.
        switch (type) {
            case 0: // '\0'
                write("0ST");
                break;

            case 1: // '\001'
                write("0SD");
                break;

            default:
                break;
        }
    }

    @Override
    public void test(String hex) {
        // limit is 0 for an empty string and otherwise at most 100, so a 150-character hex string
        // sends only its first 100 characters.
        int limit = Utils.isEmptyStr(hex) ? 0 : Math.min(100, hex.length());
        // On chip 5 the fixed command 0CW* is sent and hex is not used.
        if (HandlerChip.fromChip(5)) {
            write("0CW*");
        } else {
            write("0TE" + hex.substring(0, limit));
        }
    }

    @Override
    public void micVol(String micVol) {
        // An empty volume string sends nothing.
        if (!Utils.isEmptyStr(micVol)) {
            write("0CK" + micVol);
        }

    }

    @Override
    public void micLevel(String micLevel) {
        // 0CL is always sent first, even for "2". On chip 5, "0" and "1" also set
        // persist.audio.mic.senstivity and report the level to HandlerBt. "2" toggles: with
        // DataBt.sMicLevel 0 it recurses with "1", otherwise with "0". So "2" yields two frames,
        // such as 0CL2 and then 0CL1.
        write("0CL" + micLevel);

        // 该芯片上同时用系统属性保存麦克风灵敏度
        if (HandlerChip.fromChip(5)) {
            if ("0".equals(micLevel)) {
                // The property is written only when its current value differs from the requested
                // level.
                if (ToolkitApp.getSystemProperty("persist.audio.mic.senstivity", 0) != 0) {
                    ToolkitApp.setSystemProperty("persist.audio.mic.senstivity", "0");
                }
                HandlerBt.micLevel(0);
                return;
            } else if ("1".equals(micLevel)) {
                if (ToolkitApp.getSystemProperty("persist.audio.mic.senstivity", 0) != 1) {
                    ToolkitApp.setSystemProperty("persist.audio.mic.senstivity", "1");
                }
                HandlerBt.micLevel(1);
                return;
            } else if ("2".equals(micLevel)) {

                if (DataBt.sMicLevel == 0) {
                    micLevel("1");
                } else {
                    micLevel("0");
                }
                return;
            }
        }
    }

    @Override
    public void connectDevice(String pinCode) {
        // The body already ends in "\r\n" before write adds its own, so "1234" goes out as
        // AT-0CC1234\r\n\r\n. An empty pin sends nothing.
        if (!Utils.isEmptyStr(pinCode))
            write("0CC" + pinCode + "\r\n");
    }

    @Override
    public void connectObd(String obd) {
        if (!Utils.isEmptyStr(obd))
            write("0DB" + obd + "\r\n");
    }

    @Override
    public void downloadBook() {
        // Contact records come back as PB replies. Each PJ reply is answered with PE0,0,ff, and
        // stopDownloadBook sends PS.
        write("PK0,0,ff");
    }

    @Override
    public void enableMessage() {

    }

    @Override
    public void requestMessage(String handle) {

    }

    @Override
    public void autoReconnectionEnable(int enable) {

    }

    @Override
    public void stopDownloadBook() {
        write("PS");
    }

    @Override
    public void btPowerOn(int type) {

    }

    @Override
    public void btAvLinkCut(int type) {
        // DataBt.sPowerOn is read up front but used only by type 2.
        int avstate = DataBt.sPowerOn;
        switch (type) {
            case 0:
            case 1:
                // Types 0 and 1 send "P0" or "P1" with no device prefix.
                write("P" + type);
                break;
            case 2:
                // Type 2 asks for the opposite of the current power state: 0 when sPowerOn is 1,
                // and 1 for any other value.
                btPowerOn(avstate == 1 ? 0 : 1);
                break;
        }
    }

    @Override
    public void btHold() {
        // Call-hold and multi-party commands all carry usingDevId like the other call commands.
        write(usingDevId + "CS");
    }

    @Override
    public void btHoldHang() {
        write(usingDevId + "CQ");
    }

    @Override
    public void btCurTalkHang() {
        write(usingDevId + "CR");
    }

    @Override
    public void queryDial() {
        write(usingDevId + "PH");
    }

    @Override
    public void queryRing() {
        write(usingDevId + "PI");
    }

    @Override
    public void queryHang() {
        write(usingDevId + "PJ");
    }


    @Override
    public void updateDevice(String cmd) {
        if (!Utils.isEmptyStr(cmd)) {
            // An empty command is not sent; the module's UP reply is handled by the UP action.
            write("0UP" + cmd);
        }
    }

    @Override
    public void terminal(String cmd) {
        // Sends the same CW code as dial but does not update the displayed phone number.
        write(usingDevId + "CW" + cmd);
    }

    @Override
    public void consolidatedCall() {
        write(usingDevId + "CT");
    }

    @Override
    public void delPairRecord(String addr) {
        // An empty address sends nothing; delPairRecords sends CV with the argument 0.
        if (!Utils.isEmptyStr(addr))
            write(usingDevId + "CV" + addr);
    }

    @Override
    public void delPairRecords() {
        write(usingDevId + "CV0");
    }

    @Override
    public void muteMic() {
        write("0CM");
    }

    @Override
    public void voiceSwitch(int type) {
        // Sends only when type differs from DataBt.phoneVoice: 1 gives CI and anything else gives
        // CJ. phoneVoice itself is changed only by the IG and IF replies.
        if (DataBt.phoneVoice != type)
            write(usingDevId + (type == 1 ? "CI" : "CJ"));
    }

    // 从BT接收信息的处理
    @Override
    protected void onHandle(byte[] buffer) {
        // A null or empty buffer is ignored before any parsing.
        if (buffer == null || buffer.length == 0)
            return;

        // Decoded as UTF-8, so length and the substring offsets below count characters, not bytes.
        String msg = new String(buffer, Charset.forName("UTF-8"));
        int length = msg.length();
        String id;
        String key;
        String value;
        Log.e("BT", " BT >> " + msg);
        // The first character is the device id and the next two are the key; for example,
        // "1SAPhone" gives id "1", key "SA" and value "Phone", and the SA action then names device
        // 1.
        id = msg.substring(0, 1);
        key = msg.substring(1, 3);
        value = "";
        if (length > 3)
            value = msg.substring(3, length);

        Log.e("BT", " BT >>[ cmd: " + key + " msg: " + value + " ]");
        // A key with no registered Action is dropped after logging; otherwise that action receives
        // the value and the id.
        Action action = mActions.get(key);
        if (action != null) {
            action.onHandle(key, value, id);
        }
    }


    /**
     * Updates only the ConnectionDev matching id, and an unknown id is ignored. The S-prefixed
     * replies instead set the global state through HandlerBt.btPhoneState.
     */
    void phoneState(String id, int state) {
        ConnectionDev device = findById(id);
        if (device != null) {
            device.setConnectionState(state);
        }
    }

    /**
     * Sets the PBAP state to 1, the same value the PC reply sets, and clears the title, album and
     * artist. It runs on the IA, IJ and S1 replies.
     */
    void clearInfo() {
        HandlerBt.pbapState(1);
        HandlerBt.btAvId3Title(null);
        HandlerBt.btAvId3Album(null);
        HandlerBt.btAvId3Artist(null);
    }

    /**
     * Registers one Action per two-letter reply key. The I-prefixed call replies update the
     * ConnectionDev found by id; most other replies update global state through HandlerBt.
     */
    @Override
    protected void setupActions() {
        // 运营商名称
        appendAction(new Action("CS") {
            @Override
            public void onHandle(String data, String id) {
                ConnectionDev d = findById(id);
                if (d != null) {
                    d.setOperator(data);
                }
            }
        });

        // 本机MAC地址
        appendAction(new Action("DB") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.localMacAddr(msg);
            }
        });

        // 麦克风静音
        appendAction(new Action("HA") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.muteHandle(1, true);
            }
        });

        // 麦克风恢复
        appendAction(new Action("HB") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.muteHandle(1, false);
            }
        });

        // HFP 已断开
        appendAction(new Action("IA") {
            @Override
            public void onHandle(String msg, String id) {
                phoneState(id, 0);
                clearInfo();
            }
        });

        // HFP 已连接
        appendAction(new Action("IB") {
            @Override
            public void onHandle(String msg, String id) {
                phoneState(id, 2);
            }
        });

        // 去电
        appendAction(new Action("IC") {
            @Override
            public void onHandle(String msg, String id) {
                mWeChatSound = false;
                phoneState(id, 3);
                // The number is the value with its first two characters removed; a value of two
                // characters or fewer gives "".
                HandlerBt.btPhoneNumber(msg != null && msg.length() > 2 ? msg.substring(2, msg.length()) : "");
            }
        });

        // 来电
        appendAction(new Action("ID") {
            @Override
            public void onHandle(String msg, String id) {
                mWeChatSound = false;
                phoneState(id, 4);
                HandlerBt.btPhoneNumber(msg != null && msg.length() > 2 ? msg.substring(2, msg.length()) : "");
            }
        });

        appendAction(new Action("IE") {
            @Override
            public void onHandle(String msg, String id) {
                mWeChatSound = false;
                phoneState(id, 2);
                // After the first two characters are removed, a comma-separated list such as
                // "111,222" goes to btPhoneNumber3Talk as two numbers, and a single number goes to
                // btPhoneNumber.
                String num = msg != null && msg.length() > 2 ? msg.substring(2, msg.length()) : "";
                String[] strRing = num.split(",");
                if (strRing.length > 1) {
                    HandlerBt.btPhoneNumber3Talk(strRing);
                } else {
                    HandlerBt.btPhoneNumber(num);
                }
            }
        });

        // 通话已结束
        appendAction(new Action("IF") {
            @Override
            public void onHandle(String msg, String id) {
                phoneState(id, 2);
                // The number is cleared only when DataBt.sHangClearNum is non-zero. The audio app
                // is then restored only if IG or S6 took the channel for third-party audio. A
                // phoneVoice of 1, set by IG "040000", is reverted to 0 with appId(-1) and update
                // 43.
                if (DataBt.sHangClearNum != 0) {
                    HandlerBt.btPhoneNumber(null);
                }
                mWeChatSound = false;
                DataBt.weCatState = false;
                // 切换回前台音源
                if (mWeChatChannel) {
                    mWeChatChannel = false;
                    DataMain.sCmd.appId(DataMain.sAppIdUIRequest);
                    HandlerSound.fixVol();
                }

                if (DataBt.phoneVoice == 1) {
                    DataBt.phoneVoice = 0;
                    DataMain.sCmd.appId(-1);
                    HandlerBt.update(43, new int[]{DataBt.phoneVoice});
                }
            }
        });

        // 电话进入通话
        appendAction(new Action("IG") {
            @Override
            public void onHandle(String msg, String id) {
                // The flag is reassigned on every IG, so any value longer or shorter than two
                // characters clears it.
                mWeChatSound = msg != null && msg.length() == 2;
                if (mWeChatSound) {
                    DataBt.weCatState = true;
                    DataSound.sCmd.appId(2);
                    // 切换到第三方应用
                    mWeChatChannel = true;
                    HandlerSound.fixVol();
                } else if ("040000".equals(msg)) {
                    if (DataBt.phoneVoice == 0) {
                        DataBt.phoneVoice = 1;
                        DataMain.sCmd.appId(3);
                        HandlerBt.update(43, new int[]{DataBt.phoneVoice});
                    }
                } else {
                    // Unlike IC and ID, the whole value is used as the number, without stripping
                    // two characters.
                    HandlerBt.btPhoneState(5);
                    HandlerBt.btPhoneNumber(msg);
                }
            }
        });

        appendAction(new Action("II") {
            @Override
            public void onHandle(String msg, String id) {
                phoneState(id, 6);
            }
        });

        // HFP 连接断开
        appendAction(new Action("IJ") {
            @Override
            public void onHandle(String msg, String id) {
                phoneState(id, 0);
                clearInfo();
            }
        });

        // 多方通话
        appendAction(new Action("IK") {
            @Override
            public void onHandle(String msg, String id) {
                phoneState(id, 5);
                // Numbers are shown only when the comma split gives more than one entry.
                String[] str = msg.split(",");
                if (str.length > 1) {
                    HandlerBt.btPhoneNumber3Talk(str);
                }
            }
        });

        appendAction(new Action("IM") {
            @Override
            public void onHandle(String msg, String id) {
                phoneState(id, 7);
            }
        });

        // 麦克风状态回复
        appendAction(new Action("IO") {
            @Override
            public void onHandle(String msg, String id) {
                // The mapping is inverted: "0" calls micMute(1) and "1" calls micMute(0), and any
                // other value is ignored.
                if (Utils.equals(msg, "0")) {
                    ModuleBt.getInstance().micMute(1);
                } else if (Utils.equals(msg, "1")) {
                    ModuleBt.getInstance().micMute(0);
                }
            }
        });

        appendAction(new Action("IS") {
            @Override
            public void onHandle(String msg, String id) {
                // 蓝牙复位
                HandlerBt.update(19, null, null, null);
                // After a module reset this clears the lists behind updates 19 and 24 and sets the
                // state to 0. It then sends an empty name and PIN (a bare 0MM and 0MN) and the
                // unprefixed CY, MY and VE commands.
                HandlerBt.btPhoneState(0);
                HandlerBt.update(24, null, null, null);
                localName("");
                pinCode("");
                write("CY");
                write("MY");
                write("VE");
            }
        });

        // 取得已连接手机的MAC地址
        appendAction(new Action("JH") {
            @Override
            public void onHandle(String msg, String id) {
                ConnectionDev d = findById(id);
                if (d != null) {
                    d.setMac(msg);
                }
            }
        });

        appendAction(new Action("MA") {
            @Override
            public void onHandle(String msg, String id) {
                ConnectionDev d = findById(id);
                if (d != null) {
                    d.setBtavState(0);
                }
            }
        });

        appendAction(new Action("MB") {
            @Override
            public void onHandle(String msg, String id) {
                ConnectionDev d = findById(id);
                if (d != null) {
                    d.setBtavState(1);
                }
            }
        });

        appendAction(new Action("MI") {
            @Override
            public void onHandle(String msg, String id) {
                if (!Utils.isEmptyStr(msg)) {
                    // onHandle decodes the buffer as UTF-8, which turns a lone 0xFF byte into the
                    // replacement character. Android's default charset is also UTF-8, so decoding
                    // the same byte here yields the same separator for split.
                    String hexStr = new String(new byte[]{(byte) 0xFF});
                    String[] musicAttr = msg.split(hexStr);
                    try {
                        // The fields are title, artist, album, track and total time in that order.
                        // A short list or a non-numeric number throws, and the exception is
                        // swallowed after the earlier setters have already run. "Song" plus the
                        // separator plus "Artist" sets the title and artist only.
                        HandlerBt.btAvId3Title(musicAttr[0]);
                        HandlerBt.btAvId3Artist(musicAttr[1]);
                        HandlerBt.btAvId3Album(musicAttr[2]);
                        HandlerBt.btAvPlayTrack(Integer.valueOf(musicAttr[3]));
                        HandlerBt.btAvTotalTime(Integer.valueOf(musicAttr[4]));
                    } catch (Exception e) {

                    }
                }
            }
        });

        // 本地蓝牙名称查询
        appendAction(new Action("MM") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.localName(msg);
            }
        });

        // PIN码查询
        appendAction(new Action("MN") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.pinCode(msg);
            }
        });

        // 蓝牙软件版本
        appendAction(new Action("MW") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.btVer(msg);
            }
        });

        // 已连接/已配对的手机信息，序号0为当前手机
        appendAction(new Action("MX") {
            @Override
            public void onHandle(String msg, String id) {
                // The value must be longer than 13 characters: one index digit, a 12-character
                // MAC, then the name. Subtracting '0' from the low byte of the first character
                // maps a non-digit outside 0 to 9, and such entries are ignored.
                if (!Utils.isEmptyStr(msg) && msg.length() > 13) {
                    byte b = (byte) msg.charAt(0);
                    int index = (b & 0xFF) - '0';
                    if (index >= 0 && index <= 9) {
                        String mac = msg.substring(1, 13);
                        // An all-zero MAC marks an empty entry, so the name stays "" and, for
                        // index 0, the MAC is reported as "".
                        boolean isMac = mac.equals("000000000000");
                        String name = "";
                        if (!isMac) {
                            name = msg.substring(13, msg.length());
                        }

                        if (index == 0) {
                            mac = isMac ? "" : mac;
                            HandlerBt.phoneMacAddr(mac);
                            HandlerBt.phoneName(name);
                        } else {
                            // Indexes 1 to 9 map to PAIR_LIST slots 0 to 8; for example,
                            // "3AABBCCDDEEFFMyPhone" fills slot 2 with that MAC and the name
                            // "MyPhone".
                            index--;
                            CmdRda.PairListItem pairListItem = null;
                            // The read, modify and put, plus the update, run while holding the
                            // PAIR_LIST lock, so code locking the same object sees a consistent
                            // slot.
                            synchronized (DataBt.PAIR_LIST) {
                                Object o = DataBt.PAIR_LIST.get(index, null);
                                // An empty slot gets a new PairListItem, and an existing one is
                                // reused. A slot holding some other type leaves pairListItem null,
                                // so that slot is not changed.
                                if (o == null) {
                                    pairListItem = new CmdRda.PairListItem();
                                } else if (o instanceof CmdRda.PairListItem) {
                                    pairListItem = (CmdRda.PairListItem) o;
                                }

                                if (pairListItem != null) {
                                    pairListItem.mPhoneMacAddr = mac;
                                    pairListItem.mPhoneName = name;
                                    DataBt.PAIR_LIST.put(index, pairListItem);
                                    HandlerBt.update(5, new int[]{index}, null, new String[]{mac, name});
                                }
                            }
                        }
                    }
                }
            }
        });

        // 关闭蓝牙电源
        appendAction(new Action("P0") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.update(25, new int[]{0});
                HandlerBt.btPowerOn(0);
            }
        });

        // 打开蓝牙电源
        appendAction(new Action("P1") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.btPowerOn(1);

                HandlerBt.update(25, new int[]{1});
            }
        });

        appendAction(new Action("PC") {
            @Override
            public void onHandle(String msg, String id) {
                // PBAP progress is reported as stages: PC sets 1, PB 2, PE 3 and PD 4.
                HandlerBt.pbapState(1);
            }
        });

        appendAction(new Action("PE") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.pbapState(3);
            }
        });

        // PBAP 通讯录传输
        appendAction(new Action("PB") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.pbapState(2);
                try {
                    // The layout is a two-digit name length, a two-digit number length, the name,
                    // then the number taken to the end. numberLength is parsed but not used for
                    // cutting. "05xxAlice5551" gives "Alice" and "5551". Parse errors are
                    // swallowed after the state is set to 2.
                    int nameLength = Integer.valueOf(msg.substring(0, 2));
                    int numberLength = Integer.valueOf(msg.substring(2, 4));
                    String name = msg.substring(4, 4 + nameLength);
                    String number = msg.substring(4 + nameLength, msg.length());
                    HandlerBt.update(22, null, null, new String[]{name, number});
                } catch (Exception e) {
                }
            }
        });

        // 通话记录
        appendAction(new Action("PD") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.pbapState(4);
                try {
                    // The layout is a one-digit call type, then two-digit lengths for name, number
                    // and time, then those fields; a zero length gives "". For example,
                    // "1030400Bob5551" gives type 1, "Bob", "5551" and an empty time.
                    int callType = Integer.valueOf(msg.substring(0, 1));
                    int nameLength = Integer.valueOf(msg.substring(1, 3));
                    int numberLength = Integer.valueOf(msg.substring(3, 5));
                    int timeLength = Integer.valueOf(msg.substring(5, 7));
                    String name = nameLength > 0 ? msg.substring(7, 7 + nameLength) : "";
                    String number = numberLength > 0 ? msg.substring(7 + nameLength, 7 + nameLength + numberLength) : "";
                    String time = timeLength > 0 ? msg.substring(7 + nameLength + numberLength, 7 + nameLength + numberLength + timeLength) : "";
                    if (!time.isEmpty()) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat();
                        dateFormat.applyPattern("yyyyMMddHHmmss");
                        // The received time has its "T" removed so it fits yyyyMMddHHmmss, and is
                        // then reformatted for display; a parse failure is printed and the record
                        // is not forwarded.
                        Date date = dateFormat.parse(time.replace("T", ""));
                        dateFormat.applyPattern("yyyy/MM/dd HH:mm:ss");
                        time = dateFormat.format(date);
                    }
                    HandlerBt.update(35, new int[]{callType}, null, new String[]{name, number, time});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // PBAP 要求传输下一条数据
        appendAction(new Action("PJ") {
            @Override
            public void onHandle(String msg, String id) {
                // Each PJ is answered without a device prefix, asking the module for the next
                // record.
                write("PE0,0,ff");
            }
        });

        // 手机品牌
        appendAction(new Action("PM") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.phoneType(msg);
            }
        });

        // 信号强度与电量
        appendAction(new Action("PS") {
            @Override
            public void onHandle(String msg, String id) {
                try {
                    // The first two characters are the signal level as an integer and the next two
                    // the battery text; "0375" gives level 3 and battery "75". A shorter value is
                    // ignored.
                    HandlerBt.phoneSignalLevel(Integer.valueOf(msg.substring(0, 2)));
                    HandlerBt.phoneBattery(msg.substring(2, 4));
                } catch (Exception e) {
                }
            }
        });

        appendAction(new Action("RT") {
            @Override
            public void onHandle(String msg, String id) {
                ControlNative.getInstance().fytResetBluetooth();
            }
        });

        appendAction(new Action("S1") {
            @Override
            public void onHandle(String msg, String id) {
                // The S-prefixed replies set the global phone state (0, 2, 3, 4, 5), using the
                // same numbers the I-prefixed replies store per device.
                HandlerBt.btPhoneState(0);
                clearInfo();
            }
        });

        appendAction(new Action("S3") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.btPhoneState(2);
            }
        });

        // 电话正准备去电
        appendAction(new Action("S4") {
            @Override
            public void onHandle(String msg, String id) {
                mWeChatSound = false;
                HandlerBt.btPhoneState(3);
            }
        });

        // 有来电
        appendAction(new Action("S5") {
            @Override
            public void onHandle(String msg, String id) {
                mWeChatSound = false;
                HandlerBt.btPhoneState(4);
            }
        });

        // 进入通话
        appendAction(new Action("S6") {
            @Override
            public void onHandle(String msg, String id) {
                // mWeChatSound is set only by an IG reply with a two-character value. Otherwise
                // the state becomes 5 unless phoneVoice is 1.
                if (mWeChatSound) {
                    DataBt.weCatState = true;
                    DataSound.sCmd.appId(2);
                    // 切换到第三方应用
                    mWeChatChannel = true;
                    HandlerSound.fixVol();
                } else if (DataBt.phoneVoice != 1) {
                    HandlerBt.btPhoneState(5);
                }
            }
        });

        // 已连接设备名称
        appendAction(new Action("SA") {
            @Override
            public void onHandle(String msg, String id) {
                ConnectionDev d = findById(id);
                if (d != null) {
                    d.setName(msg);
                }
            }
        });

        appendAction(new Action("SF") {
            @Override
            public void onHandle(String msg, String id) {
                // Uses the same index, MAC and name layout as MX, but without the all-zero MAC
                // check, and forwards each entry through update 24. SH and IS call update 24 with
                // no data.
                if (!Utils.isEmptyStr(msg) && msg.length() > 13) {
                    byte b = (byte) msg.charAt(0);
                    int index = (b & 0xFF) - '0';
                    if (index >= 0 && index <= 9) {
                        String mac = msg.substring(1, 13);
                        String name = msg.substring(13, msg.length());
                        HandlerBt.update(24, new int[]{index}, null, new String[]{mac, name});
                    }
                }
            }
        });

        // 查询已配对设备或清除记录时会有该消息
        appendAction(new Action("SH") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.update(24, null, null, null);
            }
        });


        appendAction(new Action("ST") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.btPowerOn(0);
            }
        });

        // HFP 激活
        appendAction(new Action("T0") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.hfp(1);
            }
        });

        // HFP 未激活
        appendAction(new Action("T1") {
            @Override
            public void onHandle(String msg, String id) {
                HandlerBt.hfp(0);
            }
        });

        appendAction(new Action("VS") {
            @Override
            public void onHandle(String msg, String id) {
                // "0" is ignored. Any other value is shown as an error text through the local MAC
                // address field.
                if (!"0".equals(msg)) {
                    HandlerBt.localMacAddr(String.format("Activation failed (error code: %s)", msg));
                }
            }
        });

        appendAction(new Action("UP") {
            @Override
            public void onHandle(String msg, String id) {
                try {
                    // A non-numeric result is ignored; a numeric one is forwarded as update 36.
                    int result = Integer.valueOf(msg);
                    HandlerBt.update(36, new int[]{result}, null, null);
                } catch (Exception e) {

                }
            }
        });
    }
    // 向蓝牙发送信息

    private void write(char... commands) {
        // Only an explicit null array returns early. The buffer is len + 5 ints: three header
        // characters, the body, then CR and LF. "0CZ" becomes the 8 values A, T, -, 0, C, Z, \r,
        // \n.
        if (commands == null) {
            return;
        }
        int len = commands.length;
        int[] buffer = new int[len + 5];

        // 写入开头
        buffer[0] = 'A';
        buffer[1] = 'T';
        buffer[2] = '-';

        // 写入结尾
        buffer[len + 3] = '\r';
        buffer[len + 4] = '\n';

        // 写入主体
        for (int i = 0; i < len; i++) {
            // Each char is narrowed to a byte before being stored, so only its low 8 bits are
            // kept, and values above 0x7F become negative ints.
            buffer[i + 3] = (byte) commands[i];
        }

        serial.write(buffer);
    }

    private void write(String cmd) {
        // Every String command is framed through the char overload above.
        write(cmd.toCharArray());
    }
}
