/*
 * Translates one car's frames into parameter updates, key events, outside temperature and radar
 * distances, and pushes media text, the clock, a compass bin and power or source state to the MCU
 * under header 227. onInit registers the GPS, ACC and queue hooks that drive the outbound
 * runnables, and onRelease removes them, so the two must stay paired. Key frames share
 * matchedIndex between a press and its release. Radar frames compare against the static
 * Type1Xp1Data fields to alarm only on change. register replies from CanBusState.slotValues.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import util.ModuleCallbackList;
import util.EventUtil;
import app.canbus2.CanbusKeys;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.bt.DataBt;
import dev.ToolkitDev;
import app.ObjApp;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import util.log.LogType;

/**
 * Handler for one CAN bus protocol. It turns incoming frames into key events and parameter
 * updates. It also pushes media text, the clock and a compass heading back to the MCU, all under
 * header 227.
 */
public class CAR_0454_RDW_Benz_All extends BaseModule {

    /**
     * Last key protocol code read as unsigned from frame byte 2. It is matched against column 0 of
     * arrays.
     */
    public int command = 0;
    /**
     * 协议码和id对应表
     */
    public int[][] arrays = {
        { 1, 7 }, { 2, 8 }, { 3, 12 }, { 4, 38 }, { 6, 18 }, { 7, 26 },
        { 8, 2 }, { 9, 34 }, { 10, 35 }, { 11, 6 }, { 12, 29 }, { 13, 34 }, { 14, 35 }, { 15, 50 }, { 17, 1 },
        { 18, 0 }, { 19, 30 }, { 20, 31 }, { 26, 31 }, { 27, 30 }, { 28, 54 }, { 29, 9 }, { 30, 18 },
        { 31, 1 }, { 32, 15 }, { 33, 67 }, { 34, 68 }, { 35, 0 }, { 36, 11 }, { 48, 49 }, { 49, 40 },
        { 50, 41 }, { 51, 42 }, { 52, 43 }, { 53, 44 }, { 54, 45 }, { 55, 46 }, { 56, 47 }, { 57, 48 }, { 58, 50 },
        { 59, 51 }, { 60, 18 }, { 61, 26 }, { 62, 77 }
    };

