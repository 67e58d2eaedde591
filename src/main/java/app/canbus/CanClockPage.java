/*
 * Bridges vehicle bus frames and head-unit state in both directions. Incoming frames reach
 * parseFrame, which switches on the type byte at offset. It turns key codes, radar distances,
 * outside temperature, flag bits and a name string into calls on the key, main-control and factory
 * helpers. Outgoing, three Runnables build fixed-header int arrays from phone and playback state
 * and pass them to ToolkitDev.writeMcu. onInit subscribes them to the matching notifiers and
 * onRelease unsubscribes the same set, while mode and lastIndex carry a pressed key from its press
 * frame to the following release frame.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;

import android.text.TextUtils;

import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.Print;

public class CanClockPage extends BaseModule {

    /**
     * Row in settingTable of the last pressed key, kept until a release frame (code 0) uses it;
     * 255 means no key is pending.
     */
    public int lastIndex = 255;
    public int mode = 0;
    /**
     * Rows of {received key code, key id passed to CanbusKeys.setKeyState}; parseFrame uses the
     * first row whose code matches.
     */
    public int[][] settingTable = {
            {17, 2},
            {18, 67},
            {19, 68},
            {20, 7},
            {21, 8},
            {22, 12},
            {23, 34},
            {24, 35},
            {192, 26},
            {193, 18}
    };

    /**
     * Runs on the one-second tick and on each radio frequency, play time, track or app id change,
     * but only when onInit found the bus enabled.
     */
    public Runnable refreshClockTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendRangeInfo();
        }
    };
    /**
     * Sends the Bluetooth phone number as a 24-value frame: four header values, then up to 20
     * characters in data[4..23], which is exactly the remaining room. A null or empty number
     * leaves the payload zero, but the frame is still written. Example: "5551234" gives length 7,
     * fills data[4..10] and leaves data[11..23] at 0.
     */
    public Runnable sendNumberTask = new Runnable() {
        @Override
        public void run() {
            byte length;
            int[] data = new int[24];
            data[0] = -29;
            data[1] = -90;
            data[2] = 21;
            data[3] = 3;
            if (!TextUtils.isEmpty(BtState.phoneNumber)) {
                char[] chars = BtState.phoneNumber.toCharArray();
                if (chars.length <= 20) {
                    length = (byte) chars.length;
                } else {
                    length = (byte) 20;
                }
                for (int i = 0; i < length; i++) {
                    // The byte cast keeps only the low 8 bits of each char, so characters above
                    // 255 are sent truncated.
                    data[i + 4] = (byte) chars[i];
                }
            }
            Print.screenMsg("Number: " + BtState.phoneNumber);
            ToolkitDev.writeMcu(data);
        }
    };
    public Runnable sendDateTask = new Runnable() {
        @Override
        public void run() {
            int[] data = new int[9];
            data[0] = -29;
            data[1] = -91;
            data[2] = 6;
            int recordState = BtState.recordState;
            int callState = 0;
            int detailState = 1;
            // phoneState picks callState (0, 1 or 3) and detailState (0 to 3). detailState starts
            // at 1, so case 3 keeps it, and any unlisted state gives callState 3 with detail 0.
            switch (BtState.phoneState) {
                case 0:
                    detailState = 0;
                    break;
                case 1:
                    callState = 1;
                    detailState = 0;
                    break;
                case 2:
                    callState = 3;
                    detailState = 0;
                    break;
                case 3:
                    callState = 3;
                    break;
                case 4:
                    callState = 3;
                    detailState = 2;
                    break;
                case 5:
                    callState = 3;
                    detailState = 3;
                    break;
                default:
                    callState = 3;
                    detailState = 0;
                    break;
            }
            // Bit layout: callState in bits 7-6, recordState in bits 3-2, detailState in bits 1-0,
            // and data[4..8] stay zero. Example: phoneState 4 with recordState 1 gives
            // (3<<6)|(1<<2)|2 = 198, stored as byte -58.
            data[3] = (byte) (((recordState & 3) << 2) | ((callState & 3) << 6) | (detailState & 3));
            ToolkitDev.writeMcu(data);
        }
    };
    public Runnable sendTimeTask = new Runnable() {
        @Override
        public void run() {
            int[] data = new int[10];
            data[0] = -29;
            data[1] = -97;
            data[2] = 7;
            int yearDay = DataMain.sTrack;
            // sTrack and sTrackCnt are each split big-endian into two bytes, so only their low 16
            // bits are sent.
            data[3] = (byte) ((65280 & yearDay) >> 8);
            data[4] = (byte) (yearDay & 255);
            int dayTime = DataMain.sTrackCnt;
            data[5] = (byte) ((65280 & dayTime) >> 8);
            data[6] = (byte) (dayTime & 255);
            int totalMinutes = DataMain.sPlayTime;
            // Minutes split into hours and remainder, e.g. 125 gives 2 and 5; a quotient above 127
            // wraps when cast to byte.
            data[7] = (byte) (totalMinutes / 60);
            data[8] = (byte) (totalMinutes % 60);
            int alarmMode = DataMain.alarmMode;
            int clockMode = 0;
            // Only alarm modes 2 and 3 map to non-zero values (9 and 11); every other mode sends
            // 0.
            switch (alarmMode) {
                case 2:
                    clockMode = 9;
                    break;
                case 3:
                    clockMode = 11;
                    break;
            }
            data[9] = clockMode;
            ToolkitDev.writeMcu(data);
        }
    };

    @Override
    public void onInit() {
        // The timed and event-driven refresh is attached only while the bus is enabled; the time
        // and phone subscriptions below are attached either way.
        if (CanBusState.isEnabled()) {
            HandlerAnalysis.add1STick(this.refreshClockTask);
            EventRadio.NE_RADIO_FREQ.addNotify(this.refreshClockTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(this.refreshClockTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(this.refreshClockTask, 1);
            EventMain.NE_APP_ID.addNotify(this.refreshClockTask, 1);
        }
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.defaultVisible = 0;
        this.settings.keepAlive = 1;
        this.settings.sortOrder = 0;
        EventMain.NE_PLAY_TIME.addNotify(this.sendTimeTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.sendDateTask, 1);
        BtNotifiers.numberNotifier.addNotify(this.sendNumberTask, 1);
    }

    @Override
    public void onRelease() {
        // Removes every subscription onInit can add, including the refresh ones that were only
        // added when the bus was enabled.
        HandlerAnalysis.remove1STick(this.refreshClockTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshClockTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.refreshClockTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.refreshClockTask);
        EventMain.NE_APP_ID.removeNotify(this.refreshClockTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.sendTimeTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.sendDateTask);
        BtNotifiers.numberNotifier.removeNotify(this.sendNumberTask);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strs) {
        switch (what) {
            case 1:
                // Only what 1 is handled and it forwards ints[0], so ints must be non-null with at
                // least one element.
                ToolkitDev.writeMcu(227, 145, 1, ints[0]);
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Keeps updateCode inside the bounds that this check allows for slotValues.
        if (updateCode >= 0 && updateCode < 101) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 2:
                if (CanBusState.isEnabled()) {
                    int keyCode = data[offset + 2];
                    int keyState = data[offset + 3];
                    this.mode = keyCode & 255;
                    int index = 0;
                    // Look up the received code; a non-zero code is remembered for the later release
                    while (index < this.settingTable.length) {
                        if (this.mode != this.settingTable[index][0]) {
                            index++;
                            continue;
                        }
                        if (this.mode != 0) {
                            this.lastIndex = index;
                        }
                        break;
                    }
                    // Example: code 20 matches row 3, so key 7 gets state 0 and lastIndex becomes
                    // 3. A later code-0 frame gives key 7 state 1 and resets lastIndex to 255. A
                    // non-zero code not in the table sends nothing and leaves lastIndex unchanged.
                    if (this.mode != 0) {
                        if (index < this.settingTable.length) {
                            CanbusKeys.setKeyState(this.settingTable[index][1], 0);
                            return;
                        }
                        return;
                    } else {
                        if (this.lastIndex < this.settingTable.length && this.lastIndex != 255) {
                            CanbusKeys.setKeyState(this.settingTable[this.lastIndex][1], 1);
                        }
                        this.lastIndex = 255;
                        return;
                    }
                }
                return;
            case 50:
                if (CanBusState.isEnabled()) {
                    // Each distance byte goes through encodeSwingMode. The two middle rear slots
                    // share byte offset + 4 and the two middle front slots share offset + 7.
                    HandlerMain.radarRl(CommandPackets.encodeSwingMode(data[offset + 3] & 255));
                    HandlerMain.radarRml(CommandPackets.encodeSwingMode(data[offset + 4] & 255));
                    HandlerMain.radarRmr(CommandPackets.encodeSwingMode(data[offset + 4] & 255));
                    HandlerMain.radarRr(CommandPackets.encodeSwingMode(data[offset + 5] & 255));
                    HandlerMain.radarFl(CommandPackets.encodeSwingMode(data[offset + 6] & 255));
                    HandlerMain.radarFml(CommandPackets.encodeSwingMode(data[offset + 7] & 255));
                    HandlerMain.radarFmr(CommandPackets.encodeSwingMode(data[offset + 7] & 255));
                    HandlerMain.radarFr(CommandPackets.encodeSwingMode(data[offset + 8] & 255));
                    return;
                }
                return;
            case 54:
                if (CanBusState.isEnabled()) {
                    int newTempRaw = data[offset + 2] & 255;
                    // Bit 7 is the sign and bits 6-0 the magnitude, scaled by 10 around 1000. Raw
                    // 133 (bit 7 set, magnitude 5) gives 950, and raw 25 gives 1250.
                    HandlerMain.tempOut((newTempRaw & 128) != 0 ? 1000 - ((newTempRaw & 127) * 10) : ((newTempRaw & 127) * 10) + 1000);
                    return;
                }
                return;
            case 56:
                // Not gated on the enabled flag. Bits 7 and 6 go to params 1 and 2, swapped when
                // reverseFlag is non-zero. The & 1 after each shift drops the sign extension of
                // the signed byte.
                byte b = data[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b >> 7) & 1);
                    CanbusFactory.sendParam(2, (b >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (b >> 7) & 1);
                    CanbusFactory.sendParam(1, (b >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (b >> 5) & 1);
                CanbusFactory.sendParam(4, (b >> 4) & 1);
                CanbusFactory.sendParam(5, (b >> 3) & 1);
                return;
            case 64:
                byte statusBits = data[offset + 2];
                // Bit 7 goes to param 98, bit 2 to param 99, and the two low bits (0 to 3) to
                // param 100.
                CanbusFactory.sendParam(98, (statusBits >> 7) & 1);
                CanbusFactory.sendParam(99, (statusBits >> 2) & 1);
                CanbusFactory.sendParam(100, (statusBits >> 0) & 3);
                return;
            case 113:
                // Decodes the bytes after the two header positions with the platform default
                // charset. length must be at least 2 and stay within data, or the String
                // constructor throws.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }
}
