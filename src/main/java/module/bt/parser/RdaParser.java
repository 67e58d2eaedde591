/*
 * Bridges the app and a serial Bluetooth module that exchanges short text commands, and tracks
 * each connected phone as a SlaveDevice keyed by MAC. Outgoing commands go through sendCommon,
 * which adds "AT-" in front and CRLF at the end and writes the result to the Bluetooth serial
 * port. Incoming lines reach handle, which splits off a two-character code and dispatches it to
 * one of the anonymous handlers built in setupActions. Those handlers update slaveDevices and the
 * a2dpDev, downloadingDev and voiceDev pointers, which later route playback, phonebook and voice
 * updates to one phone. handleCmd and register route app requests to this parser, to a2dpDev or to
 * a device chosen by MAC, and syncCallWork folds every device's call state into the global
 * phone-work and phone-state values.
 */
package module.bt.parser;

import android.annotation.SuppressLint;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import base.event.KeyEventManager;

import chip.DataChip;
import chip.HandlerChip;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.ControlNative;

import dev.DataDev;
import dev.ReceiverBt;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import module.bt.DataBt;
import module.bt.EventBt;
import module.bt.HandlerBt;
import module.bt.ModuleBt;
import module.bt.multi.ActionParser;
import module.bt.multi.IHost;
import module.bt.multi.SlaveAction;
import module.bt.multi.SlaveDevice;
import module.customer.HandlerCustomer;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import plugins.CarLink;
import plugins.ZLink;

import util.HandlerHelper;
import util.JumpPage;
import util.Utils;

/**
 * Plays the parser, transmitter and host roles at once; each SlaveDevice created by findOrCreate
 * is handed this object through setTransmitter, so device-level commands also leave through
 * sendCommon.
 */
public class RdaParser implements IParser, ITransmitter, IHost {
    private int hfpState;
    /**
     * MACs listed in the most recent DI report, rebuilt from scratch each time DI arrives and used
     * to detect devices that dropped out.
     */
    List<String> tmpActiveMacs = new ArrayList<>();
    /**
     * Index character to MAC, updated entry by entry by DI; an index the report does not mention
     * keeps its previous MAC.
     */
    LinkedHashMap<String, String> mDevIndex = new LinkedHashMap<>();
    /**
     * MAC to device; entries are created lazily by findOrCreate and removed only by the DI
     * handler, with compound check-and-update steps done under lock.
     */
    ConcurrentHashMap<String, SlaveDevice> slaveDevices = new ConcurrentHashMap<>();
    private SlaveDevice emptyDev = new SlaveDevice("000000000000");
    /**
     * Device that currently owns A2DP playback; set by MU, cleared by MY or when DI finds it gone,
     * and the target of MI, MP, MA, MB, FV, FW and playback commands.
     */
    private SlaveDevice a2dpDev = null;
    /**
     * Device whose phonebook or call-record download is running; PB and PD entries are delivered
     * to it and dropped while it is null.
     */
    private SlaveDevice downloadingDev = null;
    /**
     * Device of the active voice session opened by FS; while it is set, further FS messages are
     * ignored and only an FF from this same MAC ends the session.
     */
    private SlaveDevice voiceDev = null;
    /**
     * Guards check-then-act sequences on slaveDevices so creation, removal and iteration do not
     * interleave across threads.
     */
    private final Object lock = new Object();

    private final ReceiverBt receiver;

    /**
     * setupActions runs here, so every incoming code handler exists as soon as the parser is
     * built.
     */
    public RdaParser(ReceiverBt receiver){
        this.receiver = receiver;
        this.hfpState = 0;
        this.setupActions();
    }

    /**
     * Takes the first two characters as the code and the rest as payload, e.g. "PS0580" gives code
     * "PS" and data "0580", while "IS" gives an empty payload. Lines shorter than two characters
     * are logged and dropped, and codes with no handler found by ActionParser.find are ignored
     * without a trace.
     */
    @Override
    public void handle(String msg) {
        if (msg.length() < 2){
            Log.e("BT","RdaParser Error msg: ["+msg+"]");
            return;
        }
        String cmdStr = msg.substring(0, 2);
        String data = msg.length() > 2 ? msg.substring(2) : "";
        ActionParser action = ActionParser.find(cmdStr);
        if (action != null){
            action.onHandle(data);
        }
    }

    /**
     * Puts "XX" in front and frames through sendCommon, so send("CZ1") writes "AT-XXCZ1\r\n";
     * input that Utils.isEmptyStr reports as empty sends nothing.
     */
    @Override
    public void send(String msg) {
        if (Utils.isEmptyStr(msg)) return;
        msg = "XX"+msg;
        sendCommon(msg);
    }