    /**
     * Row in arrays of the last pressed key. It is set to 255 after each release, so a second
     * release sends nothing. It starts at 255.
     */
    public int matchedIndex = 255;
    /**
     * 多媒体信息
     */
    public int tac = 0;
    /**
     * Last title actually sent. It starts empty and is only updated after a send.
     */
    public String media_song = "";
    /**
     * Last album actually sent, handled the same way as media_song.
     */
    public String media_album = "";
    /**
     * Pushes song title (type 112) and album (type 113) only while DataMain.sAppId is 8
     * or 9.
     */
    public Runnable runnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Queued by onInit, so each queue run advances the cycle by one.
            CAR_0454_RDW_Benz_All.this.tac++;
            // tac runs 1, 2, 3, then resets to 0. Text goes out on counts 1 and 3, which is two of
            // every three runs.
            if (CAR_0454_RDW_Benz_All.this.tac % 2 == 1 && (DataMain.sAppId == 9 || DataMain.sAppId == 8)) {
                if (DataMain.sId3Title != null) {
                    // A title is resent only when it differs from the last one sent.
                    if (!CAR_0454_RDW_Benz_All.this.media_song.equals(DataMain.sId3Title)) {
                        // Type 112 carries the title and 113 the album, both through
                        // sendTextPacket.
                        CAR_0454_RDW_Benz_All.this.sendTextPacket((byte) 112, DataMain.sId3Title);
                        CAR_0454_RDW_Benz_All.this.media_song = DataMain.sId3Title;
                    }
                } else {
                    // A null title sends the placeholder on every eligible run and leaves
                    // media_song unchanged.
                    CAR_0454_RDW_Benz_All.this.sendTextPacket((byte) 112, "Unknow");
                }
                if (DataMain.sId3Album != null) {
                    if (!CAR_0454_RDW_Benz_All.this.media_album.equals(DataMain.sId3Album)) {
                        CAR_0454_RDW_Benz_All.this.sendTextPacket((byte) 113, DataMain.sId3Album);
                        CAR_0454_RDW_Benz_All.this.media_album = DataMain.sId3Album;
                    }
                } else {
                    // Same rule as the title: the placeholder is sent and media_album keeps its
                    // old value.
                    CAR_0454_RDW_Benz_All.this.sendTextPacket((byte) 113, "Unknow");
                }
            }
            // The reset comes after the test, so a tac of 3 is still seen as odd before it returns
            // to 0.
            if (CAR_0454_RDW_Benz_All.this.tac > 2) {
                CAR_0454_RDW_Benz_All.this.tac = 0;
            }
        }
    };

    // 每个字符按两个字节(低字节在前)发送
    public final void sendTextPacket(byte textType, String str) {
        // A null string returns without sending anything.
        if (str == null) {
            return;
        }
        // Two bytes per char, low byte first. For example "A" (0x41) becomes 41 00. Only bits 0-15
        // of each code point are kept.
        // At most 127 chars are sent, so the length field (byte count plus 1) fits in one byte.
        byte[] bytes = new byte[Math.min(str.length(), 127) * 2];
        for (int i = 0; i < bytes.length / 2; i++) {
            // codePointAt indexes by char. A surrogate pair gives its full code point at the first
            // char, truncated here to 16 bits, and its low surrogate alone at the next char.
            int codePointAt = str.codePointAt(i);
            bytes[i * 2 + 1] = (byte) ((codePointAt >> 8) & 255);
            bytes[i * 2] = (byte) (codePointAt & 255);
        }
        // bytes.length is at most 254, so the mask leaves it unchanged. For example "Hi" gives 4
        // text bytes and an 8-entry packet.
        int[] packet = new int[(bytes.length & 255) + 4];
        // -29 has the low byte 0xE3, which is 227: the same header the other sendMcuData calls
        // pass.
        packet[0] = -29;
        packet[1] = textType;
        // The length field is the text byte count plus 1. For example "Hi" is 4 bytes, so the
        // field is 5.
        packet[2] = (byte) (bytes.length + 1);
        // Byte 3 is fixed at 17 for both text types.
        packet[3] = 17;
        for (int j = 0; j < bytes.length; j++) {
            // Bytes are copied signed, so 0xE4 lands in the int packet as -28.
            packet[j + 4] = bytes[j];
        }
        // The array form sends the whole packet, header included, in one write.
        ToolkitDev.writeMcu(packet);
    }

    /**
     * 时钟同步
     */
    public Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends local time once per run, with hour, minute, a format/PM flag byte, the year
            // minus 2000, a 1-based month and the day.
            Time time = new Time(Time.getCurrentTimezone());
            // setToNow fills hour, minute, year, month and monthDay in the current timezone.
            time.setToNow();
            long timeInMillis = time.toMillis(false) / 60000;
            // 1 when the device is not set to 24-hour format.
            byte twelveHour = (byte) (!DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Time.hour is 0 to 23.
            int hour = time.hour;
            // Only hours 13-23 count as PM, so 12:xx has pm 0 and hour 0 stays 0. For example,
            // 15:07 in 12-hour mode sends hour 3 with flags 128|64 = 192. In 24-hour mode it sends
            // hour 15 with flags 128.
            int pm = hour > 12 ? 1 : 0;
            if (twelveHour == 1 && hour > 12) {
                hour -= 12;
            }
            int flags = ((pm << 7) & 128) | ((twelveHour << 6) & 64);
            // Time.month is 0-based, hence +1. The year goes out as an offset from 2000.
            ToolkitDev.writeMcu(227, 127, 6, hour, time.minute, flags, time.year - 2000, time.month + 1, time.monthDay);
        }
    };

    /**
     * 导航
     */
    public float heading = 0.0f;
    /**
     * 255 lies outside 0-8, so the first heading computed is always sent.
     */
    public int lastSentDirection = 255; // 历史 正常值 0-7
    /**
     * Bin from the latest run: 0 to 7, or 8 when the bearing is out of range.
     */
    public int directionIndex = 255; // 实时 正常值 0-7
    /**
     * Runs on each NE_GPS_ANGLE notify once onInit has hooked it, and reads DataMain.sGpsAngle at
     * that moment.
     */
    public Runnable directionRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            CAR_0454_RDW_Benz_All.this.heading = DataMain.sGpsAngle;
            // Bins are 45° wide around the eight compass points. Exact boundaries such as 22.5 or
            // 67.5 fall to the cardinal bin. Any bearing outside 0-360, or NaN, gives 8.
            if ((CAR_0454_RDW_Benz_All.this.heading <= 22.5d && CAR_0454_RDW_Benz_All.this.heading >= 0.0f)
                    || (CAR_0454_RDW_Benz_All.this.heading >= 337.5d && CAR_0454_RDW_Benz_All.this.heading <= 360.0f)) {
                // 正北
                CAR_0454_RDW_Benz_All.this.directionIndex = 0;
            } else if (CAR_0454_RDW_Benz_All.this.heading > 22.5d && CAR_0454_RDW_Benz_All.this.heading < 67.5d) {
                // For example 45 lies strictly between 22.5 and 67.5 and gives 1. 90 falls in the
                // closed 67.5 to 112.5 range and gives 2.
                CAR_0454_RDW_Benz_All.this.directionIndex = 1;
            } else if (CAR_0454_RDW_Benz_All.this.heading >= 67.5d && CAR_0454_RDW_Benz_All.this.heading <= 112.5d) {
                // 正东
                CAR_0454_RDW_Benz_All.this.directionIndex = 2;
            } else if (CAR_0454_RDW_Benz_All.this.heading > 112.5d && CAR_0454_RDW_Benz_All.this.heading < 157.5d) {
                CAR_0454_RDW_Benz_All.this.directionIndex = 3;
            } else if (CAR_0454_RDW_Benz_All.this.heading >= 157.5d && CAR_0454_RDW_Benz_All.this.heading <= 202.5d) {
                // 正南
                CAR_0454_RDW_Benz_All.this.directionIndex = 4;
            } else if (CAR_0454_RDW_Benz_All.this.heading > 202.5d && CAR_0454_RDW_Benz_All.this.heading < 247.5d) {
                CAR_0454_RDW_Benz_All.this.directionIndex = 5;
            } else if (CAR_0454_RDW_Benz_All.this.heading >= 247.5d && CAR_0454_RDW_Benz_All.this.heading <= 292.5d) {
                // 正西
                CAR_0454_RDW_Benz_All.this.directionIndex = 6;
            } else if (CAR_0454_RDW_Benz_All.this.heading > 292.5d && CAR_0454_RDW_Benz_All.this.heading < 337.5d) {
                CAR_0454_RDW_Benz_All.this.directionIndex = 7;
            } else {
                // Negative bearings also land here, since every range above starts at 0 or higher.
                CAR_0454_RDW_Benz_All.this.directionIndex = 8; // 无 = 0x08
            }
            // 实时值 历史值 判定
            if (CAR_0454_RDW_Benz_All.this.directionIndex != CAR_0454_RDW_Benz_All.this.lastSentDirection) {
                // Sent only when the bin changes, so a steady heading causes no traffic.
                ToolkitDev.writeMcu(227, 126, 4, CAR_0454_RDW_Benz_All.this.directionIndex, 0, 0, 0);
                // Recorded only after a send, so a failed comparison never updates it.
                CAR_0454_RDW_Benz_All.this.lastSentDirection = CAR_0454_RDW_Benz_All.this.directionIndex;
            }
        }
    };


    /**
     * Remaining runs of countdownTaskK. It is set to 5 both when a count starts and when it ends.
     */
    public int countdownK = 0;
    /**
     * Registered on stateNotifier id 1 in onInit. It posts countdownTaskK and sets countdownK to
     * 5.
     */
    public Runnable countdownStartK = new Runnable() {
        @Override
        public void run() {
            // Each ACC notify sets the count back to 5, so a notify during a count starts it over.
            CanbusKeys.postRunnable(countdownTaskK);
            countdownK = 5;
        }
    };

    /**
     * Taken off the tick through HandlerAnalysis.remove1STick when the count ends and again in
     * onRelease.
     */
    public Runnable countdownTaskK = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented before the test. Starting from 5, the sends happen on the
            // runs that see 4, 3, 2 and 1. The run that reaches 0 removes the task and restores 5.
            countdownK--;
            if (countdownK > 0) {

                // The power state sAccOn goes out on every counted run, whether it is 0 or 1.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // The source-specific packets go out only while sAccOn is 1. Sources not
                // listed send only the power state.
                if (DataMain.sAccOn == 1) {
                    // The first four listed sources send command 156 with 0 or 1 plus command 155
                    // with 16 to 19. The last three send only 156 with 2 to 4.
                    switch (CanBusState.lastSource) {
                        case 13173190:
                            ToolkitDev.writeMcu(227, 156, 2, 0, 0);
                            ToolkitDev.writeMcu(227, 155, 2, 16, 0);
                            break;
                        case 13238726:
                            ToolkitDev.writeMcu(227, 156, 2, 0, 0);
                            ToolkitDev.writeMcu(227, 155, 2, 17, 0);
                            break;
                        case 13304262:
                            ToolkitDev.writeMcu(227, 156, 2, 1, 0);
                            ToolkitDev.writeMcu(227, 155, 2, 18, 0);
                            break;
                        case 13369798:
                            ToolkitDev.writeMcu(227, 156, 2, 1, 0);
                            ToolkitDev.writeMcu(227, 155, 2, 19, 0);
                            break;
                        case 13435334:
                            ToolkitDev.writeMcu(227, 156, 2, 2, 0);
                            break;
                        case 13500870:
                            ToolkitDev.writeMcu(227, 156, 2, 3, 0);
                            break;
                        case 13566406:
                            ToolkitDev.writeMcu(227, 156, 2, 4, 0);
                            break;
                    }
                }
            } else {
                HandlerAnalysis.remove1STick(countdownTaskK);
                countdownK = 5;
            }
        }
    };

    @Override
    public void onSwitchCommand(int[] codes) {
        // Needs at least two entries: codes[0] is the command and codes[1] its value. Only 68 is
        // acted on, which matches commandCodes set in onInit.
        if (codes != null && codes.length >= 2) {
            int code = codes[0];
            // Every call is logged, including codes that are then ignored.
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + codes[0] + "      value = " + codes[1]);
            if (code == 68) {
                switch (codes[1]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        // -103 has the low byte 0x99, which is 153. Values 1-10 pass through, 11
                        // becomes 15, 12 becomes 16, and all others are dropped.
                        ToolkitDev.writeMcu(227, -103, 2, codes[1], 0);
                        break;
                    case 11:
                        ToolkitDev.writeMcu(227, -103, 2, 15, 0);
                        break;
                    case 12:
                        ToolkitDev.writeMcu(227, -103, 2, 16, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    public void onInit() {
        // Each registration here has a matching removal in onRelease, and the two lists must stay
        // paired.
        EventMain.NE_ACC_ON.addNotify(countdownStartK, 1);
        // The packageNames and commandCodes arrays are replaced on each onInit, not merged.
        this.settings.packageNames = new String[] {"com.valdetra.canbus"};
        this.settings.flagE = 1;
        this.settings.flagF = 1;
        this.settings.flagG = 1;
        this.settings.flagI = 0;
        this.settings.flagL = 0;
        this.settings.flagB = 0;
        this.settings.flagC = 0;
        this.settings.flagD = 0;
        this.settings.flagO = 0;
        this.settings.flagH = 0;
        this.settings.flagP = 0;
        // The GPS hook fires on every angle notify, but directionRunnable writes only when the bin
        // changes.
        EventUtil.NE_GPS_ANGLE.addNotify(this.directionRunnable, 1);
        CanbusFactory.addToQueueJ(this.timeRunnable);
        CanbusFactory.addToQueueJ(this.runnable);
        // Lists 68 as the only command code, which is the only one onSwitchCommand handles.
        this.settings.commandCodes = new int[] {68};
    }

    @Override
    public void cmd(int eventType, int[] values, float[] floats, String[] strings) {
        // Event 0 goes out as 159 and event 1 as 148. Other events are ignored. values needs at
        // least two entries.
        if (eventType != 0) {
            if (eventType == 1) {
                ToolkitDev.writeMcu(227, 148, 2, values[0], values[1]);
                return;
            }
            return;
        }
        // For example cmd(0, {3, 1}, ...) writes 227, 159, 2, 3, 1.
        ToolkitDev.writeMcu(227, 159, 2, values[0], values[1]);
    }


    /**
     * No frame length is checked. The caller must pass frames that reach the highest byte each
     * type reads, up to off + 11 for type 0x0F.
     */
    @Override
    public void parseFrame(byte[] data, int off, int len) {
        // The byte at off selects the frame type. Fields are read from off+2 onward.
        switch (data[off]) {
            case 2: {
                byte action = data[off + 3];
                // Read unsigned so codes 0x80 to 0xFF stay positive.
                this.command = data[off + 2] & 0xFF;

                int length = arrays.length;
                boolean matchFound = false;
                // Declared outside the loop so the press branch can index arrays with the matched
                // row.
                int i = 0;
                // Linear scan where the first match wins. Codes 9/13 and 10/14 map to the same
                // ids. When no row matches, i ends at length.
                while (i < length) {
                    if (this.command != arrays[i][0]) {
                        i++;
                    } else {
                        if (this.command != 0) {
                            // arrays has no row for code 0, so this guard never skips a match. The
                            // scan also runs on release frames, and code 0x11 (row {17, 1}) sets
                            // matchedIndex here without that branch ever resetting it.
                            this.matchedIndex = i;
                        }
                        matchFound = true;
                        break;
                    }
                }
                // Code 0x11 never reaches the press/release pairing below. A press sends down (0)
                // then up (1) at once. The key is chosen by mode: 4, then 3 or 5, then any other.
                if (this.command == 0x11) {
                    if ((action & 0xFF) == 0x01) {
                        // For example sPhoneState 3 sends key 26 down then up, and state 0 sends
                        // key 1.
                        switch (DataBt.sPhoneState) {
                            case 4:
                                CanbusKeys.sendKey(18, 0x00);
                                CanbusKeys.sendKey(18, 0x01);
                                break;
                            case 3:
                            case 5:
                                CanbusKeys.sendKey(26, 0x00);
                                CanbusKeys.sendKey(26, 0x01);
                                break;
                            default:
                                CanbusKeys.sendKey(1, 0x00);
                                CanbusKeys.sendKey(1, 0x01);
                                break;
                        }
                    }
                    return;
                } else if ((action & 0xFF) == 1) {
                    // A press sends 0x00 for the matched row only. An unknown code sends nothing.
                    if (matchFound) {
                        // For example code 4 is row 3, so a press sends key 38 with 0x00.
                        CanbusKeys.sendKey(arrays[i][1], 0x00);
                    }
                } else if ((action & 0xFF) == 0x00) {
                    // The release sends 0x01 for the row stored by the last scan, which may be the
                    // press's row or this frame's if its code is listed.
                    if (this.matchedIndex < length && this.matchedIndex != 255) {
                        CanbusKeys.sendKey(arrays[matchedIndex][1], 0x01);
                    }
                    this.matchedIndex = 255;
                }

                return;
            }
            case 3: {
                byte doorBits = data[off + 2];
                // reverseFlag swaps bits 6 and 7 between params 1 and 2. Bits 2-5 always map the
                // same way, and bits 0-1 are unused.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, ((doorBits >> 6) & 1));
                    CanbusFactory.sendParam(1, ((doorBits >> 7) & 1));
                } else {
                    CanbusFactory.sendParam(2, ((doorBits >> 7) & 1));
                    CanbusFactory.sendParam(1, ((doorBits >> 6) & 1));
                }
                CanbusFactory.sendParam(4, ((doorBits >> 4) & 1));
                CanbusFactory.sendParam(3, ((doorBits >> 5) & 1));
                CanbusFactory.sendParam(5, ((doorBits >> 3) & 1));
                CanbusFactory.sendParam(0, ((doorBits >> 2) & 1));
                return;
            }
            case 4:
                // Byte 2 goes out unsigned with the fixed arguments 0, 128, true and 127.
                CanbusFactory.sendSteerAngleDelta(data[off + 2] & 0xFF, 0, 128, true, 127);
                return;
            case 6:
                // Byte 2 unsigned goes to 1031 unscaled.
                CanbusFactory.sendParam(1031, (data[off + 2] & 0xFF));
                return;
            case 8:
                // Raw byte times 64. For example, 3 becomes 192.
                CanbusFactory.sendParam(1032, (data[off + 2] & 255) * 64);
                return;
            case 9: {
                // Byte 2 bits 6, 5, 4, 3 and 1 feed 13, 12, 16, 62 and 11. Bits 7, 2 and 0 are not
                // read.
                CanbusFactory.sendParam(13, ((data[off + 2] >> 6) & 1));
                CanbusFactory.sendParam(12, ((data[off + 2] >> 5) & 1));
                CanbusFactory.sendParam(16, ((data[off + 2] >> 4) & 1));
                CanbusFactory.sendParam(62, ((data[off + 2] >> 3) & 1));
                CanbusFactory.sendParam(11, ((data[off + 2] >> 1) & 1));
                int param18;
                int param19;
                int param20;
                // The high nibble of byte 3 picks an on/off pattern for params 18, 19 and 20.
                // Values 7-15 turn all three off. The low nibble goes to param 21.
                switch ((data[off + 3] >> 4) & 15) {
                    case 0:
                        param18 = 1;
                        param19 = 1;
                        param20 = 0;
                        break;
                    case 1:
                        param18 = 1;
                        param19 = 1;
                        param20 = 1;
                        break;
                    case 2:
                        param18 = 1;
                        param19 = 0;
                        param20 = 1;
                        break;
                    case 3:
                        param18 = 0;
                        param19 = 0;
                        param20 = 1;
                        break;
                    case 4:
                        param18 = 0;
                        param19 = 1;
                        param20 = 1;
                        break;
                    case 5:
                        param18 = 0;
                        param19 = 1;
                        param20 = 0;
                        break;
                    case 6:
                        param18 = 1;
                        param19 = 0;
                        param20 = 0;
                        break;
                    default:
                        param18 = 0;
                        param19 = 0;
                        param20 = 0;
                        break;
                }
                // For example byte 3 = 0x25 gives pattern 2, so params 18, 19, 20 get 1, 0, 1, and
                // param 21 gets 5.
                CanbusFactory.sendParam(18, param18);
                CanbusFactory.sendParam(19, param19);
                CanbusFactory.sendParam(20, param20);
                CanbusFactory.sendParam(21, data[off + 3] & 15);
                // Both are read before the swap check. The property only reassigns them.
                int leftTemp = data[off + 4] & 255;
                int rightTemp = data[off + 7] & 255;
                // The system property swaps which bytes (4 or 7) feed the left and right values.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[off + 7] & 255;
                    rightTemp = data[off + 4] & 255;
                }
                // 0 和 14 为特殊值
                if (leftTemp != 0) {
                    if (leftTemp != 14) {
                        CanbusFactory.sendParam(27, leftTemp);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    // 0 is sent as -2 and 14 as -3. Every other value is sent raw.
                    CanbusFactory.sendParam(27, -2);
                }
                if (rightTemp != 0) {
                    if (rightTemp != 14) {
                        CanbusFactory.sendParam(28, rightTemp);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                // Byte 6 gives bits 1 and 0. Byte 8 gives bits 7, 6 and 5, plus bits 1 to 0 as a 0
                // to 3 value for param 64.
                CanbusFactory.sendParam(15, ((data[off + 6] >> 1) & 1));
                CanbusFactory.sendParam(53, data[off + 6] & 1);
                CanbusFactory.sendParam(57, ((data[off + 8] >> 7) & 1));
                CanbusFactory.sendParam(67, ((data[off + 8] >> 6) & 1));
                CanbusFactory.sendParam(17, ((data[off + 8] >> 5) & 1));
                CanbusFactory.sendParam(64, data[off + 8] & 3);
                // Byte 9 holds four 2-bit fields sent out of bit order: bits 5-4 to 29, 7-6 to 30,
                // 1-0 to 31 and 3-2 to 32.
                CanbusFactory.sendParam(29, ((data[off + 9] >> 4) & 3));
                CanbusFactory.sendParam(30, ((data[off + 9] >> 6) & 3));
                CanbusFactory.sendParam(31, data[off + 9] & 3);
                CanbusFactory.sendParam(32, ((data[off + 9] >> 2) & 3));
                // Byte 5 follows the same 0 becomes -2, 14 becomes -3 rule.
                int param40 = data[off + 5] & 255;
                if (param40 != 0) {
                    if (param40 != 14) {
                        CanbusFactory.sendParam(40, param40);
                    } else {
                        CanbusFactory.sendParam(40, -3);
                    }
                } else {
                    CanbusFactory.sendParam(40, -2);
                }
                return;
            }
            case 10:
                if ((data[off + 2] & 0xFF) == 0) {
                    HandlerMain.tempOut(0);
                    return;
                } else {
                    // 0 stays 0. Otherwise the value is raw*5+600. For example, 20 gives 700.
                    HandlerMain.tempOut((data[off + 2] & 0xFF) * 5 + 600);
                    return;
                }
            case 0x0F:
                // Bytes 2 and 5 give only their low nibble. Bytes 3, 4 and 6 to 11 give high then
                // low nibble, so params 104 to 121 run consecutively.
                CanbusFactory.sendParam(104, data[off + 2] & 15);
                CanbusFactory.sendParam(105, (data[off + 3] >> 4) & 15);
                CanbusFactory.sendParam(106, data[off + 3] & 15);
                CanbusFactory.sendParam(107, (data[off + 4] >> 4) & 15);
                CanbusFactory.sendParam(108, data[off + 4] & 15);
                CanbusFactory.sendParam(109, data[off + 5] & 15);
                CanbusFactory.sendParam(110, (data[off + 6] >> 4) & 15);
                CanbusFactory.sendParam(111, data[off + 6] & 15);
                CanbusFactory.sendParam(112, (data[off + 7] >> 4) & 15);
                CanbusFactory.sendParam(113, data[off + 7] & 15);
                CanbusFactory.sendParam(114, (data[off + 8] >> 4) & 15);
                CanbusFactory.sendParam(115, data[off + 8] & 15);
                CanbusFactory.sendParam(116, (data[off + 9] >> 4) & 15);
                CanbusFactory.sendParam(117, data[off + 9] & 15);
                CanbusFactory.sendParam(118, (data[off + 10] >> 4) & 15);
                CanbusFactory.sendParam(119, data[off + 10] & 15);
                CanbusFactory.sendParam(120, (data[off + 11] >> 4) & 15);
                CanbusFactory.sendParam(121, data[off + 11] & 15);
                return;
            case 0x0D:
                // Byte 2 gives two 2-bit fields. Byte 3 gives bits 3 and 2 and a 2-bit field from
                // bits 1 to 0.
                CanbusFactory.sendParam(99, (data[off + 2] >> 2) & 3);
                CanbusFactory.sendParam(100, data[off + 2] & 3);
                CanbusFactory.sendParam(101, (data[off + 3] >> 3) & 1);
                CanbusFactory.sendParam(102, (data[off + 3] >> 2) & 1);
                CanbusFactory.sendParam(103, data[off + 3] & 3);
                return;
            case 5: {
                int status = data[off + 2] & 255;
                // Byte 2 feeds both param 98 and the first pressure.
                CanbusFactory.sendParam(98, status);
                // Rear distances come from bytes 5, 9, 10 and 6 through encodeCycle, with no alarm
                // or change tracking.
                HandlerMain.radarRl(CommandPackets.encodeCycle(data[off + 5] & 255));
                HandlerMain.radarRml(CommandPackets.encodeCycle(data[off + 9] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeCycle(data[off + 10] & 255));
                HandlerMain.radarRr(CommandPackets.encodeCycle(data[off + 6] & 255));
                int first = data[off + 2] & 255;
                int second = data[off + 7] & 255;
                int third = data[off + 8] & 255;
                int fourth = data[off + 3] & 255;
                // Pressures come from bytes 2, 7, 8 and 3, in that order. Any nonzero pressure
                // keeps the alarm path. All zeros clear the alarm.
                if (first != 0 || second != 0 || third != 0 || fourth != 0) {
                    // 数值变化时触发报警
                    if (Type1Xp1Data.RadarFl != first || Type1Xp1Data.RadarFml != second || Type1Xp1Data.RadarFmr != third || Type1Xp1Data.RadarFr != fourth) {
                        // Unlike the Raeton handler, there is no reverse-state check here. Any
                        // change with a nonzero pressure raises the alarm and sets radarnum to 5.
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 5;
                        CanbusKeys.postRunnable(CommandPackets.countdownTask);
                    }
                    Type1Xp1Data.RadarFl = first;
                    Type1Xp1Data.RadarFml = second;
                    Type1Xp1Data.RadarFmr = third;
                    Type1Xp1Data.RadarFr = fourth;
                    HandlerMain.radarFl(CommandPackets.encodeCycle(data[off + 2] & 255));
                    HandlerMain.radarFml(CommandPackets.encodeCycle(data[off + 7] & 255));
                    HandlerMain.radarFmr(CommandPackets.encodeCycle(data[off + 8] & 255));
                    HandlerMain.radarFr(CommandPackets.encodeCycle(data[off + 3] & 255));
                    return;
                }
                // Both paths store the four values and send the four front distances. Only the
                // alarm call differs.
                HandlerMain.radar(0);
                Type1Xp1Data.RadarFl = first;
                Type1Xp1Data.RadarFml = second;
                Type1Xp1Data.RadarFmr = third;
                Type1Xp1Data.RadarFr = fourth;
                HandlerMain.radarFl(CommandPackets.encodeCycle(data[off + 2] & 255));
                HandlerMain.radarFml(CommandPackets.encodeCycle(data[off + 7] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeCycle(data[off + 8] & 255));
                HandlerMain.radarFr(CommandPackets.encodeCycle(data[off + 3] & 255));
                return;
            }
            case 0x41:
                if (data[off + 2] == 2) {
                    // Only sub-type 2 is read. Bytes 3-5 form a big-endian 24-bit value, and the
                    // masks drop sign extension. For example, 01 02 03 gives 66051.
                    CanbusFactory.sendParam(122, (data[off + 3] << 16 & 16711680) | (data[off + 4] << 8 & 65280) | (data[off + 5] & 255));
                    return;
                }
                // Any other sub-type is ignored.
                return;
            // Unlisted frame types are ignored.
            default:
        }
    }


    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.countdownStartK);
        // countdownTaskK is posted only by countdownStartK, so it is stopped here along with the
        // ACC hook that starts it.
        HandlerAnalysis.remove1STick(this.countdownTaskK);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.directionRunnable);
        CanbusFactory.removeFromQueueJ(this.timeRunnable);
        CanbusFactory.removeFromQueueJ(this.runnable);
    }

    @Override
    public void register(IModuleCallback request, int index, int flags) {
        // Indexes outside 0-122 are ignored without reply.
        if (index >= 0 && index < 123) {
            // slotValues must hold at least 123 entries. 122 is also the highest in-range param
            // this class sends, from frame 0x41.
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int type, int[] values, float[] floats, String[] strings) {
        // Always null; this handler answers no state queries.
        return null;
    }

}
