/*
 * Drives an LED controller over a serial link whose frames are 0x2e, a type byte, a length byte,
 * data and a checksum. Client requests reach handleCmd, which turns an Id and its values into a
 * type 0x8d frame; any field the caller did not change is filled from the cached device state.
 * sendCommand builds and checksums that frame. Device replies of type 0x7c pass through onHandle
 * and handleLedInfo to one handler per field, which updates the cache and publishes each change
 * through HandlerTpms.updates under LED_INFO; register replays this cache to a new callback. Once
 * ACC turns on, accOn and cmdRunner enable the controller and query each status block.
 */
package plugins.devs;

import android.graphics.Color;
import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import java.nio.charset.Charset;
import java.util.Arrays;

import module.main.DataMain;
import module.main.EventMain;
import module.tpms.HandlerTpms;

import util.ModuleCallbackList;
import util.Print;
import util.Utils;

/**
 * data
 * 0x2e + typeid + len + data + checksum
 */
public class RaiseLeds extends BaseDevice<RaiseLeds.Pack> {

    final boolean DEBUG = true;
    /**
     * Update code under which every LED state change is published, and for which register replays
     * the cached state.
     */
    public static final int LED_INFO = 0;

    /**
     * Item ids carried in slot 0 of the int array, both in handleCmd requests and in published
     * updates; they tell the receiver how to read the slots that follow.
     */
    public static final class Id {
        public static final int POWER_ON = 0;
        public static final int BRIGHTNESS = 1;
        public static final int COLORS = 2;
        public static final int MODES = 3;
        public static final int RHYTHM_SENSITIVITY = 4;
        public static final int SUBMODE = 5;
        public static final int MODE_SPEED = 6;
        public static final int SWAP_STATE = 7;
        public static final int WARN_INFO = 8;
        public static final int SUPPORTS = 9;
        public static final int PARTS = 10;
        public static final int VERSION = 11;
        public static final int LEDSNUM = 12;
        public static final int PAIR = 13;
    }

    /**
     * Calls initHandler, readies the receive packet parser, then subscribes accOn to ACC change
     * notifications so the start-up query can run once ACC is on.
     */
    public RaiseLeds(int receiverId, int cmdId) {
        super(receiverId, cmdId);

        initHandler();
        pack = new Pack();
        pack.ready();

        EventMain.NE_ACC_ON.addNotify(accOn, 1);
    }

