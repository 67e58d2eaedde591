/*
 * Links a serial CAN interface with the host in both directions. onReceive rebuilds checksummed
 * frames from raw serial chunks and passes each one to parseFrame, which decodes it by type into
 * CanbusUtil info slots, key states, radar levels and camera calls. The Runnable fields send host
 * state to the MCU as packets that begin with 227: mode, radio or track info, volume, title, album
 * and artist text, the Bluetooth phone number field, and the clock. onInit registers these
 * runnables with notifiers only when DataCanbus.isAnalysisByServer(), and onRelease removes them.
 * Frame type 33 stores its bytes in statusByte and the data fields, and sendModeInfo and
 * sendMainSettings later read them for app ids 7 and 13.
 */
package app.canbus;

import module.sound.DataSound;

import module.canbus.analysis.HandlerAnalysis;

import module.canbus.HandlerCanbus;

import module.canbus.DataCanbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import module.dvd.DataDvd;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.customer.DataCustomer;
import dev.DataDev;
import dev.ToolkitDev;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import app.sound.EqState;
import util.log.LogType;

public class CanbusControl5 extends BaseModule implements IReceiver {
    /**
     * Last key code read from a type 32 frame. The lookup loop in parseFrame compares this value
     * with column 0 of KeyCanKeyTable.
     */
    public int CanKey = 0;
    /**
     * Each row is {frame key code, key id passed to CanbusKeys.setKeyState}. Several codes share
     * an id: 9 and 12 both give 18, and 10 and 13 both give 26.
     */
    public int[][] KeyCanKeyTable = {
        { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 },
        { 7, 2 }, { 8, 13 }, { 9, 18 }, { 10, 26 }, { 11, 12 }, { 12, 18 }, { 13, 26 }
    };
    /**
     * 255 means no key is held. The field starts at 255.
     */
    public int TemCanKey = 255;
    /**
     * Last key code read from a type 42 frame, matched against column 0 of KeyCanKeyTable2.
     */
    public int CanKey2 = 0;
    /**
     * Rows use the same {code, key id} layout as KeyCanKeyTable. This table is searched for type
     * 42 frames. Code 53 maps to -1, and that value is passed to setKeyState like any other id.
     */
    public int[][] KeyCanKeyTable2 = {
        { 1, 7 }, { 2, 8 }, { 3, 4 }, { 4, 3 },
        { 7, 54 }, { 8, 13 }, { 9, 18 }, { 10, 26 }, { 11, 9 }, { 12, 1 },
        { 49, 0 }, { 50, 6 }, { 51, 74 }, { 52, 75 }, { 53, -1 },
        { 54, 53 }, { 55, 18 }, { 56, 40 }, { 57, 41 }, { 58, 42 },
        { 59, 43 }, { 60, 44 }, { 61, 45 }, { 62, 29 }, { 63, 25 },
        { 64, 5 }, { 65, 16 }, { 66, 54 }
    };
    /**
     * Row index in KeyCanKeyTable2 of the last code found, or 255 when no key is held. Like
     * TemCanKey, it is reset to 255 on every state-0 frame.
     */
    public int TemCanKey2 = 255;
    /**
     * Copy of payload byte 0 of the last type 33 frame. Its low nibble goes to info 98 and bits
     * 4-5 to info 99. sendModeInfo and sendMainSettings test (statusByte & 0x30) == 16, meaning
     * those bits equal 1, to choose their byte layout.
     */
    public int statusByte = 0;
    /**
     * dataI through dataP hold payload bytes of the last type 33 frame. They are not filled in
     * order: dataK comes from offset 7 and dataL from offset 6, and dataM and dataN are swapped
     * the same way. sendMainSettings copies them into the 195 packet for app ids 7 and 13.
     */
    public int dataI = 0;
    public int dataJ = 0;
    public int dataK = 0;
    public int dataL = 0;
    public int dataM = 0;
    public int dataN = 0;
    public int dataO = 0;
    public int dataP = 0;
    /**
     * Reassembly buffer. Bytes 0 to receivedCount-1 are valid. After each onReceive call, any
     * unfinished data is moved down to index 0.
     */
    public final byte[] receiveBuffer = new byte[1024];
    /**
     * Number of valid bytes in receiveBuffer. If a new chunk would push it past 1024, all buffered
     * data is discarded first.
     */
    public int receivedCount = 0;
    /**
     * Scan position for the next 0x2E header. It is reset to 0 whenever the buffer is compacted.
     */
    public int frameStart = 0;
    /**
     * Zero means no frame is pending. A nonzero value means a header sits at buffer index 0 and
     * its checksum byte, at this index, has not arrived yet. The next onReceive call finishes that
     * frame before it scans for new ones.
     */
    public int frameEnd = 0;
    /**
     * Sends the mode packet, then the source-specific settings packet, through sendMainSettings.
     * It is queued once in onInit and re-run on radio frequency and channel events.
     */
    public Runnable sendSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusControl5.callSettingsState(CanbusControl5.this);
        }
    };
    /**
     * Sends the volume packet through sendConfigInfo whenever EqChannels.timerD or timerE fires.
     */
    public Runnable sendSourceRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusControl5.callSourceState(CanbusControl5.this);
        }
    };
    /**
     * On a backcar event, sends the three 144 packets with sub-codes 34, 35 and 38, but only while
     * DataMain.sHostBackcar is 1. In any other state the event sends nothing.
     */
    public Runnable sendStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(new int[] { 227, 144, 2, 34, 0 });
                ToolkitDev.writeMcu(new int[] { 227, 144, 2, 35, 0 });
                ToolkitDev.writeMcu(new int[] { 227, 144, 2, 38, 0 });
            }
        }
    };
    /**
     * Sends the title text as type 2 of the 203 packet. The 20 ms sleep afterwards also runs on
     * the notifying thread.
     */
    public Runnable sendNameRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusControl5.sendNamePacket(CanbusControl5.this, (byte) 2, DataMain.sId3Title);
            ToolkitApp.threadSleep(20L);
        }
    };
    /**
     * Sends the album text as type 4 of the same 203 packet, again followed by a 20 ms sleep.
     */
    public Runnable sendCarNameRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusControl5.sendNamePacket(CanbusControl5.this, (byte) 4, DataMain.sId3Album);
            ToolkitApp.threadSleep(20L);
        }
    };
    /**
     * Sends the artist text as type 3. Unlike the title and album runnables, it does not sleep
     * afterwards.
     */
    public Runnable sendSerialRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusControl5.sendNamePacket(CanbusControl5.this, (byte) 3, DataMain.sId3Artist);
        }
    };
    /**
     * Sends DataBt.sPhoneNumber through sendShortText whenever the Bluetooth number notifier
     * fires. A null number sends nothing.
     */
    public Runnable sendVersionRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusControl5.sendVersionPacket(CanbusControl5.this, DataBt.sPhoneNumber);
        }
    };
    /**
     * Writes two 144-family packets, with -112 being 144 as a signed byte. onRelease removes this
     * runnable from the second tick.
     */
    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(new int[] { 227, -112, 2, 22, 0 });
            ToolkitDev.writeMcu(new int[] { 227, -112, 2, 113, 0 });
        }
    };
    /**
     * Builds {227, 200, 4, 0, flag, hour, minute} from the current local time. Time.hour is always
     * 0-23. For example, 14:05 with the system in 12-hour mode sends {227, 200, 4, 0, 1, 14, 5}.
     */
    public Runnable sendClockRunnable = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // The flag is 1 when the system is not set to 24-hour format, and 0 otherwise.
            int is12h = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            ToolkitDev.writeMcu(
                new int[] { 227, 200, 4, 0, is12h, t.hour, t.minute });
        }
    };

    /**
     * callSettingsState, callSourceState, sendNamePacket and sendVersionPacket are static
     * forwarders. The anonymous runnables use them to reach the instance methods.
     */
    public static void callSettingsState(CanbusControl5 control) {
        control.sendMainSettings();
    }

    public static void callSourceState(CanbusControl5 control) {
        control.sendConfigInfo();
    }

    public static void sendNamePacket(CanbusControl5 control, byte type, String text) {
        control.sendLongText(type, text);
    }

    public static void sendVersionPacket(CanbusControl5 control, String text) {
        control.sendShortText(text);
    }

    /**
     * Registers the runnables, sends the 201 packet, queues the clock packet and decides whether
     * the module is enabled.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = (new String[] { "com.valdetra.canbus" });
        this.settings.priority = 1;
        this.settings.autoStart = 1;
        // Listeners are registered only when DataCanbus.isAnalysisByServer(). The 201 packet and the clock
        // are sent in every case.
        if (DataCanbus.isAnalysisByServer()) {
            CanbusUtil.addToQueue(this.sendSettingsRunnable);
            EqChannels.timerD.addNotify(this.sendSourceRunnable, 1);
            EqChannels.timerE.addNotify(this.sendSourceRunnable, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.sendSettingsRunnable, 1);
            EventRadio.NE_RADIO_CHANNEL.addNotify(this.sendSettingsRunnable, 1);
            EventMain.NE_BACKCAR.addNotify(this.sendStatusRunnable, 1);
            EventMain.NE_ID3_TITLE.addNotify(this.sendNameRunnable, 1);
            EventMain.NE_ID3_ALBUM.addNotify(this.sendCarNameRunnable, 1);
            EventMain.NE_ID3_ARTIST.addNotify(this.sendSerialRunnable, 1);
            BtNotifiers.numberNotifier.addNotify(this.sendVersionRunnable, 1);
        }
        // This is the same 201 packet that cmd key 2 sends.
        ToolkitDev.writeMcu(new int[] { 227, 201, 2, 1, 1 });
        CanbusUtil.addToQueue(this.sendClockRunnable);
        // The module is enabled only when DataCanbus.sCanbusId_H is exactly 1. Any other value,
        // including 0, disables it.
        if (DataCanbus.sCanbusId_H != 1) {
            this.settings.enabled = 0;
        } else {
            this.settings.enabled = 1;
        }
    }

    /**
     * key 0 selects one of five 197 packets. key 1 sends a 201 value clamped to 1..15. key 2
     * resends the 201 packet from onInit. Other keys, and calls without at least one int, do
     * nothing.
     */
    @Override
    public void cmd(int key, int[] intValues, float[] floatValues, String[] stringValues) {
        switch (key) {
            case 0:
                // Only values 0 to 4 send a packet. Any other value is ignored without a reply.
                if (hasLength(intValues, 1)) {
                    switch (intValues[0]) {
                        case 0:
                            ToolkitDev.writeMcu(new int[] { 227, 197, 2, 0, 0 });
                            break;
                        case 1:
                            ToolkitDev.writeMcu(new int[] { 227, 197, 2, 1, 0 });
                            break;
                        case 2:
                            ToolkitDev.writeMcu(new int[] { 227, 197, 2, 2, 0 });
                            break;
                        case 3:
                            ToolkitDev.writeMcu(new int[] { 227, 197, 2, 3, 0 });
                            break;
                        case 4:
                            ToolkitDev.writeMcu(new int[] { 227, 197, 2, 4, 0 });
                            break;
                    }
                }
                break;
            case 1:
                if (hasLength(intValues, 1)) {
                    // The clamp writes back into the caller's array. For example, 20 becomes 15
                    // and 0 becomes 1, and the clamped value is both sent and left in
                    // intValues[0].
                    if (intValues[0] < 1) {
                        intValues[0] = 1;
                    } else if (intValues[0] > 15) {
                        intValues[0] = 15;
                    }
                    ToolkitDev.writeMcu(new int[] { 227, 201, 2, 2, intValues[0] });
                }
                break;
            case 2:
                ToolkitDev.writeMcu(new int[] { 227, 201, 2, 1, 1 });
                break;
        }
    }

    /**
     * Converts a radar level byte into the value passed to the HandlerMain radar setters: 1→0,
     * 2→3, 3→6, 4→9. Every other input, including 0 and anything above 4, gives 15.
     */
    public final int mapSetting(int value) {
        switch (value) {
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
        }
        return 15;
    }

    /**
     * start points at the frame type byte, start+1 is the length byte, and payload byte n is at
     * start+2+n. len counts the type and length bytes plus the payload, but not the checksum. So a
     * check of len < 4 requires at least two payload bytes.
     */
    @Override
    public void parseFrame(byte[] data, int start, int len) {
        // Frame type bytes are compared as signed Java bytes, so -46 matches a type byte of 210.
        switch (data[start]) {
            case -46: {
                if (len < 4) break;
                byte mode = data[start + 3];
                byte flags = data[start + 2];
                // Payload byte 1 is scaled by 3/2 with an integer shift; for example, 10 gives 30
                // >> 1 = 15, stored as info 107. From payload byte 0, bit 7 goes to info 105 and
                // the low nibble to info 106.
                int extra = mode & 0xFF;
                int high = (flags & 0xFF) >> 7 & 0x1;
                int low = (flags & 0xFF) >> 0 & 0xF;
                int speed = extra * 3 >> 1;
                CanbusUtil.setInfo(105, high);
                CanbusUtil.setInfo(106, low);
                CanbusUtil.setInfo(107, speed);
                break;
            }
            case 22: {
                if (len < 4) break;
                // Little-endian 16-bit value, with payload byte 0 low and byte 1 high. For
                // example, 0x34, 0x12 gives 0x1234 = 4660 in info 118.
                int high = data[start + 3] << 8 & 0xFF00;
                int low = data[start + 2] & 0xFF;
                CanbusUtil.setInfo(118, new int[] { low | high });
                break;
            }
            case 48:
                // The text is built from the payload bytes in the platform default charset, and
                // len is not checked first.
                CanbusUtil.setInfoText(new String(data, start + 2, len - 2));
                break;
            case 65:
                if (len < 3) break;
                // Payload byte 0 selects a sub-type. Sub-types other than 1, 2 and 3 are ignored.
                switch (data[start + 2]) {
                    // Bits 7 to 2 of payload byte 1 go to infos 110, 111, 112, 5, 4 and 3 in that
                    // order. Bits 0 and 1 go to infos 1 and 2, swapped when
                    // DataCanbus.sDriverOnRight is nonzero.
                    case 1: {
                        if (len < 4) break;
                        byte bits = data[start + 3];
                        int val110 = bits >> 7 & 0x1;
                        CanbusUtil.setInfo(110, val110);
                        int val111 = bits >> 6 & 0x1;
                        CanbusUtil.setInfo(111, val111);
                        int val112 = bits >> 5 & 0x1;
                        CanbusUtil.setInfo(112, val112);
                        int val5 = bits >> 4 & 0x1;
                        CanbusUtil.setInfo(5, val5);
                        int val4 = bits >> 3 & 0x1;
                        CanbusUtil.setInfo(4, val4);
                        int val3 = bits >> 2 & 0x1;
                        CanbusUtil.setInfo(3, val3);
                        if (DataCanbus.sDriverOnRight == 0) {
                            int val1 = bits >> 0 & 0x1;
                            CanbusUtil.setInfo(1, val1);
                            int val2 = bits >> 1 & 0x1;
                            CanbusUtil.setInfo(2, val2);
                        } else {
                            int val1 = bits >> 1 & 0x1;
                            CanbusUtil.setInfo(1, val1);
                            int val2 = bits >> 0 & 0x1;
                            CanbusUtil.setInfo(2, val2);
                        }
                        break;
                    }
                    case 2: {
                        if (len < 15) break;
                        // Unlike frame type 22, the pairs here are big-endian. For example, 0x01,
                        // 0x2C gives 300. Infos 119 and 1032 both receive the same value from
                        // payload bytes 1-2.
                        int val119a = (data[start + 3] << 8 & 0xFF00) | (data[start + 4] << 0 & 0xFF);
                        CanbusUtil.setInfo(119, new int[] { val119a });
                        int val1032 = (data[start + 3] << 8 & 0xFF00) | (data[start + 4] << 0 & 0xFF);
                        CanbusUtil.setInfo(1032, val1032);
                        int val118 = (data[start + 5] << 8 & 0xFF00) | (data[start + 6] << 0 & 0xFF);
                        CanbusUtil.setInfo(118, val118);
                        int val114 = (data[start + 7] << 8 & 0xFF00) | (data[start + 8] << 0 & 0xFF);
                        CanbusUtil.setInfo(114, val114);
                        // Payload bytes 7-8 are stored raw in info 121. The same 16 bits are then
                        // converted to the signed offset below before going to
                        // HandlerMain.tempOut.
                        int divMask = (data[start + 9] << 8 & 0xFF00) | (data[start + 10] << 0 & 0xFF);
                        CanbusUtil.setInfo(121, new int[] { divMask });
                        int divVal = (data[start + 9] << 8 & 0xFF00) | (data[start + 10] << 0 & 0xFF);
                        int freq;
                        // With bit 0x8000 set, the value is taken as a negative 16-bit offset:
                        // 0xFFFE gives 1000 - 2 = 998. Without it, 0x0005 gives 1005.
                        if ((divVal & 0x8000) != 0) {
                            freq = 1000 - (65535 - divVal + 1);
                        } else {
                            freq = divVal + 1000;
                        }
                        HandlerMain.tempOut(freq);
                        // A 24-bit big-endian value from payload bytes 9-11. For example, 0x01,
                        // 0x00, 0x00 gives 65536. The following byte goes to info 113.
                        int val115 = (data[start + 11] << 16 & 0xFF0000) |
                                (data[start + 12] << 8 & 0xFF00) |
                                (data[start + 13] << 0 & 0xFF);
                        CanbusUtil.setInfo(115, val115);
                        int val113 = data[start + 14] & 0xFF;
                        CanbusUtil.setInfo(113, val113);
                        break;
                    }
                    // Only bits 7 and 6 of payload byte 1 are used, going to infos 108 and 109.
                    case 3: {
                        if (len < 4) break;
                        byte bits = data[start + 3];
                        int indicator = bits >> 7 & 0x1;
                        int beep = bits >> 6 & 0x1;
                        CanbusUtil.setInfo(108, indicator);
                        CanbusUtil.setInfo(109, beep);
                        break;
                    }
                }
                break;
            case 41: {
                if (len < 4) break;
                // The two payload bytes are passed as signed bytes with the fixed 4608 argument.
                byte key1 = data[start + 2];
                byte key2 = data[start + 3];
                HandlerCanbus.HandguijNew(key1, key2, true, 4608);
                break;
            }
            case 42: {
                if (len < 4) break;
                // Payload byte 0 is the key code and byte 1 the state. State 1 sends
                // setKeyState(id, 0) for the code found. State 0 sends setKeyState(id, 1) for the
                // row in TemCanKey2. Any other state changes nothing beyond the lookup.
                int keyCode = data[start + 2] & 0xFF;
                int state = data[start + 3] & 0xFF;
                this.CanKey2 = keyCode;
                // The first match wins, and several codes share a key id: 7 and 66 both give 54.
                // TemCanKey2 moves only when the code is found.
                int idx = 0;
                while (true) {
                    if (idx >= this.KeyCanKeyTable2.length) {
                        break;
                    }
                    if (this.CanKey2 == this.KeyCanKeyTable2[idx][0]) {
                        if (this.CanKey2 != 0) this.TemCanKey2 = idx;
                        break;
                    }
                    idx++;
                }
                // An unknown code leaves idx equal to the table length, so a state 1 frame with
                // that code sends nothing.
                if (state == 1) {
                    if (idx < this.KeyCanKeyTable2.length) {
                        CanbusKeys.setKeyState(this.KeyCanKeyTable2[idx][1], 0);
                    }
                } else if (state == 0) {
                    // The row comes from TemCanKey2, which the lookup above has just set if the
                    // release frame's code is in the table. If the code is not found, the row is
                    // the last one that was found, so a release with an unknown code still ends
                    // the earlier key.
                    if (this.TemCanKey2 < this.KeyCanKeyTable2.length &&
                        this.TemCanKey2 != 255) {
                        CanbusKeys.setKeyState(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                    }
                    this.TemCanKey2 = 255;
                }
                break;
            }
            case 112: {
                if (len < 4) break;
                // Bit 6 of payload byte 1 opens or closes the right camera, but only while
                // DataMain.sHostBackcar is 0. Checking the top app first stops a repeated frame
                // from opening or closing it twice.
                int rearFlag = (data[start + 3] & 0xFF) >> 6 & 0x1;
                if (DataMain.sHostBackcar == 0) {
                    if (rearFlag != 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            HandlerCanbus.OpenRightCamera();
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        HandlerCanbus.CloseRightCamera();
                    }
                }
                break;
            }
            // Same little-endian pair as type 22. For example, 0x10, 0x27 gives 10000, written to
            // both info 119 and info 1032.
            case 113: {
                if (len < 4) break;
                int high = data[start + 3] << 8 & 0xFF00;
                int low = data[start + 2] & 0xFF;
                CanbusUtil.setInfo(119, new int[] { high | low });
                CanbusUtil.setInfo(1032, new int[] { low | high });
                break;
            }
            case 32:
                if (len < 4) break;
                // Same key handling as frame type 42, but over KeyCanKeyTable and only when
                // DataCanbus.isAnalysisByServer().
                if (DataCanbus.isAnalysisByServer()) {
                    int a = data[start + 2] & 0xFF;
                    int b = data[start + 3] & 0xFF;
                    this.CanKey = a;
                    int idx = 0;
                    while (true) {
                        if (idx >= this.KeyCanKeyTable.length) {
                            break;
                        }
                        if (this.CanKey == this.KeyCanKeyTable[idx][0]) {
                            if (this.CanKey != 0) this.TemCanKey = idx;
                            break;
                        }
                        idx++;
                    }
                    if (b == 1) {
                        if (idx < this.KeyCanKeyTable.length) {
                            CanbusKeys.setKeyState(this.KeyCanKeyTable[idx][1], 0);
                        }
                    } else if (b == 0) {
                        if (this.TemCanKey < this.KeyCanKeyTable.length &&
                            this.TemCanKey != 255) {
                            CanbusKeys.setKeyState(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                        }
                        this.TemCanKey = 255;
                    }
                }
                break;
            case 33: {
                if (len < 12) break;
                // The frame needs payload bytes 0 to 9, so len must be at least 12. The bytes are
                // kept in fields because sendModeInfo and sendMainSettings read them for app ids 7
                // and 13.
                this.statusByte = data[start + 2] & 0xFF;
                this.dataI = data[start + 4] & 0xFF;
                this.dataJ = data[start + 5] & 0xFF;
                this.dataK = data[start + 7] & 0xFF;
                this.dataL = data[start + 6] & 0xFF;
                this.dataM = data[start + 9] & 0xFF;
                this.dataN = data[start + 8] & 0xFF;
                this.dataO = data[start + 10] & 0xFF;
                this.dataP = data[start + 11] & 0xFF;
                // Example: statusByte 0x21 stores 1 in info 98 and mode 2 in info 99.
                CanbusUtil.setInfo(98, new int[] { this.statusByte & 0xF });
                int mode = this.statusByte >> 4 & 0x3;
                CanbusUtil.setInfo(99, new int[] { mode });
                // When the low nibble is 0 or 2, infos 100 to 103 are all set to 16777215 and info
                // 104 to 0, and the payload is ignored.
                if ((this.statusByte & 0xF) == 2 || (this.statusByte & 0xF) == 0) {
                    CanbusUtil.setInfo(100, 16777215);
                    CanbusUtil.setInfo(101, 16777215);
                    CanbusUtil.setInfo(102, 16777215);
                    CanbusUtil.setInfo(103, 16777215);
                    CanbusUtil.setInfo(104, 0);
                } else {
                    int val100 = (data[start + 4] << 8 & 0xFF00) | (data[start + 5] & 0xFF);
                    CanbusUtil.setInfo(100, val100);
                    int val101 = (data[start + 6] << 8 & 0xFF00) | (data[start + 7] & 0xFF);
                    CanbusUtil.setInfo(101, val101);
                    int val102 = (data[start + 8] << 8 & 0xFF00) | (data[start + 9] & 0xFF);
                    CanbusUtil.setInfo(102, val102);
                    // Payload byte 8 is forwarded to info 103 only when mode is 2. In any other
                    // mode it gets 16777215.
                    if (mode == 2) {
                        CanbusUtil.setInfo(103, data[start + 10] & 0xFF);
                    } else {
                        CanbusUtil.setInfo(103, 16777215);
                    }
                    CanbusUtil.setInfo(104, data[start + 11] & 0xFF);
                }
                break;
            }
            case 34:
                if (len < 6) break;
                if (DataCanbus.isAnalysisByServer()) {
                    byte flags1 = data[start + 2];
                    byte flags2 = data[start + 3];
                    // The four rear radar levels go through mapSetting. For example, payload 1, 2,
                    // 0, 4 sends 0, 3, 15, 9.
                    HandlerMain.radarRl(mapSetting(flags1 & 0xFF));
                    HandlerMain.radarRml(mapSetting(flags2 & 0xFF));
                    HandlerMain.radarRmr(mapSetting(data[start + 4] & 0xFF));
                    HandlerMain.radarRr(mapSetting(data[start + 5] & 0xFF));
                }
                break;
            case 35:
                if (len < 6) break;
                if (DataCanbus.isAnalysisByServer()) {
                    int levelA = data[start + 2] & 0xFF;
                    int levelB = data[start + 3] & 0xFF;
                    int levelC = data[start + 4] & 0xFF;
                    int levelD = data[start + 5] & 0xFF;
                    // All four front levels at zero calls radar(0). A nonzero set that differs
                    // from the levels last stored in CommandPackets, while sHostBackcar is 0,
                    // calls radar(1), sets radarnum to 4 and adds the countdown task. A nonzero
                    // set identical to the stored one triggers nothing new.
                    if (levelA == 0 && levelB == 0 && levelC == 0 && levelD == 0) {
                        HandlerMain.radar(0);
                    } else if (!(CommandPackets.RadarFl == levelA &&
                            CommandPackets.RadarFml == levelB &&
                            CommandPackets.RadarFmr == levelC &&
                            CommandPackets.RadarFr == levelD) &&
                            DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        HandlerAnalysis.add1STick(CommandPackets.countdownTask);
                    }
                    // The stored levels are updated on every frame, including all-zero ones, so
                    // that the next frame is compared with this one.
                    CommandPackets.RadarFl = levelA;
                    CommandPackets.RadarFml = levelB;
                    CommandPackets.RadarFmr = levelC;
                    CommandPackets.RadarFr = levelD;
                    HandlerMain.radarFl(mapSetting(data[start + 2] & 0xFF));
                    HandlerMain.radarFml(mapSetting(data[start + 3] & 0xFF));
                    HandlerMain.radarFmr(mapSetting(data[start + 4] & 0xFF));
                    HandlerMain.radarFr(mapSetting(data[start + 5] & 0xFF));
                }
                break;
            case 36: {
                if (len < 3) break;
                byte raw = data[start + 2];
                // Bits 7 and 6 go to infos 1 and 2, in the order chosen by sDriverOnRight. This is
                // the reverse of the bit order used by frame 65 sub-type 1. Bits 5, 4 and 3 go to
                // infos 4, 3 and 5.
                if (DataCanbus.sDriverOnRight != 0) {
                    CanbusUtil.setInfo(1, raw >> 7 & 0x1);
                    CanbusUtil.setInfo(2, raw >> 6 & 0x1);
                } else {
                    CanbusUtil.setInfo(2, raw >> 7 & 0x1);
                    CanbusUtil.setInfo(1, raw >> 6 & 0x1);
                }
                CanbusUtil.setInfo(4, raw >> 5 & 0x1);
                CanbusUtil.setInfo(3, raw >> 4 & 0x1);
                CanbusUtil.setInfo(5, raw >> 3 & 0x1);
                break;
            }
        }
    }

    /**
     * Removes every runnable that onInit registers, whichever branch ran, plus resetRunnable from
     * the second tick.
     */
    @Override
    public void onRelease() {
        CanbusUtil.removeFromQueue(this.sendSettingsRunnable);
        EqChannels.timerD.removeNotify(this.sendSourceRunnable);
        EqChannels.timerE.removeNotify(this.sendSourceRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.sendSettingsRunnable);
        EventRadio.NE_RADIO_CHANNEL.removeNotify(this.sendSettingsRunnable);
        EventMain.NE_BACKCAR.removeNotify(this.sendStatusRunnable);
        CanbusUtil.removeFromQueue(this.sendClockRunnable);
        HandlerCanbus.removeSecondTick(this.resetRunnable);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendNameRunnable);
        EventMain.NE_ID3_ALBUM.removeNotify(this.sendCarNameRunnable);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendSerialRunnable);
        BtNotifiers.numberNotifier.removeNotify(this.sendVersionRunnable);
    }

    /**
     * Appends the chunk to receiveBuffer, finishes any frame left pending by the previous call,
     * then scans for complete frames. Each frame is 0x2E, type, length L, L payload bytes and a
     * checksum, so its checksum sits L+3 bytes after the header.
     */
    @Override
    public void onReceive(byte[] transmission) {
        // Every non-null chunk is logged as hex, including empty ones.
        if (transmission != null) {
            ObjApp.getMsgView().log(LogType.CANBUS,
                    "OBD Rcv--> " + Print.hex(transmission, 0, transmission.length));
        }
        if ((transmission != null) && (transmission.length > 0)) {
            // Overflow drops all buffered bytes and any pending frame, and only the new chunk is
            // kept.
            if (this.receivedCount + transmission.length > 1024) {
                this.receivedCount = 0;
                this.frameStart = 0;
                this.frameEnd = 0;
            }
            System.arraycopy(transmission, 0, this.receiveBuffer, this.receivedCount, transmission.length);
            this.receivedCount += transmission.length;
            // A frame left incomplete by the previous call starts at index 0 of the buffer
            if (this.frameEnd != 0) {
                // The checksum byte of the pending frame is still missing. Returning keeps the
                // whole buffer for the next call.
                if (this.frameEnd >= this.receivedCount) {
                    return;
                }
                // Example: type 0x24, length 0x01 and payload 0x10 add up to 0x35. Inverted, that
                // gives 0xCA, which must equal buffer[frameEnd].
                byte checksum = this.receiveBuffer[1];
                int checksumIndex = 2;
                while (checksumIndex < this.frameEnd) {
                    checksum = (byte) (checksum + this.receiveBuffer[checksumIndex]);
                    checksumIndex++;
                }
                // The checksum byte is the inverted sum of the frame bytes after the header
                checksum = (byte) (checksum ^ 0xFFFFFFFF);
                if (checksum == this.receiveBuffer[this.frameEnd]) {
                    // The pending header is at index 0, so the frame passed to parseFrame starts
                    // at 1 and has frameEnd-1 bytes.
                    parseFrame(this.receiveBuffer, 1, this.frameEnd - 1);
                    // Each frame with a matching checksum is acknowledged with a single 0xFF byte
                    // on the CAN serial device.
                    DataDev.SERIAL_CANBUS.write(
                            new byte[] { -1 });
                    // Scanning resumes just after the checksum byte.
                    this.frameStart = (this.frameEnd + 1);
                } else {
                    // On a mismatch, scanning resumes at index 1, so the false header byte is
                    // skipped.
                    this.frameStart = 1;
                }
                this.frameEnd = 0;
            }
            // The scan stops two bytes early because a header at i needs its length byte at i+2 to
            // be readable.
            int limit = this.receivedCount - 2;
            int i;
            while (true) {
                i = this.frameStart;
                if (i >= limit) {
                    break;
                }
                // 0x2E marks a frame header, followed by a type byte and a length byte
                if (this.receiveBuffer[i] == 46) {
                    // Example: a header at i = 5 with length 3 gives frameEnd = 5+2+3+1 = 11, the
                    // index of the checksum byte.
                    this.frameEnd = (i + 2 + (this.receiveBuffer[i + 2] & 0xFF) + 1);
                    // The frame is incomplete, so frameEnd is made relative to the header before
                    // breaking. The compaction below moves the header to index 0, which is where
                    // the pending branch expects it on the next call.
                    if (this.frameEnd >= this.receivedCount) {
                        this.frameEnd -= i;
                        break;
                    }
                    byte checksum = this.receiveBuffer[(i + 1)];
                    int checksumIndex = i + 2;
                    while (checksumIndex < this.frameEnd) {
                        checksum = (byte) (checksum + this.receiveBuffer[checksumIndex]);
                        checksumIndex++;
                    }
                    checksum = (byte) (checksum ^ 0xFFFFFFFF);
                    // A frame with a bad checksum is not parsed, and the scan simply moves on by
                    // one byte from its header.
                    if (checksum == this.receiveBuffer[this.frameEnd]) {
                        parseFrame(this.receiveBuffer, this.frameStart + 1,
                                    this.frameEnd - this.frameStart - 1);
                        DataDev.SERIAL_CANBUS.write(
                                new byte[] { -1 });
                        // Together with the += 1 below, the next scan starts just after the
                        // checksum byte.
                        this.frameStart = this.frameEnd;
                    }
                    this.frameEnd = 0;
                }
                this.frameStart += 1;
            }
            // i is where scanning stopped, or the header of an incomplete frame. Bytes before i
            // are discarded by shifting the rest down to index 0.
            if (i != 0) {
                this.receivedCount -= i;
                if (this.receivedCount != 0) {
                    System.arraycopy(this.receiveBuffer, i, this.receiveBuffer, 0, this.receivedCount);
                }
                this.frameStart = 0;
            }
        } else {
            // A null or empty chunk only causes a 100 ms pause. This keeps a caller that polls in
            // a loop from spinning.
            ToolkitApp.threadSleep(100L);
        }
    }

    /**
     * Always sends the 192 mode packet first, then a 194 or 195 packet chosen by DataMain.sAppId.
     * Some app ids send only the mode packet.
     */
    public final void sendMainSettings() {
        sendModeInfo();
        int id;
        int totalSeconds;
        int[] data;
        switch (DataMain.sAppId) {
            case 1: {
                // Only the low byte of the channel is used, and it is folded into slots 1 to 6
                // below.
                int timeOffset = DataRadio.sChannel & 0xFF;
                int mode = DataRadio.sBand;
                int selector;
                // Bands 0 and 1 both select 0x10, the three 0x1000x bands select 0x01, 0x02 and
                // 0x00, and any other band selects 0.
                switch (mode) {
                    case 0:
                        selector = 0x10;
                        break;
                    case 1:
                        selector = 0x10;
                        break;
                    case 0x10000:
                        selector = 0x01;
                        break;
                    case 0x10001:
                        selector = 0x02;
                        break;
                    case 0x10002:
                        selector = 0x00;
                        break;
                    default:
                        selector = 0;
                        break;
                }
                // The frequency is sent little-endian. For example, 9810 = 0x2652 gives lo 82 and
                // hi 38.
                int value = DataRadio.sFreq;
                int lo = (value & 0xFF);
                int hi = (value >> 8 & 0xFF);
                // Channel 7 gives slot 1 and channel 12 gives slot 6 rather than 0. Channel 0
                // stays 0.
                int slot = timeOffset % 6;
                if ((slot == 0) && (timeOffset != 0)) {
                    slot = 6;
                }
                int[] payload = { 194, 4, selector, lo, hi, slot };
                int[] frame = new int[payload.length + 1];
                frame[0] = 227;
                for (int i = 0; i < payload.length; i++) {
                    frame[(i + 1)] = payload[i];
                }
                ToolkitDev.writeMcu(frame);
                break;
            }
            case 4: {
                id = DataDvd.sDeviceType;
                int[] payload = new int[8];
                payload[0] = 195;
                payload[1] = 6;
                // Device type 1 sends the track and total as single bytes followed by two zeros.
                // Other types send both as little-endian 16-bit pairs.
                if (id == 1) {
                    payload[2] = (DataDvd.sPlayTrack & 0xFF);
                    payload[3] = (DataDvd.sTotalTrack & 0xFF);
                    payload[4] = 0;
                    payload[5] = 0;
                    // Play time in seconds is split into minutes and seconds. For example, 125
                    // becomes 2 and 5.
                    totalSeconds = DataDvd.sPlayTime;
                    payload[6] = (totalSeconds / 60);
                    payload[7] = (totalSeconds % 60);
                } else {
                    payload[2] = (DataDvd.sPlayTrack & 0xFF);
                    payload[3] = (DataDvd.sPlayTrack >> 8 & 0xFF);
                    payload[4] = (DataDvd.sTotalTrack & 0xFF);
                    payload[5] = (DataDvd.sTotalTrack >> 8 & 0xFF);
                    totalSeconds = DataDvd.sPlayTime;
                    payload[6] = (totalSeconds / 60);
                    payload[7] = (totalSeconds % 60);
                }
                int[] output = new int[payload.length + 1];
                output[0] = 227;
                for (int i = 0; i < payload.length; i++) {
                    output[(i + 1)] = payload[i];
                }
                ToolkitDev.writeMcu(output);
                break;
            }
            // These app ids send only the mode packet.
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
            case 12:
            case 14:
                break;
            case 7:
            case 13: {
                int[] settings = new int[8];
                settings[0] = 195;
                settings[1] = 6;
                // The byte order depends on statusByte bits 4-5, matching the branch in
                // sendModeInfo. All values come from the last type 33 frame, so they stay 0 until
                // one arrives.
                if ((this.statusByte & 0x30) == 16) {
                    settings[2] = this.dataK;
                    settings[3] = this.dataL;
                    settings[4] = this.dataM;
                    settings[5] = this.dataN;
                    settings[6] = this.dataP;
                    settings[7] = 0;
                } else {
                    settings[2] = this.dataO;
                    settings[3] = this.dataP;
                    settings[4] = this.dataK;
                    settings[5] = this.dataL;
                    settings[6] = this.dataI;
                    settings[7] = this.dataJ;
                }
                int[] result = new int[settings.length + 1];
                result[0] = 227;
                for (int i = 0; i < settings.length; i++) {
                    result[(i + 1)] = settings[i];
                }
                ToolkitDev.writeMcu(result);
                break;
            }
            // Same layout as the non-type-1 DVD case, taken from DataMain track fields.
            case 8:
            case 10: {
                data = new int[8];
                data[0] = 195;
                data[1] = 6;
                data[2] = (DataMain.sTrack & 0xFF);
                data[3] = (DataMain.sTrack >> 8 & 0xFF);
                data[4] = (DataMain.sTrackCnt & 0xFF);
                data[5] = (DataMain.sTrackCnt >> 8 & 0xFF);
                int duration = DataMain.sPlayTime;
                data[6] = (duration / 60);
                data[7] = (duration % 60);
                int[] output8 = new int[data.length + 1];
                output8[0] = 227;
                for (int i = 0; i < data.length; i++) {
                    output8[(i + 1)] = data[i];
                }
                ToolkitDev.writeMcu(output8);
                break;
            }
            // Unlisted app ids clear both the 194 and 195 packets with zeros.
            default:
                ToolkitDev.writeMcu(new int[] { 227, 194, 4, 0, 0, 0, 0 });
                ToolkitDev.writeMcu(new int[] { 227, 195, 6, 0, 0, 0, 0, 0, 0 });
                break;
        }
    }

    /**
     * Sends {227, 192, 2, a, b}, where the pair a, b is chosen by DataMain.sAppId and, for some
     * ids, by statusByte or the DVD device type.
     */
    public final void sendModeInfo() {
        int id;
        int[] data = new int[4];
        data[0] = 192;
        data[1] = 2;
        switch (DataMain.sAppId) {
            case 1:
                data[2] = 1;
                data[3] = 1;
                break;
            case 7:
                // Customer id 21 always gets 6/18, whatever the status bits. Other customers
                // follow the same status-bit rule as app id 13.
                if (DataCustomer.sCustomerId == 21) {
                    data[2] = 6;
                    data[3] = 18;
                } else {
                    if ((this.statusByte & 0x30) == 16) {
                        data[2] = 6;
                        data[3] = 18;
                    } else {
                        data[2] = 8;
                        data[3] = 19;
                    }
                }
                break;
            case 13:
                if ((this.statusByte & 0x30) == 16) {
                    data[2] = 6;
                    data[3] = 18;
                } else {
                    data[2] = 8;
                    data[3] = 19;
                }
                break;
            case 8:
                data[2] = 8;
                data[3] = 17;
                break;
            case 10:
                data[2] = 8;
                data[3] = 17;
                break;
            case 4:
                id = DataDvd.sDeviceType;
                // A device type other than 1, 2 or 3 leaves both bytes at 0.
                if (id == 1) {
                    data[2] = 2;
                    data[3] = 16;
                } else if (id == 2) {
                    data[2] = 8;
                    data[3] = 17;
                } else if (id == 3) {
                    data[2] = 8;
                    data[3] = 17;
                }
                break;
            case 2:
            case 3:
                data[2] = 5;
                data[3] = 64;
                break;
            case 5:
                data[2] = 7;
                data[3] = 48;
                break;
            case 6:
                data[2] = 7;
                data[3] = 48;
                break;
            default:
                data[2] = 12;
                data[3] = 48;
        }
        int[] frame = new int[data.length + 1];
        frame[0] = 227;
        for (int i = 0; i < data.length; i++) {
            frame[(i + 1)] = data[i];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Sends {227, 196, 1, volume}.
     */
    public final void sendConfigInfo() {
        int[] data = new int[3];
        data[0] = 196;
        data[1] = 1;
        data[2] = DataSound.sVolDst;
        // A muted source sends volume 0 whatever DataSound.sVolDst holds.
        if (DataSound.sMuteSrc == 1) {
            data[2] = 0;
        }
        int[] frame = new int[data.length + 1];
        frame[0] = 227;
        for (int i = 0; i < data.length; i++) {
            frame[(i + 1)] = data[i];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Builds a fixed 36-int packet {227, 203, 33, type, ...}. A null text is sent as an empty one,
     * so the packet then carries only zeros after the type.
     */
    public final void sendLongText(byte type, String text) {
        if (text == null) {
            text = "";
        }
        // Room for 15 characters at two bytes each. Bytes 4 to 33 carry the text, and any unused
        // slots, including the last two, stay 0.
        int payloadLen = 30;
        int totalLen = payloadLen + 6;
        int[] data = new int[totalLen];
        data[0] = 227;
        data[1] = 203;
        data[2] = 33;
        data[3] = type;
        int maxChars = 15;
        int charCount;
        if (text.length() > maxChars) {
            charCount = 15;
        } else {
            charCount = text.length();
        }
        // Each character is sent as two bytes, low byte first
        for (int i = 0; i < charCount; ++i) {
            // Example: 'A' (0x41) at i = 0 writes 0x41 to data[4] and 0x00 to data[5].
            int ch = text.codePointAt(i);
            int base = 4 + i * 2;
            data[(base + 1)] = (ch >> 8 & 0xFF);
            data[base] = (ch & 0xFF);
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Sends up to 31 characters, one byte each, after the header {-29, -53, 33, 1}. -29 and -53
     * are 227 and 203 as signed bytes. A null text sends nothing.
     */
    public final void sendShortText(String text) {
        if (text == null) {
            return;
        }
        int charCount;
        if (text.length() > 31) {
            charCount = 31;
        } else {
            charCount = text.length();
        }
        // 36 ints fit the 4-byte header, 31 characters and the trailing 15 byte.
        int[] data = new int[36];
        data[0] = -29;
        data[1] = -53;
        data[2] = 33;
        data[3] = 1;
        int end = charCount + 4;
        for (int i = 4; i < end; i++) {
            // Only the low 8 bits of each char are kept, sign-extended through the byte cast. For
            // example, "123" fills data[4..6] with 49, 50 and 51.
            data[i] = (byte) (text.charAt(i - 4) & 0xFF);
        }
        // A 15 byte follows the last character. For "123" it lands at data[7], and the remaining
        // ints stay 0.
        data[end] = 15;
        ToolkitDev.writeMcu(data);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only update codes 0 to 122 are answered, with the current DataCanbus.DATA value for that
        // code. Any other code is ignored without calling back.
        if ((updateCode >= 0) && (updateCode < 123)) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    /**
     * This module exposes no state objects, so get always returns null.
     */
    @Override
    public ModuleObject get(int stateId, int[] extraArgs, float[] extraFloats, String[] extraStrings) {
        return null;
    }
}
