/*
 * Decodes frames from a car's CAN bus and sends commands and status frames back to the MCU.
 * parseFrame switches on the command byte at offset; the payload starts two bytes later. It turns
 * steering-wheel keys into key presses through BusSender, reports climate, door and radar data
 * through CanbusFactory.sendParam and HandlerMain, and sets the display name and steering angle.
 * cmd turns requests from other modules into two-value MCU writes. onInit queues the clock sync
 * task and sets the settings flags. When CanBusState.lockState is 196, onInit also queues the
 * source-info task and hooks the text task to app and title changes. onRelease removes each of
 * these hooks.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import module.canbus.analysis.Type1Xp1Data;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.bt.DataBt;
import module.radio.DataRadio;
import util.ModuleCallbackList;

public class CanbusMessageHandler3 extends BaseModule {

    // Pairs of {steering wheel key code from the car, key sent to the system}
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{10, 0}, new int[]{22, 12}, new int[]{23, 5}, new int[]{24, 6}, new int[]{25, 1}, new int[]{32, 25}, new int[]{33, 54}, new int[]{34, 38}, new int[]{35, 29}, new int[]{36, 24}};

    /**
     * Raw key code from the most recent type-32 frame; it may be a code that keyMap does not
     * contain.
     */
    public int keyCode = 0;

    /**
     * Index into keyMap of the key still held down; 255 means no press is waiting for a release.
     */
    public int lastKeyIndex = 255;

    @Override
    public void cmd(int type, int[] ints, float[] flts, String[] strs) {
        if (type != 0) {
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type != 4) {
                            if (type == 1005 && ints != null && ints.length > 0) {
                                ToolkitDev.writeMcu(227, -63, 2, 1, ints[0]);
                                return;
                            }
                            return;
                        }
                        if (ints == null || ints.length < 2) {
                            return;
                        }
                        ToolkitDev.writeMcu(227, -61, 2, ints[0], ints[1]);
                        return;
                    }
                    if (ints == null || ints.length < 2) {
                        return;
                    }
                    ToolkitDev.writeMcu(227, -62, 2, ints[0], ints[1]);
                    return;
                }
                if (ints == null || ints.length < 2) {
                    return;
                }
                ToolkitDev.writeMcu(227, -88, 2, ints[0], ints[1]);
                return;
            }
            if (ints == null || ints.length < 2) {
                return;
            }
            ToolkitDev.writeMcu(227, -112, 2, ints[0], ints[1]);
            return;
        }
        if (ints == null || ints.length < 2) {
            return;
        }
        ToolkitDev.writeMcu(227, -63, 2, ints[0], ints[1]);
    }

    @Override
    public ModuleObject get(int type, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override
    public void onInit() {
        // Every registration made here is undone in onRelease, so a new hook added here needs a
        // matching removal there.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CanbusFactory.addToQueue(this.clockSyncTask);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.flagE = 1;
        this.settings.flagF = 1;
        this.settings.flagI = 0;
        this.settings.flagG = 0;
        this.settings.flagB = 0;
        this.settings.flagC = 0;
        this.settings.flagD = 0;
        this.settings.flagO = 0;
        this.settings.flagH = 0;
        this.settings.flagP = 0;
        if (CanBusState.lockState == 196) {
            this.settings.flagI = 1;
            this.settings.flagG = 1;
            CanbusFactory.addToQueue(this.settingsTask);
            EventMain.NE_APP_ID.addNotify(this.displayTextTask, 1);
            EventMain.NE_ID3_TITLE.addNotify(this.displayTextTask, 1);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // This reads a signed byte, so a command byte above 127 becomes negative and matches no
        // case here.
        int cmd = frame[offset];
        if (cmd != 41) {
            if (cmd != 48) {
                if (cmd != 51) {
                    if (cmd != 125) {
                        switch (cmd) {
                            case 32:
                                // The payload is byte 2, the key code, and byte 3, the action: 1
                                // means pressed and 0 means released.
                                int val = frame[offset + 2] & 255;
                                int command = frame[offset + 3] & 255;
                                this.keyCode = val;
                                int i = 0;
                                // This is a linear search of keyMap. If nothing matches, i ends at
                                // keyMap.length, and code further down treats that as "no mapped
                                // key". Example: code 3 stops at i = 2, which maps to key 4.
                                while (true) {
                                    if (i >= this.keyMap.length) {
                                        break;
                                    } else if (this.keyCode != this.keyMap[i][0]) {
                                        i++;
                                    } else {
                                        // A release frame that carries key code 0 matches no
                                        // entry, so it leaves lastKeyIndex alone. The release
                                        // branch can then still find the key that was pressed.
                                        if (this.keyCode != 0) {
                                            this.lastKeyIndex = i;
                                        }
                                        break;
                                    }
                                }
                                int code = this.keyCode;
                                // Code 5 acts only on press (command 1) and sends a full
                                // press-and-release of one key at once. Which key depends on
                                // DataBt.sPhoneState.
                                if (code == 5) {
                                    if (command == 1) {
                                        int local = DataBt.sPhoneState;
                                        if (local == 3 || local == 5) {
                                            BusSender.setKeyState(26, 0);
                                            BusSender.setKeyState(26, 1);
                                            return;
                                        } else {
                                            BusSender.setKeyState(18, 0);
                                            BusSender.setKeyState(18, 1);
                                            return;
                                        }
                                    }
                                    return;
                                } else if (code == 6) {
                                    if (command == 1) {
                                        int local2 = DataBt.sPhoneState;
                                        if (local2 == 3 || local2 == 4 || local2 == 5) {
                                            BusSender.setKeyState(26, 0);
                                            BusSender.setKeyState(26, 1);
                                            return;
                                        } else {
                                            BusSender.setKeyState(12, 0);
                                            BusSender.setKeyState(12, 1);
                                            return;
                                        }
                                    }
                                    return;
                                } else if (code != 34) {
                                    if (command == 1) {
                                        // An unmapped code still returns here, so a press of an
                                        // unknown key sends nothing.
                                        if (i < keyMap.length) {
                                            BusSender.setKeyState(keyMap[i][1], 0);
                                        }
                                        return;
                                    } else if (command != 0) {
                                        return;
                                    } else {
                                        // Key released: release the key that was pressed last
                                        int pi = this.lastKeyIndex;
                                        // 255 is the "nothing held" marker, so a release with no
                                        // earlier press sends nothing.
                                        if (pi < this.keyMap.length && pi != 255) {
                                            BusSender.setKeyState(keyMap[pi][1], 1);
                                        }
                                        // The marker is reset so that a second release frame does
                                        // not send a second key-up.
                                        this.lastKeyIndex = 255;
                                        return;
                                    }
                                } else if (command != 1) {
                                    return;
                                } else {
                                    if (CanBusState.lockState != 197) {
                                        BusSender.setKeyState(38, 0);
                                        BusSender.setKeyState(38, 1);
                                        return;
                                    }
                                    BusSender.setKeyState(13, 0);
                                    BusSender.setKeyState(13, 1);
                                    return;
                                }
                            case 33:
                                // Byte 2 packs the on/off climate flags; bit 4 is not read. Byte 3
                                // has three flags in bits 7 to 5 and a 4-bit value in its low
                                // nibble.
                                CanbusFactory.sendParam(10, (frame[offset + 2] >> 7) & 1);
                                CanbusFactory.sendParam(11, (frame[offset + 2] >> 6) & 1);
                                CanbusFactory.sendParam(12, (frame[offset + 2] >> 5) & 1);
                                CanbusFactory.sendParam(13, (frame[offset + 2] >> 3) & 1);
                                CanbusFactory.sendParam(14, (frame[offset + 2] >> 2) & 1);
                                CanbusFactory.sendParam(15, (frame[offset + 2] >> 1) & 1);
                                CanbusFactory.sendParam(16, (frame[offset + 2] >> 0) & 1);
                                CanbusFactory.sendParam(18, (frame[offset + 3] >> 7) & 1);
                                CanbusFactory.sendParam(19, (frame[offset + 3] >> 6) & 1);
                                CanbusFactory.sendParam(20, (frame[offset + 3] >> 5) & 1);
                                CanbusFactory.sendParam(21, (frame[offset + 3] >> 0) & 15);
                                int b1 = frame[offset + 4] & 255;
                                int b2 = frame[offset + 5] & 255;
                                // When this system property is true, bytes 4 and 5 are swapped
                                // before decoding, so the left and right temperatures trade
                                // places.
                                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                    b1 = frame[offset + 5] & 255;
                                    b2 = frame[offset + 4] & 255;
                                }
                                // Raw 36 and raw 60 become the markers -2 and -3; any other raw
                                // value is passed on unchanged. The right side uses the same rule.
                                if (b1 == 36) {
                                    CanbusFactory.sendParam(27, -2);
                                } else if (b1 == 60) {
                                    CanbusFactory.sendParam(27, -3);
                                } else {
                                    CanbusFactory.sendParam(27, b1);
                                }
                                if (b2 == 36) {
                                    CanbusFactory.sendParam(28, -2);
                                } else if (b2 == 60) {
                                    CanbusFactory.sendParam(28, -3);
                                } else {
                                    CanbusFactory.sendParam(28, b2);
                                }
                                CanbusFactory.sendParam(54, (frame[offset + 6] >> 5) & 1);
                                CanbusFactory.sendParam(58, (frame[offset + 6] >> 2) & 1);
                                // Bytes 7 and 8 each carry two 4-bit values, high nibble first.
                                CanbusFactory.sendParam(29, (frame[offset + 7] >> 4) & 15);
                                CanbusFactory.sendParam(30, frame[offset + 7] & 15);
                                CanbusFactory.sendParam(31, (frame[offset + 8] >> 4) & 15);
                                CanbusFactory.sendParam(32, (frame[offset + 8] >> 0) & 15);
                                int value2 = frame[offset + 9] & 255;
                                // Raw 0 and 255 both give 0. Any other raw value v gives v*5+600,
                                // so 80 gives 1000 and 1 gives 605.
                                if (value2 == 0 || value2 == 255) {
                                    HandlerMain.tempOut(0);
                                    return;
                                } else {
                                    HandlerMain.tempOut((value2 * 5) + 600);
                                    return;
                                }
                            case 34:
                                // Bytes 2 to 5 are the four rear sensors, from left to right, each
                                // converted by CarGetRadarDistance.
                                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(frame[offset + 2] & 255));
                                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(frame[offset + 3] & 255));
                                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(frame[offset + 4] & 255));
                                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(frame[offset + 5] & 255));
                                return;
                            case 35:
                                int val2 = frame[offset + 2] & 255;
                                int command2 = frame[offset + 3] & 255;
                                int aC = frame[offset + 4] & 255;
                                int aD = frame[offset + 5] & 255;
                                // All four front sensors at zero hides the radar display.
                                if (val2 == 0 && command2 == 0 && aC == 0 && aD == 0) {
                                    HandlerMain.radar(0);
                                } else if ((Type1Xp1Data.RadarFl != val2 || Type1Xp1Data.RadarFml != command2 || Type1Xp1Data.RadarFmr != aC || Type1Xp1Data.RadarFr != aD) && DataMain.sHostBackcar == 0) {
                                    HandlerMain.radar(1);
                                    Type1Xp1Data.radarnum = 4;
                                    BusSender.scheduleTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                                }
                                Type1Xp1Data.RadarFl = val2;
                                Type1Xp1Data.RadarFml = command2;
                                Type1Xp1Data.RadarFmr = aC;
                                Type1Xp1Data.RadarFr = aD;
                                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(frame[offset + 2] & 255));
                                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(frame[offset + 3] & 255));
                                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(frame[offset + 4] & 255));
                                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(frame[offset + 5] & 255));
                                return;
                            case 36:
                                // reverseFlag swaps which of bits 7 and 6 feeds parameters 2 and
                                // 1. Bits 5 to 2 are read the same way in both cases.
                                if (CanBusState.reverseFlag == 0) {
                                    CanbusFactory.sendParam(2, (frame[offset + 2] >> 7) & 1);
                                    CanbusFactory.sendParam(1, (frame[offset + 2] >> 6) & 1);
                                } else {
                                    CanbusFactory.sendParam(2, (frame[offset + 2] >> 6) & 1);
                                    CanbusFactory.sendParam(1, (frame[offset + 2] >> 7) & 1);
                                }
                                CanbusFactory.sendParam(4, (frame[offset + 2] >> 5) & 1);
                                CanbusFactory.sendParam(3, (frame[offset + 2] >> 4) & 1);
                                CanbusFactory.sendParam(5, (frame[offset + 2] >> 3) & 1);
                                CanbusFactory.sendParam(0, (frame[offset + 2] >> 2) & 1);
                                return;
                            default:
                                switch (cmd) {
                                    // Commands 64, 65 and 66 forward their payload bytes one by
                                    // one to consecutive parameters: 99 to 111, 112 to 121 and 122
                                    // to 126.
                                    case 64:
                                        CanbusFactory.sendParam(99, frame[offset + 2] & 255);
                                        CanbusFactory.sendParam(100, frame[offset + 3] & 255);
                                        CanbusFactory.sendParam(101, frame[offset + 4] & 255);
                                        CanbusFactory.sendParam(102, frame[offset + 5] & 255);
                                        CanbusFactory.sendParam(103, frame[offset + 6] & 255);
                                        CanbusFactory.sendParam(104, frame[offset + 7] & 255);
                                        CanbusFactory.sendParam(105, frame[offset + 8] & 255);
                                        CanbusFactory.sendParam(106, frame[offset + 9] & 255);
                                        CanbusFactory.sendParam(107, frame[offset + 10] & 255);
                                        CanbusFactory.sendParam(108, frame[offset + 11] & 255);
                                        CanbusFactory.sendParam(109, frame[offset + 12] & 255);
                                        CanbusFactory.sendParam(110, frame[offset + 13] & 255);
                                        CanbusFactory.sendParam(111, frame[offset + 14] & 255);
                                        return;
                                    case 65:
                                        CanbusFactory.sendParam(112, frame[offset + 2] & 255);
                                        CanbusFactory.sendParam(113, frame[offset + 3] & 255);
                                        CanbusFactory.sendParam(114, frame[offset + 4] & 255);
                                        CanbusFactory.sendParam(115, frame[offset + 5] & 255);
                                        CanbusFactory.sendParam(116, frame[offset + 6] & 255);
                                        CanbusFactory.sendParam(117, frame[offset + 7] & 255);
                                        CanbusFactory.sendParam(118, frame[offset + 8] & 255);
                                        CanbusFactory.sendParam(119, frame[offset + 9] & 255);
                                        CanbusFactory.sendParam(120, frame[offset + 10] & 255);
                                        CanbusFactory.sendParam(121, frame[offset + 11] & 255);
                                        return;
                                    case 66:
                                        CanbusFactory.sendParam(122, frame[offset + 2] & 255);
                                        CanbusFactory.sendParam(123, frame[offset + 3] & 255);
                                        CanbusFactory.sendParam(124, frame[offset + 4] & 255);
                                        CanbusFactory.sendParam(125, frame[offset + 5] & 255);
                                        CanbusFactory.sendParam(126, frame[offset + 6] & 255);
                                        return;
                                    default:
                                        return;
                                }
                        }
                    } else if ((frame[offset + 2] & 255) == 1) {
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((frame[offset + 3] >> 3) & 1, (frame[offset + 3] >> 4) & 1, 0);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, frame[offset + 3] & 255}, null, null);
                    }
                } else {
                    CanbusFactory.sendParam(1013, frame[offset + 2] & 255);
                }
            } else {
                // The name is built from every byte after the two header bytes; length counts from
                // offset, so length - 2 is the payload size. It is decoded with the platform's
                // default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
            }
        } else if (CanBusState.lockState != 196) {
            CanbusFactory.sendSteerAngleDelta(frame[offset + 2] & 255, frame[offset + 3] & 255, 7808, false, 5900);
        } else {
            CanbusFactory.sendSteerAngleSigned16(frame[offset + 2] & 255, frame[offset + 3] & 255, true, 7800);
        }
    }

    @Override
    public void onRelease() {
        // The removals run even when onInit skipped the lock-state-196 registrations.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        CanbusFactory.removeFromQueue(this.clockSyncTask);
        BusSender.cancelTask(Type1Xp1Data.CONTROL_CAR_ACCON);
        CanbusFactory.removeFromQueue(this.settingsTask);
        EventMain.NE_APP_ID.removeNotify(this.displayTextTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.displayTextTask);
    }

    /**
     * Static entry point used by the text task; it only forwards to sendUnicodeText on the given
     * handler.
     */
    public static void sendText(CanbusMessageHandler3 handler, byte index, String text) {
        handler.sendUnicodeText(index, text);
    }

    // Sends the text as two bytes per character, low byte first
    public final void sendUnicodeText(byte index, String text) {
        if (text == null) {
            return;
        }
        // The length byte holds at most 255, so at most 127 characters are sent.
        int len = Math.min(text.length(), 127);
        int dataLen = len << 1;
        byte[] unicodeData = new byte[dataLen];
        for (int i = 0; i < len; i++) {
            // codePointAt is indexed by char position, and only the low 16 bits of the result are
            // kept.
            int codePoint = text.codePointAt(i);
            unicodeData[i << 1] = (byte) (codePoint & 255);
            unicodeData[(i << 1) + 1] = (byte) ((codePoint >> 8) & 255);
        }
        // The frame is a header byte, the index, a length byte, a marker byte 17, then the data.
        // -29 is 227 read as a signed byte. The length byte is dataLen + 1 because it also counts
        // the marker byte. Example: "AB" gives {-29, index, 5, 17, 65, 0, 66, 0}.
        int[] frame = new int[(dataLen & 255) + 4];
        frame[0] = -29;
        frame[1] = index;
        frame[2] = (byte) (dataLen + 1);
        frame[3] = 17;
        for (int i2 = 0; i2 < dataLen; i2++) {
            // Each data byte is a signed Java byte, so a value above 127 is stored here as a
            // negative int.
            frame[4 + i2] = unicodeData[i2];
        }
        ToolkitDev.writeMcu(frame);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        if (updateCode >= 0 && updateCode < 127) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    public Runnable displayTextTask = new Runnable() {
        @Override
        public void run() {
            int source = DataMain.sAppId;
            // Only app ids 9, 8 and 3 send the current title. Other sources send a single space,
            // which replaces the previous text instead of leaving it on screen.
            if (source == 9 || source == 8 || source == 3) {
                CanbusMessageHandler3.sendText(CanbusMessageHandler3.this, (byte) 112, DataMain.sId3Title);
            } else {
                CanbusMessageHandler3.sendText(CanbusMessageHandler3.this, (byte) 112, " ");
            }
        }
    };
    public Runnable settingsTask = new Runnable() {
        @Override
        public void run() {
            // The MCU frame is 227 followed by these 10 payload bytes. The first two bytes are
            // fixed, byte 2 holds a source code chosen from DataMain.sAppId, and bytes 3 to 7 are
            // filled only for app id 1.
            int[] payload = new int[10];
            payload[0] = 192;
            payload[1] = 8;
            switch (DataMain.sAppId) {
                case 1: {
                    payload[2] = 1;
                    payload[3] = 1;
                    // Despite its name, this holds the radio channel number.
                    int minute = DataRadio.sChannel;
                    // The five known bands map to codes 1, 2, 3, 17 and 18. Any other band leaves
                    // byte 4 at 0.
                    if (DataRadio.sBand == 65536) {
                        payload[4] = 1;
                    } else if (DataRadio.sBand == 65537) {
                        payload[4] = 2;
                    } else if (DataRadio.sBand == 65538) {
                        payload[4] = 3;
                    } else if (DataRadio.sBand == 0) {
                        payload[4] = 17;
                    } else if (DataRadio.sBand == 1) {
                        payload[4] = 18;
                    }
                    // The frequency is sent as two bytes, low byte first, so bits above 16 are
                    // dropped.
                    payload[5] = DataRadio.sFreq & 255;
                    payload[6] = (DataRadio.sFreq >> 8) & 255;
                    // The channel is folded into the range 1 to 6 as a preset slot: 7 gives 1 and
                    // 12 gives 6, because a remainder of 0 becomes 6. Channel 0 stays 0.
                    int rem = minute % 6;
                    if (rem == 0 && minute != 0) {
                        rem = 6;
                    }
                    payload[7] = rem;
                    break;
                }
                case 2:
                    payload[2] = 5;
                    break;
                case 3:
                    payload[2] = 11;
                    break;
                // App ids 5, 6 and 7, and any id with no case here, all share code 7.
                case 5:
                case 6:
                case 7:
                    payload[2] = 7;
                    break;
                case 8:
                case 10:
                    payload[2] = 8;
                    break;
                default:
                    payload[2] = 7;
                    break;
            }
            int[] frameData = new int[11];
            frameData[0] = 227;
            for (int idx = 0; idx < 10; idx++) {
                frameData[idx + 1] = payload[idx];
            }
            ToolkitDev.writeMcu(frameData);
        }
    };
    public Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            int yr = t.year;
            byte yrs = (byte) (yr - 2000);
            // Time.month counts from 0, so 1 is added to send months as 1 to 12.
            byte ms = (byte) (t.month + 1);
            byte ds = (byte) t.monthDay;
            byte hs = (byte) t.hour;
            byte mm = (byte) t.minute;
            byte sm = (byte) t.second;
            // Outside lock state 196 the frame has six time fields, with the year counted from
            // 2000.
            if (CanBusState.lockState != 196) {
                ToolkitDev.writeMcu(new int[]{227, 166, 6, yrs, ms, ds, hs, mm, sm});
                return;
            }
            // In lock state 196 the year is counted from 2020, and an extra byte is appended: 1
            // for 12-hour format and 0 for 24-hour format.
            byte yLogic = (byte) (yr - 2020);
            int timeFormat = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            ToolkitDev.writeMcu(new int[]{227, 133, 7, yLogic, ms, ds, hs, mm, sm, timeFormat});
        }
    };
}