    /**
     * For LED_INFO, pushes the cached state to the new callback at once, using the same array
     * layouts the handlers publish, so a client sees current values before any change arrives.
     * Other codes go to the base class.
     */
    @Override
    public boolean register(IModuleCallback callback, int updateCode, int bCycle) {
        boolean result = false;
        switch(updateCode){
            case LED_INFO:{
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.POWER_ON, powerOn});
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.BRIGHTNESS, brightness[0], brightness[1]});
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.COLORS, colors[0], colors[1]});
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.MODES, modes[0], modes[1]});
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.SUBMODE, subMode});
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.RHYTHM_SENSITIVITY, rhythmSensitivity});
                ModuleCallbackList.update(callback, updateCode, Id.LEDSNUM, leds[0], leds[1], leds[2], leds[3]);
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.PARTS, parts});
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.SUPPORTS, supports[0], supports[1]});
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.SWAP_STATE, swapState});
                ModuleCallbackList.update(callback, updateCode, new int[]{Id.WARN_INFO, warnningInfo});
                ModuleCallbackList.update(callback, updateCode, Id.VERSION, version);
                result = true;
            }
            break;
        }
        if(!result){
            result = super.register(callback, updateCode, bCycle);
        }
        return result;
    }

    /**
     * Only cmd 0 is handled here: ints[0] picks an Id and the rest carry its values. Each case
     * resends a whole block built from the cached fields with one part replaced, so the caches
     * must hold the last reported device state. Nothing here changes the caches; they are
     * refreshed only when the device reports back. An unknown Id, a missing ints[0] or any other
     * cmd falls back to the base class.
     */
    @Override
    public boolean handleCmd(int cmd, int[] ints, float[] flts, String[] strs) {
        Log.e("Device", "==============  RaiseLeds handleCmd cmdCode: " + cmd + " ints: " + Print.hex(ints, 0, ints.length));
        boolean result = true;
        switch (cmd) {
            case 0:
                if(Utils.checkIndex(ints, 0)){
                    switch(ints[0]){
                        case Id.POWER_ON: // 0:
                            if(Utils.checkIndex(ints, 1)) {
                                // Sends only when the request differs from the last reported power
                                // state. Power goes in bit 6 of the first data byte, the same bit
                                // handleBrightness reads back.
                                if(powerOn != ints[1]){
                                    int parts = (ints[1] & 0x01) << 6;
                                    sendCommand(0x8d, 0, 0, parts, brightness[0], brightness[1]);
                                }
                            }
                            break;
                        case Id.BRIGHTNESS: // 1:
                            if(Utils.checkIndex(ints, 2)) {
                                // The low bits choose the target. 0x0f means both zones take the
                                // value (ints[1] 0); 0x07 means one zone does and the other slot
                                // is resent from cache. Example: powerOn 1 and ints {1, 0, 200}
                                // give 0x4f followed by 200, 200.
                                int parts = powerOn << 6;
                                if(ints[1] == 0){
                                    parts |= 0x0f;
                                    sendCommand(0x8d, 0, 0, parts, ints[2], ints[2]);
                                }
                                else if(ints[1] == 1){
                                    parts |= 0x07;
                                    sendCommand(0x8d, 0, 0, parts, ints[2], brightness[1]);
                                }
                                else if(ints[1] == 2){
                                    parts |= 0x07;
                                    sendCommand(0x8d, 0, 0, parts, brightness[0], ints[2]);
                                }
                            }
                            break;
                        case Id.COLORS: // 2:
                            if(Utils.checkIndex(ints, 2)) {
                                // ints[2] is a packed color int, split into 8-bit channels. As
                                // with brightness, 0 sets both zones, while 1 or 2 replaces one
                                // zone and rebuilds the other from colors[]. Example: ints {2, 1,
                                // 0xffff0000} sends 0x07, 255, 0, 0 followed by the channels of
                                // colors[1].
                                int parts = 0;
                                if(ints[1] == 0){
                                    parts |= 0x0f;
                                    int r = Color.red(ints[2]);
                                    int g = Color.green(ints[2]);
                                    int b = Color.blue(ints[2]);
                                    sendCommand(0x8d, 0, 1, parts, r, g, b, r, g, b);
                                }
                                else if(ints[1] == 1){
                                    parts |= 0x07;
                                    int r = Color.red(ints[2]);
                                    int g = Color.green(ints[2]);
                                    int b = Color.blue(ints[2]);
                                    sendCommand(0x8d, 0, 1, parts, r, g, b, Color.red(colors[1]), Color.green(colors[1]), Color.blue(colors[1]));
                                }
                                else if(ints[1] == 2){
                                    parts |= 0x07;
                                    int r = Color.red(ints[2]);
                                    int g = Color.green(ints[2]);
                                    int b = Color.blue(ints[2]);
                                    sendCommand(0x8d, 0, 1, parts, Color.red(colors[0]), Color.green(colors[0]), Color.blue(colors[0]), r, g, b);
                                }
                            }
                            break;
                        case Id.MODES: // 3:
                            // Mode block (subtype 2): the first byte holds sensitivity in bits 4-6
                            // and mode 1 in bits 0-2; mode 2, sub mode and speed follow. ints[1] 1
                            // sets mode 1, clamped to 0..7; ints[1] 2 sets mode 2, clamped to
                            // 0..255. Example: sensitivity 3 and a requested mode 1 of 9 give a
                            // first byte of 0x37.
                            if(Utils.checkIndex(ints, 2)) {
                                if(ints[1] == 1){
                                    int param = rhythmSensitivity << 4;
                                    param |= Math.max(0, Math.min(ints[2], 7));
                                    sendCommand(0x8d, 0, 2, param, modes[1], subMode, modeSpeed);
                                }
                                else if(ints[1] == 2){
                                    int param = Math.max(0, Math.min(ints[2], 0xff));
                                    sendCommand(0x8d, 0, 2, (rhythmSensitivity << 4) | modes[0], param, subMode, modeSpeed);
                                }
                            }
                            break;
                        case Id.RHYTHM_SENSITIVITY: // 4:
                            if(Utils.checkIndex(ints, 1)) {
                                // Clamped to 0..7 so it fits the three bits handleMode reads back
                                // with (info>>4)&0x7.
                                int param = Math.max(0, Math.min(ints[1], 7));
                                sendCommand(0x8d, 0, 2, (param << 4) | modes[0], modes[1], subMode, modeSpeed);
                            }
                            break;
                        case Id.SUBMODE: // 5:
                            if(Utils.checkIndex(ints, 1)) {
                                int param = Math.max(0, Math.min(ints[1], 7));
                                sendCommand(0x8d, 0, 2, (rhythmSensitivity << 4) | modes[0], modes[1], param, modeSpeed);
                            }
                            break;
                        case Id.MODE_SPEED: // 6:
                            if(Utils.checkIndex(ints, 1)) {
                                // Speed is clamped to 1..10, whereas the other mode fields allow
                                // 0.
                                int param = Math.max(1, Math.min(ints[1], 10));
                                sendCommand(0x8d, 0, 2, (rhythmSensitivity << 4) | modes[0], modes[1], subMode, param);
                            }
                            break;
                        case Id.SWAP_STATE: // 7:
                            if(Utils.checkIndex(ints, 2)) {
                                // Packs two nibbles into one byte, ints[1] high and ints[2] low,
                                // so ints {7, 2, 1} sends 0x21.
                                int param = ((ints[1] & 0x0f) << 4) | (ints[2] & 0x0f);
                                sendCommand(0x8d, 0, 4, param);
                            }
                            break;
                        case Id.WARN_INFO: // 8:
                            if(Utils.checkIndex(ints, 1)) {
                                sendCommand(0x8d, 0, 5, ints[1]);
                            }
                            break;
                        // Supports and parts are only ever reported by the device, so these ids
                        // return true without sending anything.
                        case Id.SUPPORTS: // 9:
                            break;
                        case Id.PARTS: // 10:
                            break;
                        case Id.LEDSNUM: // 12:
                            // The four LED counts are always sent together. ints[1] 0..3 picks
                            // which count ints[2] replaces; any other index sends nothing.
                            if(Utils.checkIndex(ints, 2)) {
                                switch(ints[1]){
                                    case 0: sendCommand(0x8d, 0, 6, ints[2], leds[1], leds[2], leds[3]); break;
                                    case 1: sendCommand(0x8d, 0, 6, leds[0], ints[2], leds[2], leds[3]); break;
                                    case 2: sendCommand(0x8d, 0, 6, leds[0], leds[1], ints[2], leds[3]); break;
                                    case 3: sendCommand(0x8d, 0, 6, leds[0], leds[1], leds[2], ints[2]); break;
                                }
                            }
                            break;
                        case Id.PAIR: // 13:
                            if(Utils.checkIndex(ints, 1)) {
                                // Value 0 is sent as is. Values 1 and 3 are moved to bits 6-7 with
                                // bit 3 set, giving 0x48 and 0xc8.
                                int param = -1;
                                switch(ints[1]){
                                    case 0: param = ints[1]; break;
                                    case 1:
                                    case 3: param = ((ints[1] << 6) | 0x08) & 0xff; break;
                                }
                                sendCommand(0x8d, 0, 3, param);
                            }
                            break;
                        // VERSION also lands here because it is read only; result false hands
                        // these ids to the base class.
                        default:
                            result = false;
                    }
                }
                else{
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }
        if(!result){
            result = super.handleCmd(cmd, ints, flts, strs);
        }
        return result;
    }

    /**
     * Only frames whose first value is 0x7c are decoded. After every frame, whatever its type,
     * 0xff is written to the port while holding the serial lock, the same lock sendCommand holds,
     * so the byte cannot land inside an outgoing frame.
     */
    @Override
    public void onHandle(int[] ints) {
        Log.e("Device", "==============  RaiseLeds onHandle data: " + Print.hex(ints, 0, ints.length));
        switch(ints[0]&0xff){
            case 0x7c: handleLedInfo(ints); break;
        }
        synchronized (serial) {
            serial.write(0xff);
        }
    }

    /**
     * data[1] is the subtype of a 0x7c reply and matches the subtypes cmdRunner queries. Each case
     * checks the length before reading its fields, and subtypes with no case are ignored. The
     * version case copies from index 2 up to the length of the packet currently held in pack, so
     * the string length follows the frame.
     */
    void handleLedInfo(int[] data){
        switch(data[1]&0xff){
            case 0x00: // onoff brightness
                if(Utils.checkIndex(data, 4)) {
                    handleBrightness(data[2], data[3], data[4]);
                }
                break;
            case 0x01: // color
                if(Utils.checkIndex(data, 8)) {
                    handleColor(data[2], data[3], data[4], data[5], data[6], data[7], data[8]);
                }
                break;
            case 0x02: // mode sub_mode speed
                if(Utils.checkIndex(data, 5)) {
                    handleMode(data[2], data[3], data[4], data[5]);
                }
                break;
            case 0x03: // pair
                if(Utils.checkIndex(data, 2)) {
                    handlePairInfo(data[2]);
                }
                break;
            case 0x04: // swap
                if(Utils.checkIndex(data, 2)) {
                    handleSwap(data[2]);
                }
                break;
            case 0x05: // warning
                if(Utils.checkIndex(data, 2)) {
                    handleWarnning(data[2]);
                }
                break;
            case 0x06: // led num
                if(Utils.checkIndex(data, 5)) {
                    handleLedNum(data[2], data[3], data[4], data[5]);
                }
                break;
            case 0x8d:
                if(Utils.checkIndex(data, 3)) {
                    handleSupports(data[2], data[3]);
                }
                break;
            case 0x8e:
                if(Utils.checkIndex(data, 2)) {
                    handlePartsState(data[2]);
                }
                break;
            case 0x8f:
                if(Utils.checkIndex(data, 2)) {
                    handleVersion(Utils.ints2Bytes(Arrays.copyOfRange(data, 2, pack.len)));
                }
                break;
        }
    }

    /**
     * Starts at -1. The decoded power value is masked to 0..255, so the first brightness report
     * always publishes a power state.
     */
    int powerOn = -1;
    int[] brightness = new int[2];
    /**
     * Publishes power and brightness separately, each only when it differs from the cache. Both
     * brightness bytes are masked to 0..255 before the comparison.
     */
    void handleBrightness(int info, int data1, int data2){
        int power = ((info>>6)&0xff);
        if(power != powerOn){
            powerOn = power;
            HandlerTpms.updates(LED_INFO, new int[]{Id.POWER_ON, powerOn});
        }
        int led = (info>>3)&0x3;
        int mode = (info)&0x3;

        int d1 = data1&0xff, d2 = data2&0xff;
        if(d1 != brightness[0] || d2 != brightness[1]) {
            brightness[0] = d1;
            brightness[1] = d2;
            HandlerTpms.updates(LED_INFO, new int[]{Id.BRIGHTNESS, brightness[0], brightness[1]});
        }
    }

    /**
     * Colors are cached as packed ints built by Color.rgb. handleCmd can split them back into
     * channels, and each zone is compared as a single value.
     */
    int[] colors = new int[2];
    void handleColor(int info, int r1, int g1, int b1, int r2, int g2, int b2){
        int led = (info >> 3) & 0x3;
        int color1 = Color.rgb(r1, g1, b1);
        int color2 = Color.rgb(r2, g2, b2);
        if(color1 != colors[0] || color2 != colors[1]) {
            colors[0] = color1;
            colors[1] = color2;
            HandlerTpms.updates(LED_INFO, new int[]{Id.COLORS, colors[0], colors[1]});
        }
    }

    int[] modes = new int[2];
    int rhythmSensitivity;
    /**
     * Splits a mode report into four items and publishes each one only when it changes.
     * Sensitivity comes from bits 4-6 of info and mode 1 from bits 0-2; mode 2, sub mode and speed
     * are masked to bytes. Every mode-related command in handleCmd is built from these same
     * caches.
     */
    void handleMode(int info, int mode, int subMode, int speed){
        int sensitivity = (info>>4)&0x7;
        if(sensitivity != rhythmSensitivity) {
            rhythmSensitivity = sensitivity;
            HandlerTpms.updates(LED_INFO, new int[]{Id.RHYTHM_SENSITIVITY, rhythmSensitivity});
        }
        int m1 = (info)&0x7, m2 = mode&0xff;
        if(m1 != modes[0] || m2 != modes[1]) {
            modes[0] = m1;
            modes[1] = m2;
            HandlerTpms.updates(LED_INFO, new int[]{Id.MODES, modes[0], modes[1]});
        }
        m1 = subMode&0xff;
        if(m1 != this.subMode) {
            this.subMode = m1;
            HandlerTpms.updates(LED_INFO, new int[]{Id.SUBMODE, this.subMode});
        }
        m1 = speed&0xff;
        if(m1 != modeSpeed) {
            modeSpeed = m1;
            HandlerTpms.updates(LED_INFO, new int[]{Id.MODE_SPEED, modeSpeed});
        }
    }

    /**
     * Pairing is not cached, so every report is published, repeats included.
     */
    void handlePairInfo(int info){
        HandlerTpms.updates(LED_INFO, new int[]{Id.PAIR, info});
    }

    /**
     * Starts at -1, so any first swap report other than -1 is published.
     */
    int swapState = -1;
    void handleSwap(int info){
        if(swapState != info){
            swapState = info;
            HandlerTpms.updates(LED_INFO, new int[]{Id.SWAP_STATE, swapState});
        }
    }

    /**
     * Starts at 0, so a first report of 0 is not published, although register still replays it.
     */
    int warnningInfo = 0;
    void handleWarnning(int info){
        if(warnningInfo != info){
            warnningInfo = info;
            HandlerTpms.updates(LED_INFO, new int[]{Id.WARN_INFO, warnningInfo});
        }
    }

    /**
     * Compared element by element with Arrays.equals. On a change the array is replaced by the new
     * one rather than copied into.
     */
    int[] leds = new int[4];
    void handleLedNum(int a, int b, int c, int d){
        int[] info = {a, b, c, d};
        if(!Arrays.equals(info, leds)){
            leds = info;
            HandlerTpms.updates(LED_INFO, new int[]{Id.LEDSNUM, leds[0], leds[1], leds[2], leds[3]});
        }
    }

    int[] supports = new int[2];
    void handleSupports(int mode, int parts){
        if(mode != supports[0] || parts != supports[1]) {
            supports[0] = mode;
            supports[1] = parts;
            HandlerTpms.updates(LED_INFO, new int[]{Id.SUPPORTS, supports[0], supports[1]});
        }
    }

    /**
     * Cached parts state; the locals in handleCmd and the parameter below share this name.
     */
    int parts = 0;
    void handlePartsState(int parts){
        if(this.parts != parts) {
            this.parts = parts;
            HandlerTpms.updates(LED_INFO, new int[]{Id.PARTS, this.parts});
        }
    }

    String version = "";
    int modeSpeed;
    int subMode;
    /**
     * Decodes the bytes as ASCII and publishes through the string form of updates, with only the
     * Id in the int array.
     */
    void handleVersion(byte[] data){
        String ver = new String(data, Charset.forName("ascii"));
        Log.e("Device", "==============  handleVersion version:" + ver);
        if(!Utils.equals(ver, version)) {
            version = ver;
            HandlerTpms.updates(LED_INFO, version, new int[]{Id.VERSION});
        }
    }

    /**
     * Receive-side parser for the frame layout sendCommand writes. The checksum adds type, length
     * and each data byte, keeps the low byte and inverts it. Example: type 0x81, length 1 and data
     * 1 sum to 0x83, so the expected checksum is 0x7c.
     */
    public class Pack extends DataPack{
        int[] mHeader = {0x2e};
        @Override
        public boolean checksum(int checksum) {
            int sum = (type + len) & 0xff;
            for(int i=0; i<len; i++){
                sum += data[i];
            }
            sum = (sum&0xff) ^ 0xff;
            return sum == (checksum&0xff);
        }

        @Override
        public int[] header() {
            return mHeader;
        }

        @Override
        public boolean dataCount(int count) {
            // Stores the received length byte as the payload length, which checksum and
            // handleVersion then read.
            len = count;
            return len != null;
        }

        /**
         * The type byte comes before the length byte, matching the class comment's layout.
         */
        @Override
        public boolean typeBefore() {
            return true;
        }
    }

    /**
     * Builds a frame of 0x2e, cmds[0] as type, a length byte of cmds.length - 2, cmds[2] onward as
     * data, then the checksum; cmds[1] is not written into the frame. Example: sendCommand(0x81,
     * 1, 0) writes 2e 81 01 00 7d, since (0x81 + 1 + 0) ^ 0xff = 0x7d. Nothing is sent when there
     * is no port or cmds is empty.
     */
    @Override
    public void sendCommand(int... cmds) {
        if(serial != null){
            synchronized (serial) {
                int length = cmds != null ? cmds.length : 0;
                if(length == 0)return;
                int[] sendsCmd = new int[length+2];
                sendsCmd[0] = 0x2e;
                sendsCmd[1] = cmds[0];
                sendsCmd[2] = length -2;

                int sum = (sendsCmd[1] + sendsCmd[2]) & 0xff;
                for(int i=2; i<length; i++){
                    int t = (cmds[i])&0xff;
                    sum += t;
                    sendsCmd[i+1] = cmds[i];
                }
                sum = sum ^ 0xff;
                sendsCmd[length+1] = (sum&0xff);

                Log.e("Device", "==============  PluginWLLeds write serial:"+Print.hex(sendsCmd, 0, sendsCmd.length));
                serial.write(sendsCmd);
            }
        }
    }

    /**
     * Runs on each ACC notification. It first cancels any pending cmdRunner, then acts only when
     * sAccOn differs from the last state seen. On 1 it schedules cmdRunner five seconds later;
     * otherwise it sends type 0x81 with data 0. state starts at 0, so an initial off notice sends
     * nothing.
     */
    final Runnable accOn = new Runnable() {
        int state = 0;
        @Override
        public void run() {
            H.removeCallbacks(cmdRunner);
            if(state != DataMain.sAccOn) {
                state = DataMain.sAccOn;
                if (state == 1) {
                    if(H != null){
                        H.postDelayed(cmdRunner, 5000);
                    }
                }
                else {
                    sendCommand(0x81, 1, 0);
                }
            }
        }
    };

    /**
     * Rechecks ACC when it fires, so it does nothing if ACC has dropped during the delay. It sends
     * type 0x81 with data 1, then queries 0x7c subtypes 0..6, 0x0f, 0x20, 0x8d, 0x8e and 0x8f, 20
     * ms apart, blocking its thread for about 240 ms. While the port is paused it reschedules
     * itself every 500 ms.
     */
    Runnable cmdRunner = new Runnable() {

        @Override
        public void run() {
            if(DataMain.sAccOn == 1){
                if(!serial.isPause()){
                    sendCommand(0x81, 1, 1);
                    for(int i=0; i<=6; i++){
                        Utils.sleep(20);
                        sendCommand(0x90, 2, 0x7c, i);
                    }
                    Utils.sleep(20);
                    sendCommand(0x90, 2, 0x7c, 0x0f);
                    Utils.sleep(20);
                    sendCommand(0x90, 2, 0x7c, 0x20);
                    Utils.sleep(20);
                    sendCommand(0x90, 2, 0x7c, 0x8d);
                    Utils.sleep(20);
                    sendCommand(0x90, 2, 0x7c, 0x8e);
                    Utils.sleep(20);
                    sendCommand(0x90, 2, 0x7c, 0x8f);
                }
                else{
                    // serial paused: retry later
                    H.removeCallbacks(this);
                    H.postDelayed(this, 500);
                }
            }
        }
    };
}