    /**
     * Every outgoing command ends up here. Bare codes from the other methods are wrapped, e.g.
     * reset() becomes "AT-CZ\r\n", logged, and written to DataDev.SERIAL_BT as UTF-8 bytes.
     */
    @Override
    public void sendCommon(String msg) {
        if (Utils.isEmptyStr(msg)) return;
        msg = "AT-"+msg+"\r\n";
        Log.e("BT","RdaParser sendCommon msg: "+msg);
        DataDev.SERIAL_BT.write(msg.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stacks two prefixes because it calls send rather than sendCommon: terminal("abc") writes
     * "AT-XXCWabc\r\n".
     */
    @Override
    public void terminal(String msg) {
        if (Utils.isEmptyStr(msg)) return;
        msg = "CW"+msg;
        send(msg);
    }

    /**
     * The module's replies come back under the same code and are handled by the MX handler, which
     * fills in the connected phone's details and the pair list.
     */
    @Override
    public void queryPair() {
        String msg = "MX";
        sendCommon(msg);
    }

    @Override
    public void reset() {
        String msg = "CZ";
        sendCommon(msg);
    }

    /**
     * An empty PIN sends the bare "MN" code, as the IS handler does at startup; a non-empty PIN
     * goes out only when it is exactly four characters, so "123" or "12345" sends nothing.
     */
    @Override
    public void pinCode(String pin) {
        if (Utils.isEmptyStr(pin)){
            sendCommon("MN");
            return;
        }
        if (pin.length() == 4){
            sendCommon("MN"+pin);
        }
    }

    /**
     * A null or empty name sends bare "MM"; names over 100 characters are dropped entirely rather
     * than cut. The module's "MM" reply is passed to HandlerBt.localName.
     */
    @Override
    public void localName(String name) {
        String msg;
        if (Utils.isEmptyStr(name)){
            msg ="";
        }else {
            msg = name;
        }
        if (msg.length() > 100) return;
        sendCommon("MM"+msg);
    }

    /**
     * Only 0 and 1 are recognised, sending "ST" and "SD"; any other argument sends nothing.
     */
    @Override
    public void discover(int arg) {
        switch (arg){
            case 0:
                sendCommon("ST");
                break;
            case 1:
                sendCommon("SD");
                break;
        }
    }

    /**
     * Same 100-character limit as localName; when HandlerChip.fromChip(5) is true the text is sent
     * as "CW*"+msg, otherwise as "TE"+msg.
     */
    @Override
    public void test(String msg) {
        if (Utils.isEmptyStr(msg)) {
            msg = "";
        }
        if (msg.length() > 100) return;

        if (HandlerChip.fromChip(5)){
            sendCommon("CW*"+msg);
        }else {
            sendCommon("TE"+msg);
        }
    }

    /**
     * Null or empty sends bare "CK"; values longer than 20 characters are dropped.
     */
    @Override
    public void micVol(String vol) {
        String msg;
        if (Utils.isEmptyStr(vol)){
            msg = "";
        }else {
            msg = vol;
        }
        if (msg.length() > 20) return;
        sendCommon("CK"+msg);
    }

    /**
     * Same rules as micVol with the "CL" code: empty gives bare "CL", over 20 characters sends
     * nothing.
     */
    @Override
    public void micLevel(String level) {
        String msg;
        if (Utils.isEmptyStr(level)){
            msg = "";
        }else {
            msg = level;
        }
        if (msg.length() > 20) return;
        sendCommon("CL"+msg);
    }

    /**
     * Only an empty string or a 12-character address is sent; any other length, e.g. 11, is
     * silently dropped.
     */
    @Override
    public void connectDevice(String data) {
        //CC:
        //无参数：表示断开当前的连接
        //连接地址，表示连接指定地址的模块

        if (data==null) return;

        if (data.isEmpty() || data.length() == 12){
            sendCommon("CC"+data);
        }
    }

    /**
     * The argument must be exactly 20 characters; null or any other length sends nothing.
     */
    @Override
    public void connectObd(String data) {
        if (data==null) return;

        if (data.length() != 20) return;
        sendCommon("DB"+data);
    }

    /**
     * Mode 2 toggles from the cached DataBt.sPowerOn: when it is 1 "P0" is sent, for any other
     * value "P1"; modes outside 0 to 2 send nothing.
     */
    @Override
    public void powerOn(int mode) {
        switch (mode){
            case 0:
                sendCommon("P0");
                break;
            case 1:
                sendCommon("P1");
                break;
            case 2:
                sendCommon("P"+((DataBt.sPowerOn == 1)?"0":"1"));
                break;
        }
    }

    /**
     * The path must be non-empty and at most 100 characters; progress replies arrive as "UP" and
     * are forwarded as an integer state by the UP handler.
     */
    @Override
    public void updateDevice(String path) {
        if (Utils.isEmptyStr(path)) return;
        if (path.length() > 100) return;
        sendCommon("UP"+path);
    }
    @Override
    public void muteMic() {
        sendCommon("CM");
    }
    @Override
    public void enableMessage() {
        sendCommon("YI");
    }

    /**
     * The MAC is appended as given, with no length check.
     */
    @Override
    public void delPairRecord(String mac) {
        sendCommon("CV"+mac);
    }
    @Override
    public void delPairRecords() {
        sendCommon("CV0");
    }

    /**
     * With a MAC, that device is requested directly. With null, findOther picks a device other
     * than the current a2dpDev; nothing is sent when there is no current A2DP device or no other
     * device to switch to.
     */
    @Override
    public void switchA2dpDevice(String mac) {
        if (mac == null) {
            if (a2dpDev != null) {
                final SlaveDevice swapDev = this.findOther(a2dpDev.getMac());
                if (swapDev != null) {
                    sendCommon("CU" + swapDev.getMac());
                }
            }
        }else {
            sendCommon("CU"+mac);
        }
    }

    @Override
    public void swapIndex() {
        sendCommon("DD");
    }

    @Override
    public void swapTalkingDevice() {
        sendCommon("DU");
    }

    /**
     * Creates, wires and stores a SlaveDevice for a MAC seen for the first time. The check and the
     * insert happen under lock, so two threads cannot build two objects for one MAC. The all-zero
     * MAC is never created, so for it the result is null unless an entry already exists.
     */
    private SlaveDevice findOrCreate(String mac){
        SlaveDevice dev;
        synchronized (lock){
            if (!Utils.equals("000000000000", mac)){
                if (!slaveDevices.containsKey(mac)){
                    dev = new SlaveDevice(mac);
                    dev.setTransmitter(this);
                    slaveDevices.put(mac, dev);
                }
            }
            dev = slaveDevices.get(mac);
        }
        return dev;
    }
    /**
     * Lookup only, returning null for unknown MACs; used where a message must not create a device,
     * e.g. IA and IJ or device-targeted commands.
     */
    private SlaveDevice findSlave(String mac){
        SlaveDevice dev;
        synchronized (lock){
            dev = slaveDevices.get(mac);
        }
        return dev;
    }
    /**
     * Returns a device whose MAC differs from the argument, or null when fewer than two are known.
     * With a null MAC it answers only when exactly two devices exist, and then returns whichever
     * the map yields first; with three or more devices the pick also follows map iteration order.
     */
    private SlaveDevice findOther(String mac){
        synchronized (lock) {
            if (slaveDevices.size() < 2) return null;
            if (mac != null || slaveDevices.size() == 2){
                Iterator<SlaveDevice> devices = slaveDevices.values().iterator();
                while(devices.hasNext()){
                    SlaveDevice dev = devices.next();
                    if (!Utils.equals(dev.getMac(), mac)){
                        return dev;
                    }
                }
            }
        }
        return null;
    }
    /**
     * None of the handlers built here is stored in a field; handle reaches ActionParser instances
     * through ActionParser.find by code. ActionParser handlers receive the raw payload,
     * SlaveAction handlers receive a MAC and the remaining data, and most of the latter call
     * findOrCreate, so the first message from a phone creates its SlaveDevice.
     */
    protected void setupActions() {
        new ActionParser("CY"){
            // Each record is 12 MAC characters, one HFP state digit and one A2DP state digit. A
            // 28-character payload gives devNum 2 with records at 0 and 14; a 30-character payload
            // still gives 2, and the leftover characters are ignored. A null payload gives 0
            // records.
            final int singleDevLen = 14;
            @Override
            public void onHandle(String data) {
                int len = data == null?0:data.length();
                int devNum = len / singleDevLen;
                for (int i=0;i<devNum;i++){
                    int start = i*singleDevLen;
                    String mac = data.substring(start, start+12);
                    if (Utils.equals(mac, "000000000000")){
                        continue;
                    }
                    SlaveDevice dev = RdaParser.this.findOrCreate(mac);
                    // A non-digit state character raises NumberFormatException, which this handler
                    // does not catch.
                    int hfpState = Integer.parseInt(data.substring(start+12, start+13));
                    int a2dpState = Integer.parseInt(data.substring(start+13, (i+1)*singleDevLen));
                    dev.setHfpState(hfpState);
                    dev.setA2dpState(a2dpState);
                }
            }
        };
        new SlaveAction("CS"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                dev.setOperator(data);
            }
        };
        new ActionParser("DB"){
            @Override
            public void onHandle(String data) {
                HandlerBt.localMacAddr(data);
            }
        };
        new ActionParser("DI"){
            // Each record is one index character followed by a 12-character MAC, e.g.
            // "1112233445566" maps index "1" to "112233445566".
            final int singleDevLen = 13;
            @Override
            public void onHandle(String data) {
                int len = data == null?0:data.length();
                int devNum = len / singleDevLen;
                // Snapshot taken before mDevIndex is rewritten, so MACs that were indexed before
                // but are missing from this report can be found afterwards.
                Map<String, String> lastIndexMap = new HashMap<>(mDevIndex);
                tmpActiveMacs.clear();
                for (int i=0;i<devNum;i++){
                    int start = i*singleDevLen;
                    String devIndex = data.substring(start, start+1);
                    String mac = data.substring(start+1, (i+1)*singleDevLen);
                    if (!"000000000000".equals(mac)){
                        if (!tmpActiveMacs.contains(mac)){
                            tmpActiveMacs.add(mac);
                        }
                        mDevIndex.put(devIndex,mac);
                    }else {
                        // An all-zero MAC frees its index; SlaveDevice.removeDeviceByIndex is
                        // called only when no entry existed for that index here.
                        if (mDevIndex.remove(devIndex) == null){
                            SlaveDevice.removeDeviceByIndex(devIndex);
                        }
                    }
                }
                // Under lock, every previously indexed MAC absent from this report is removed and
                // released. a2dpDev, downloadingDev and voiceDev are cleared when they point at
                // that device, so later playback, phonebook or voice messages are not delivered to
                // a released object.
                synchronized (lock){
                    for (String mac: lastIndexMap.values()){
                        boolean lost = !tmpActiveMacs.contains(mac);
                        Log.e("BT", " == lost Slave: lost = " + lost + " mac: " + mac +" size:"+slaveDevices.size());
                        if (lost &&  slaveDevices.containsKey(mac)){
                            final SlaveDevice dev = slaveDevices.remove(mac);
                            if (a2dpDev != null && Utils.equals(a2dpDev.getMac(), dev.getMac())){
                                dev.clearA2dp();
                                a2dpDev = null;
                            }
                            if (downloadingDev != null && Utils.equals(downloadingDev.getMac(), dev.getMac())){
                                downloadingDev = null;
                            }
                            if (voiceDev != null && Utils.equals(voiceDev.getMac(), dev.getMac())){
                                voiceDev = null;
                            }
                            dev.clearHfp();
                            dev.release();
                        }
                    }
                }
                // Every MAC still indexed then gets a device, created if needed, and its current
                // index character.
                for (Map.Entry<String, String> device: mDevIndex.entrySet()){
                    String mac = device.getValue();
                    if (Utils.equals("000000000000", mac)){
                        continue;
                    }
                    SlaveDevice dev = findOrCreate(mac);
                    dev.setIndex(device.getKey());
                }
            }
        };
        new ActionParser("HA"){
            @Override
            public void onHandle(String data) {
                HandlerBt.muteHandle(1, true);
            }
        };
        new ActionParser("HB"){
            @Override
            public void onHandle(String data) {
                HandlerBt.muteHandle(1, false);
            }
        };
        // Uses findSlave so a hang-up code for an unknown phone does not create a device.
        new SlaveAction("IA", "IJ"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findSlave(mac);
                if (dev != null) dev.clearHfp();
            }
        };
        // Ends the timer of the current number and sets HFP state 3; the number itself is blanked
        // only when DataBt.sHangClearNum is 1.
        new SlaveAction("IF"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                dev.clearCallTimer(dev.getCallingNumber());
                dev.setHfpState(3);
                if (DataBt.sHangClearNum == 1){
                    dev.setCallingNumber("");
                }
            }
        };
        // Same steps as IF, but only when the device does not report isCallWork; otherwise the
        // message changes nothing.
        new SlaveAction("IB"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                if (!dev.isCallWork()){
                    dev.clearCallTimer(dev.getCallingNumber());
                    dev.setHfpState(3);
                    if (DataBt.sHangClearNum == 1){
                        dev.setCallingNumber("");
                    }
                }
            }
        };
        new SlaveAction("IH"){
            @Override
            public void onHandle(String mac, String data) {
                HandlerBt.update(65, new String[]{mac});
            }
        };
        // The first two payload characters are skipped and the rest is taken as the number, so a
        // payload shorter than two characters throws.
        new SlaveAction("IC"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                dev.setHfpState(4);
                String number = data.substring(2);
                dev.setCallingNumber(number);
            }
        };
        // The call timer is started for the number with state 5 before the device state is set to
        // 5.
        new SlaveAction("ID"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                String number = data.substring(2);
                dev.setCallingNumber(number);
                dev.callTime(number, 5);
                dev.setHfpState(5);
            }
        };
        new SlaveAction("IE"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                // After two skipped characters the payload is "waiting,calling": "xx111,222" times
                // and stores 111 as waiting and makes 222 current. Unless the split yields exactly
                // two parts, only the state changes.
                String[] nums = data.substring(2).split(",");
                if (nums.length == 2){
                    dev.callTime(nums[0], 5);
                    dev.setCallingNumber(nums[1]);
                    dev.setWaitingNumber(nums[0]);
                }
                dev.setHfpState(5);
            }
        };
        new SlaveAction("IG"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                // The number becomes current with a timer at state 6. A different pending waiting
                // number has its timer cleared, then waiting is reset and stale timers dropped
                // before the state becomes 6.
                String num = data.substring(2);
                dev.callTime(num, 6);
                dev.setCallingNumber(num);
                if (!Utils.isEmptyStr(dev.getWaitingNumber()) && !Utils.equals(dev.getWaitingNumber(), num)){
                    dev.clearCallTimer(dev.getWaitingNumber());
                }
                dev.setWaitingNumber("");
                dev.clearInvalidCallTimer();
                dev.setHfpState(6);
            }
        };
        // Five codes share one handler, each setting HFP state 2 on the named device.
        new SlaveAction("IV","II", "P0","P1","P3"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                dev.setHfpState(2);
            }
        };
        new SlaveAction("IK"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                // Reverse of IE: for "xx111,222" the second number, 222, is timed at state 6 and
                // made current, while 111 is kept as waiting.
                String[] nums = data.substring(2).split(",");
                if (nums.length == 2){
                    dev.callTime(nums[1], 6);
                    dev.setCallingNumber(nums[1]);
                    dev.setWaitingNumber(nums[0]);
                }
                dev.setHfpState(6);
            }
        };
        // Registered with an empty body, so IM messages are accepted and do nothing.
        new SlaveAction("IM"){
            @Override
            public void onHandle(String mac, String data) {

            }
        };
        new ActionParser("IO"){
            @Override
            public void onHandle(String data) {
                // The mapping is inverted: "0" calls micMute(1) and "1" calls micMute(0); any
                // other payload is ignored.
                if (Utils.equals(data, "0")){
                    ModuleBt.getInstance().micMute(1);
                }else if (Utils.equals(data,"1")){
                    ModuleBt.getInstance().micMute(0);
                }
            }
        };
        new ActionParser("IS"){
            @Override
            public void onHandle(String data) {
                // Sent in this order: update 19, bare name and PIN codes through localName and
                // pinCode, then CY, MY and VE, and only after that the power-on report.
                HandlerBt.update(19, null, null, null);
                localName("");
                pinCode("");
                sendCommon("CY");
                sendCommon("MY");
                sendCommon("VE");

                HandlerBt.btPowerOn(1);
            }
        };
        new SlaveAction("FF"){
            @Override
            public void onHandle(String mac, String data) {
                // Ignored unless it names the device of the current voice session.
                if (voiceDev == null || !Utils.equals(voiceDev.getMac(), mac)){
                    return;
                }
                final SlaveDevice dev = findOrCreate(mac);
                // Undoing FS is done only if that device was using Bluetooth voice: phoneVoice
                // goes back to 0 and, when FS switched the app channel, the stored resumeChannel
                // runs once and is cleared together with the receiver flag. voiceDev is cleared in
                // every accepted case.
                if (dev.isUsingVoice()){
                    DataBt.phoneVoice = 0;
                    if (receiver.isVoiceChannelChanged()){
                        if (DataMain.resumeChannel != null){
                            DataMain.resumeChannel.run();
                        }
                        DataMain.resumeChannel = null;
                        receiver.setVoiceChannelChanged(false);
                    }
                    dev.setUsingVoice(false);
                }
                voiceDev = null;
            }
        };
        new SlaveAction("FS"){
            @Override
            public void onHandle(String mac, String data) {
                // A session starts only when none is active; a second FS from any phone is ignored
                // until FF clears voiceDev.
                if (voiceDev == null){
                    SlaveDevice dev = findOrCreate(mac);
                    DataBt.phoneVoice = 1;
                    voiceDev = dev;
                    // Bluetooth voice is used only when ZLink is not in use and CarLink offers no
                    // voice; only then is the voice service started.
                    boolean useBtVoice = !ZLink.getInstance().isUsing() && !CarLink.getInstance().isVoiceAvailable();
                    if (useBtVoice) {
                        JumpPage.serviceByActionAndPkg("com.valdetra.bt.phone.voice", "com.valdetra.bt");
                    }
                    // When appId is not 2 it is switched to 2, and a Runnable that sets appId -1
                    // is kept for FF; the receiver flag tells FF that this switch happened.
                    if (DataMain.sAppId != 2){
                        DataMain.sCmd.appId(2);
                        DataMain.resumeChannel = new Runnable() {
                            @Override
                            public void run() {
                                DataMain.sCmd.appId(-1);
                            }
                        };
                        receiver.setVoiceChannelChanged(true);
                    }
                    dev.setUsingVoice(useBtVoice);
                    EventBt.NE_PHONE_VOICE.onNotify();
                }
            }
        };
        new ActionParser("FP"){
            @Override
            public void onHandle(String data) {
                // Forces the AV page unless CarLink reports link type 2 or appId is already 3.
                if (CarLink.getInstance().getLinkType() != 2 && DataMain.sAppId != 3){
                    JumpPage.btPageBtAvForce();
                }
            }
        };
        new ActionParser("FV"){
            @Override
            public void onHandle(String data) {
                // Album art path goes to the A2DP device; ignored when none is set, and FW blanks
                // it the same way.
                if (a2dpDev != null){
                    a2dpDev.setAlbumIconPath(data);
                }
            }
        };
        new ActionParser("FW"){
            @Override
            public void onHandle(String data) {
                if (a2dpDev != null){
                    a2dpDev.setAlbumIconPath("");
                }
            }
        };
        new ActionParser("JH"){
            @Override
            public void onHandle(String data) {
                // Only makes sure a device exists for the MAC in the payload.
                findOrCreate(data);
            }
        };
        new ActionParser("LC"){
            @Override
            public void onHandle(String data) {
                HandlerBt.bleSteerState(1);
            }
        };
        new ActionParser("LD"){
            @Override
            public void onHandle(String data) {
                HandlerBt.bleSteerState(0);
            }
        };
        // Steering wheel key codes forwarded as key events
        new ActionParser("LR"){
            @Override
            public void onHandle(String data) {
                // A1 and A3 variants share results for the first four codes. A110 and A310 pick
                // between two event codes depending on whether DataBt.sPhoneWork is 1 or
                // ModuleMain reports an extra call; unlisted codes are ignored.
                switch (data){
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
                        KeyEventManager.getInstance().disphandleEvent((DataBt.sPhoneWork != 1 && !ModuleMain.getInstance().isExtraCalling())?91:5);
                        break;
                    case "A310":
                        KeyEventManager.getInstance().disphandleEvent((DataBt.sPhoneWork != 1 && !ModuleMain.getInstance().isExtraCalling())?556:6);
                        break;
                }
            }
        };
        new ActionParser("MA"){
            @Override
            public void onHandle(String data) {
                // MA sets A2DP state 2 and MB state 3 on the current A2DP device; both are ignored
                // without one.
                if (a2dpDev != null){
                    a2dpDev.setA2dpState(2);
                }
            }
        };
        new ActionParser("MB"){
            @Override
            public void onHandle(String data) {
                if (a2dpDev != null){
                    a2dpDev.setA2dpState(3);
                }
            }
        };
        new ActionParser("MI"){
            @Override
            public void onHandle(String data) {
                try {
                    // Fields are split on a separator built from one byte: title, artist,
                    // duration, track. Fewer fields leave the later values untouched, and any
                    // exception is swallowed, so a bad duration keeps the title and artist already
                    // set but skips the track.
                    String separator = new String(new byte[]{(byte)0xff});
                    String[] lines = data.split(separator);
                    if (a2dpDev != null){
                        if (lines.length >= 1){
                            a2dpDev.setMusicTitle(lines[0]);
                        }
                        if (lines.length >= 2){
                            a2dpDev.setMusicArtist(lines[1]);
                        }
                        if (lines.length >= 3){
                            a2dpDev.setPlayDuration(Integer.parseInt(lines[2], 10));
                        }
                        if (lines.length >= 4){
                            a2dpDev.setPlayTrack(Integer.parseInt(lines[3]));
                        }
                    }
                }catch (Exception e){
                }
            }
        };
        new ActionParser("MM"){
            @Override
            public void onHandle(String data) {
                HandlerBt.localName(data);
            }
        };
        new ActionParser("MN"){
            @Override
            public void onHandle(String data) {
                HandlerBt.pinCode(data);
            }
        };
        new ActionParser("MP"){
            @Override
            public void onHandle(String data) {
                try {
                    // Fields are duration, current position and a playing flag where only 1 means
                    // playing; a parse failure keeps the fields set before it.
                    String separator = new String(new byte[]{(byte)0xff});
                    String[] lines = data.split(separator);
                    if (a2dpDev != null){
                        if (lines.length >= 1){
                            a2dpDev.setPlayDuration(Integer.parseInt(lines[0]));
                        }
                        if (lines.length >= 2){
                            a2dpDev.setPlayCurPosition(Integer.parseInt(lines[1]));
                        }
                        if (lines.length >= 3){
                            a2dpDev.setPlaying(Integer.parseInt(lines[2]) == 1);
                        }
                    }
                }catch (Exception e){

                }
            }
        };
        new ActionParser("MW"){
            @Override
            public void onHandle(String data) {
                HandlerBt.btVer(data);
            }
        };
        new ActionParser("MX"){
            @Override
            public void onHandle(String data) {
                try {
                    // Layout is one index digit, a 12-character MAC, then the name. For
                    // "3112233445566Phone" index 3 writes pair-list slot 2; index 0 instead
                    // reports the connected phone, with an all-zero MAC passed on as empty.
                    int index = Integer.parseInt(data.substring(0,1),10);
                    String mac = data.substring(1,13);
                    String name = data.length() > 13 ? data.substring(13):"";
                    if (index == 0){
                        if ("000000000000".equals(mac)) mac = "";
                        HandlerBt.phoneMacAddr(mac);
                        HandlerBt.phoneName(name);
                    }else if (index > 0){
                        // Locks DataBt.PAIR_LIST so the slot write coordinates with any other code
                        // that locks the same list.
                        synchronized (DataBt.PAIR_LIST){
                            HandlerBt.updateWithIndex(5, index - 1, mac, name);
                        }
                    }
                }catch (Exception e){

                }
            }
        };
        new SlaveAction("MY"){
            @Override
            public void onHandle(String mac, String data) {
                // Clears A2DP data on the device and drops a2dpDev only when it is that same
                // device, so an MY from another phone leaves playback routing alone.
                SlaveDevice dev = findOrCreate(mac);
                dev.clearA2dp();
                if (a2dpDev != null && Utils.equals(mac, a2dpDev.getMac())){
                    a2dpDev = null;
                }
            }
        };
        new SlaveAction("MU"){
            @Override
            public void onHandle(String mac, String data) {
                // The device becomes a2dpDev, which routes playback commands 0 to 4 and 27 and the
                // MI, MP, MA, MB, FV and FW messages to it.
                SlaveDevice dev = findOrCreate(mac);
                Log.e("BT"," MU == mac :"+mac+"  "+dev);
                dev.setA2dpState(2);
                a2dpDev = dev;
            }
        };
        new SlaveAction("PA"){
            @Override
            public void onHandle(String mac, String data) {
                // Marks a phonebook download and points downloadingDev at this device, so the
                // following PB entries are delivered to it.
                SlaveDevice dev = findOrCreate(mac);
                dev.setBookDownloading(true);
                downloadingDev = dev;
            }
        };
        new ActionParser("PB"){
            @Override
            public void onHandle(String data) {
                // Two 2-digit byte lengths, then name and number bytes. "0304Ann5551" gives
                // nameLen 3 and numLen 4, so name is "Ann" and number is "5551". Lengths count
                // UTF-8 bytes, not characters, and a length past the end throws and drops the
                // entry.
                try {
                    int index = 0;
                    int nameLen = Integer.parseInt(data.substring(index,index+=2),10);
                    int numLen = Integer.parseInt(data.substring(index,index+=2),10);
                    byte[] array = data.substring(index).getBytes(StandardCharsets.UTF_8);
                    String name = "";
                    String number = "";
                    int pos = 0;
                    if (nameLen > 0){
                        name = new String(array, pos, nameLen, StandardCharsets.UTF_8);
                    }
                    pos+=nameLen;
                    if (numLen > 0){
                        number = new String(array, pos, numLen, StandardCharsets.UTF_8);
                    }

                    if (downloadingDev != null){
                        downloadingDev.update(22, new String[]{name, number});
                    }
                }catch (Exception e){
                }
            }
        };
        new SlaveAction("PC"){
            @Override
            public void onHandle(String mac, String data) {
                // Ends the download flag on the device; downloadingDev is cleared only when it is
                // the same MAC, so an end from another phone keeps the current target.
                SlaveDevice dev = findOrCreate(mac);
                dev.setBookDownloading(false);
                if (downloadingDev != null && Utils.equals(mac, downloadingDev.getMac())){
                    downloadingDev = null;
                }
            }
        };
        new ActionParser("PD"){
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onHandle(String data) {
                // One type digit, three 2-digit byte lengths, then name, number and time bytes. A
                // time in the yyyyMMddTHHmmss shape loses its "T", is parsed with yyyyMMddHHmmss
                // and rewritten as yyyy/MM/dd HH:mm:ss. A parse failure drops the whole entry.
                try {
                    int index = 0;
                    int type = Integer.parseInt(data.substring(index, index+=1));
                    int nameLen = Integer.parseInt(data.substring(index,index+=2),10);int numLen = Integer.parseInt(data.substring(index,index+=2),10);
                    int timeLen = Integer.parseInt(data.substring(index,index+=2),10);
                    byte[] array = data.substring(index).getBytes(StandardCharsets.UTF_8);
                    String name = "";
                    String number = "";
                    String time = "";
                    int pos = 0;
                    if (nameLen > 0){
                        name = new String(array, pos, nameLen, StandardCharsets.UTF_8);
                    }
                    pos+=nameLen;

                    if (numLen > 0){
                        number = new String(array, pos, numLen, StandardCharsets.UTF_8);
                    }
                    pos+=numLen;
                    if (timeLen > 0){
                        time = new String(array, pos, timeLen, StandardCharsets.UTF_8);
                    }
                    if (!time.isEmpty()){
                        SimpleDateFormat format = new SimpleDateFormat();
                        format.applyPattern("yyyyMMddHHmmss");
                        time = time.replace("T", "");
                        Date timeDate = format.parse(time);
                        format.applyPattern("yyyy/MM/dd HH:mm:ss");
                        time = format.format(timeDate);
                    }

                    if (downloadingDev != null){
                        downloadingDev.update(35, new int[]{type}, new String[]{name, number, time});
                    }
                }catch (Exception e){
                }
            }
        };
        new SlaveAction("PE"){
            @Override
            public void onHandle(String mac, String data) {
                // Same end rule as PC, for call-record downloads started by PF.
                SlaveDevice dev = findOrCreate(mac);
                dev.setRecordsDownloading(false);
                if (downloadingDev != null && Utils.equals(mac, downloadingDev.getMac())){
                    downloadingDev = null;
                }
            }
        };
        new SlaveAction("PF"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                dev.setRecordsDownloading(true);
                downloadingDev = dev;
            }
        };
        new ActionParser("PJ"){
            @Override
            public void onHandle(String data) {
                // Answers with a fixed reply through send, so "AT-XXPE0,0,ff\r\n" is written.
                send("PE0,0,ff");
            }
        };
        new SlaveAction("PS"){
            @Override
            public void onHandle(String mac, String data) {
                // Only a 4-character payload is used: "0580" gives signal level 5 and battery 80;
                // other lengths are ignored.
                if (data != null && data.length() == 4){
                    SlaveDevice dev = findOrCreate(mac);
                    int signalLevel = Integer.parseInt(data.substring(0,2),10);
                    int battery = Integer.parseInt(data.substring(2, 4),10);
                    dev.setSignalLevel(signalLevel);
                    dev.setBattery(battery);
                }
            }
        };
        new ActionParser("RT"){
            @Override
            public void onHandle(String data) {
                ControlNative.getInstance().fytResetBluetooth();
            }
        };
        new ActionParser("RS"){
            @Override
            public void onHandle(String data) {
                // Sends "CZ1" through send only while DataMain.sMcuOn is non-zero.
                if (DataMain.sMcuOn != 0){
                    send("CZ1");
                }
            }
        };
        new ActionParser("S0"){
            @Override
            public void onHandle(String data) {
            }
        };
        new SlaveAction("SA"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                dev.setName(data);
            }
        };
        new ActionParser("SF"){
            @Override
            public void onHandle(String data) {
                // Needs more than 12 characters: index digit, 12-character MAC, then the name,
                // which is empty for a 13-character payload.
                if (data == null || data.length() <= 12) return;
                int index = Integer.parseInt(data.substring(0,1));
                String mac = data.substring(1, 13);
                String deviceName = data.substring(13);
                HandlerBt.update(24, new int[]{index}, null, new String[]{mac, deviceName});
            }
        };
        new ActionParser("SH"){
            @Override
            public void onHandle(String data) {
                HandlerBt.update(24, null, null, null);
            }
        };
        new ActionParser("ST"){
            @Override
            public void onHandle(String data) {
                HandlerBt.btPowerOn(0);
            }
        };
        //speakerPhone
        new SlaveAction("T0"){
            @Override
            public void onHandle(String mac, String data) {
                findOrCreate(mac).setOnSpeakerPhone(true);
            }
        };
        new SlaveAction("T1"){
            @Override
            public void onHandle(String mac, String data) {
                findOrCreate(mac).setOnSpeakerPhone(false);
            }
        };
        new ActionParser("TX"){
            @Override
            public void onHandle(String data) {
                HandlerBt.update(59, new String[]{data});
            }
        };
        new ActionParser("VP"){
            @Override
            public void onHandle(String data) {
                // A non-numeric version is ignored, and the same holds for the UP state below.
                try {
                    int version = Integer.parseInt(data);
                    HandlerBt.update(47, new int[]{version});
                }catch (Exception e){

                }
            }
        };
        new ActionParser("VS"){
            @Override
            public void onHandle(String data) {
                // Any result other than "0" is shown as text through the local MAC address field.
                if (!"0".equals(data)){
                    HandlerBt.localMacAddr(String.format("Activation failed (error code: %s)",data));
                }
            }
        };
        new ActionParser("UP"){
            @Override
            public void onHandle(String data) {
                try {
                    int state = Integer.parseInt(data);
                    HandlerBt.update(36, new int[]{state});
                }catch (Exception e){

                }
            }
        };
        new SlaveAction("YT"){
            @Override
            public void onHandle(String mac, String data) {
                SlaveDevice dev = findOrCreate(mac);
                dev.setMessageHandle(data);
            }
        };
        new SlaveAction("YL"){
            @Override
            public void onHandle(String mac, String data) {
                // The device is created before parsing, so a malformed payload still leaves an
                // entry for the MAC.
                SlaveDevice dev = findOrCreate(mac);
                try {
                    int index = 0;
                    // Layout: 2-digit name length, 2-digit number length, two skipped characters,
                    // 3-digit text length, then bytes. "0204xx003Al5551abc" gives name "Al",
                    // number "5551" and text "abc".
                    int nameLen = Integer.parseInt(data.substring(index,index+=2),10);
                    int numLen = Integer.parseInt(data.substring(index,index+=2),10);
                    index+=2;

                    int textLen = Integer.parseInt(data.substring(index,index+=3),10);
                    byte[] array = data.substring(index).getBytes(StandardCharsets.UTF_8);
                    String name = "";
                    String number = "";
                    String text = "";
                    int pos = 0;
                    if (nameLen > 0){
                        name = new String(array, pos, nameLen, StandardCharsets.UTF_8);
                    }
                    pos+=nameLen;

                    if (numLen > 0){
                        number = new String(array, pos, numLen, StandardCharsets.UTF_8);
                    }
                    pos+=numLen;
                    if (textLen > 0){
                        text = new String(array, pos, textLen, StandardCharsets.UTF_8);
                    }

                    dev.update(50, new String[]{name, number, text});
                }catch (Exception e){

                }
            }
        };
    }

    /**
     * Returns false only for unlisted codes. Listed codes return true even when nothing is sent,
     * except playback codes, which return a2dpDev's own result and are accepted without action
     * when there is no A2DP device.
     */
    @Override
    public boolean handleCmd(int what, int[] ints, float[] floats, String[] strs) {
        boolean done = true;
        switch (what){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 27:
                if (a2dpDev != null){
                    done = a2dpDev.handleCmd(what,ints,floats,strs);
                }
                break;
            case 5:
                this.queryPair();
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 26:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 39:
            case 49:
            case 56:
                // Device-targeted codes carry the target MAC in strs[0], which is stripped before
                // forwarding: {mac, "5"} becomes {"5"} and {mac} becomes null. An unknown MAC is
                // ignored.
                if (Utils.checkIndex(strs, 0)){
                    SlaveDevice dev = findSlave(strs[0]);
                    if (dev != null){
                        dev.handleCmd(
                                what, ints, floats, strs.length > 1? Arrays.copyOfRange(strs, 1, strs.length) : null
                        );
                    }
                }
                break;
            case 17:
                this.reset();
                break;
            case 18:
                if (Utils.checkIndex(strs, 0)){
                    this.pinCode(strs[0]);
                }
                break;
            case 19:
                if (Utils.checkIndex(strs, 0)){
                    this.localName(strs[0]);
                }
                break;
            case 20:
                if (Utils.checkIndex(ints, 0)){
                    this.discover(ints[0]);
                }
                break;
            case 21:
                if (Utils.checkIndex(strs, 0)){
                    this.test(strs[0]);
                }
                break;
            case 22:
                if (Utils.checkIndex(strs, 0)){
                    this.micVol(strs[0]);
                }
                break;
            case 23:
                if (Utils.checkIndex(strs, 0)){
                    this.micLevel(strs[0]);
                }
                break;
            case 24:
                if (Utils.checkIndex(strs, 0)){
                    this.connectDevice(strs[0]);
                }
                break;
            case 25:
                if (Utils.checkIndex(strs, 0)){
                    this.connectObd(strs[0]);
                }
                break;
            case 28:
                if (Utils.checkIndex(ints, 0)){
                    HandlerBt.autoPickCmd(ints[0]);
                }
                break;
            case 29:
                if (Utils.checkIndex(ints, 0)){
                    // Goes through DataBt.sCmd instead of this parser's powerOn.
                    DataBt.sCmd.btPowerOn(ints[0]);
                }
                break;
            case 38:
                if (Utils.checkIndex(strs, 0)){
                    this.updateDevice(strs[0]);
                }
                break;
            case 40:
                if (Utils.checkIndex(strs, 0)){
                    this.delPairRecord(strs[0]);
                }
                break;
            case 41:
                this.delPairRecords();
                break;
            case 43:
                KeyEventManager.getInstance().disphandleEvent(576);
                break;
            case 50:
                this.enableMessage();
                break;
            // Accepted as handled with no action taken.
            case 52:
            case 53:
            {

            }
                break;
            case 57:
                if (Utils.checkIndex(strs, 0)){
                    this.terminal(strs[0]);
                }
                break;
            case 59:
                if (Utils.checkIndex(strs, 0)){
                    this.send(strs[0]);
                }
                break;
            case 62:
                // Passes null when no string is given, so switchA2dpDevice picks the other device
                // itself.
                this.switchA2dpDevice(Utils.checkIndex(strs,0)?strs[0]:null);
                break;
            case 65:
                this.swapTalkingDevice();
                break;
            case 66:
                this.swapIndex();
                break;
            default:
                done = false;
                break;
        }
        return done;
    }

    /**
     * Playback ids register only on a2dpDev; without one nothing is registered, yet true is still
     * returned. Per-device ids register on each device known at this moment, so devices created
     * later by findOrCreate are not covered by this call.
     */
    @Override
    public boolean register(IModuleCallback callback, int what, int update) {
        boolean done = true;
        switch (what){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
            case 26:
            case 27:
            case 28:
            case 51:
                if (a2dpDev != null){
                    done = a2dpDev.register(callback,what);
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 18:
            case 23:
            case 29:
            case 43:
            case 44:
            case 45:
            case 46:
            case 61:
            case 62:
            case 63:
                {
                    // With no devices the lock is skipped and true is returned with nothing
                    // registered.
                    if (slaveDevices.isEmpty()){
                        break;
                    }
                    synchronized (lock){
                        for (Map.Entry<String, SlaveDevice> dev:slaveDevices.entrySet()){
                            dev.getValue().register(callback, what);
                        }
                    }
                }
                break;
            default:
                done = false;
                break;
        }
        return done;
    }

    public ReceiverBt getReceiver() {
        return receiver;
    }

    /**
     * Maps the highest per-device HFP state to the value published as DataBt.sPhoneState: each
     * listed state s maps to s-1, from 1 to 0 through 6 to 5. syncCallWork uses 0 for any state
     * missing from the table.
     */
    public static final SparseIntArray hfp2OldStateTable = new SparseIntArray();
    static {
        hfp2OldStateTable.put(1, 0);
        hfp2OldStateTable.put(2, 1);
        hfp2OldStateTable.put(3, 2);
        hfp2OldStateTable.put(5, 4);
        hfp2OldStateTable.put(4, 3);
        hfp2OldStateTable.put(6, 5);
    }
    /**
     * Call work is true when any device reports isCallWork, and the HFP state is the maximum over
     * devices, starting at 1, so an empty map publishes 0. Devices at 3 and 6 give 6, published as
     * 5. NE_PHONE_STATE fires only when the published value changes, and the scan runs under lock
     * so the device set stays fixed during it.
     */
    @Override
    public void syncCallWork() {
        synchronized (lock){
            boolean callWork = false;
            int hfpState = 1;
            for (Map.Entry<String, SlaveDevice> dev:slaveDevices.entrySet()){
                SlaveDevice slave = dev.getValue();
                callWork = callWork || slave.isCallWork();
                int dHfpState = slave.getHfpState();
                if (dHfpState > hfpState){
                    hfpState = dHfpState;
                }
            }
            // callWork acts only on transitions, so calling it on every sync is harmless when
            // nothing changed.
            this.callWork(callWork);
            int oldState = hfp2OldStateTable.get(hfpState, 0);
            if (oldState != DataBt.sPhoneState){
                DataBt.sPhoneState = oldState;
                EventBt.NE_PHONE_STATE.onNotify();
            }
        }
    }

    /**
     * Acts only on edges of DataBt.sPhoneWork: true while it is 0 enters phone-work mode, false
     * while it is non-zero leaves it, and repeated calls with the same value only log.
     */
    private void callWork(boolean callWork){
        if (callWork && DataBt.sPhoneWork == 0){
            // Removing before posting keeps a single pending fix-volume run, delayed 1 s here and
            // 2 s when the call ends.
            HandlerHelper.removeCallbacks(HandlerBt.getFixVolume());
            HandlerHelper.postDelayed(HandlerBt.getFixVolume(), 1000);
            DataBt.sPhoneWork = 1;
            HandlerSound.fixVol();
            if (!DataChip.isPlatform(61) || !HandlerCustomer.isCustomer(1)){
                HandlerMain.blackScreenCmd(0);
            }
            EventBt.NE_PHONE_WORK.onNotify();
            // The app and standby state from before the call are saved so the end branch can
            // restore them.
            DataBt.sAppIdBeforeBtPhoneWork = DataMain.sAppId;
            DataBt.sStandbyBeforeBtPhoneWork = DataMain.sStandby;
            if (DataMain.sStandby != 0){
                HandlerMain.standbyCmd(0);
            }
            boolean needshowPip = HandlerBt.needShowPip();
            if (needshowPip){
                SystemProperties.set("syu.bt.show.pip", "true");
            }
            // jumpBtPage chooses between the PiP view and the dial page; the end branch sets it
            // back to true for the next call.
            if (DataBt.jumpBtPage){
                if(needshowPip){
                    JumpPage.btShowPip();
                }else {
                    JumpPage.btPageDialByWork();
                }
            }
            // When the source is muted and the property is not yet set, the property records that
            // the call lifted the mute and volSrcCmd(-4) is sent. The end branch checks the same
            // property to send -3 and reset it, so each change is undone exactly once.
            if (DataSound.sMuteSrc == 1 && !Utils.getPropForBoolean("syu.bt.calling.unmute", false)){
                Utils.writeSystemProperties("syu.bt.calling.unmute", "true");
                HandlerSound.volSrcCmd(-4);
            }
        }else if (!callWork && DataBt.sPhoneWork != 0){
            HandlerBt.muteHandle(8, true);
            DataBt.sPhoneWork = 0;
            if (Utils.getPropForBoolean("syu.bt.calling.unmute", false)){
                Utils.writeSystemProperties("syu.bt.calling.unmute", "false");
                HandlerSound.volSrcCmd(-3);
            }
            SystemProperties.set("syu.bt.show.pip", "false");
            EventBt.NE_PHONE_WORK.onNotify();
            HandlerSound.fixVol();
            // The saved app is restored only if appId is still 2, so an app the user chose during
            // the call is kept.
            if (DataMain.sAppId == 2){
                DataMain.sCmd.appId(DataBt.sAppIdBeforeBtPhoneWork);
            }
            // Standby is restored only when ACC and MCU are on and the unit was in standby before
            // the call.
            if (DataMain.sAccOn != 0 && DataMain.sMcuOn != 0 && DataBt.sStandbyBeforeBtPhoneWork != 0){
                HandlerMain.standbyCmd(1);
            }
            DataBt.jumpBtPage = true;
            HandlerHelper.removeCallbacks(HandlerBt.getFixVolume());
            HandlerHelper.postDelayed(HandlerBt.getFixVolume(), 2000);
        }
        Log.e("Qin","========>>>> callWork  DataBt.sPhoneWork: "+DataBt.sPhoneWork);
    }

}
