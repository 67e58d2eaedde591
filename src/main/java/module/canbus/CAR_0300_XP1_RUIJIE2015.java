/*
 * Links a car's CAN bus box with the head unit in both directions. parseFrame decodes incoming
 * frames by their first byte into numbered params, key actions, radar and door state. cmd and the
 * small send helpers build outgoing frames through ToolkitDev.writeMcu. onInit reads the mode from
 * the high half of CanBusState.lastSource, adjusts settings and subscribes runnables so host state
 * (ACC, language, app, radio, volume) is pushed to the car; onRelease removes those subscriptions.
 * A second byte stream arrives in onReceive, which reassembles packets in obdBuffer for
 * parseFrame2, while sendObdPacket writes to that channel with a checksum.
 */
package module.canbus;
import app.canbus2.CanbusKeys;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.dvd.DataDvd;
import module.canbus.analysis.TypeTemperture;
import com.valdetra.ipc.ModuleObject;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import com.valdetra.ipc.IModuleCallback;

import android.app.ActivityManager;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.bt.DataBt;
import app.canbus2.CommandPackets;
import app.ObjApp;
import module.canbus.analysis.Type1Xp1Data;
import util.NotifyEvent;
import module.radio.HandlerRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.EventSound;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import dev.ToolkitDev;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import util.log.LogType;

/**
 * Implements IReceiver so the same object takes the raw byte stream in onReceive as well as the
 * framed data in parseFrame; mode, keyState and pressedKeyIndex are shared between the event
 * callbacks and the parsers.
 */
public class CAR_0300_XP1_RUIJIE2015 extends BaseModule implements IReceiver {
    /**
     * Runs on each ACC change and reports two bits of host state on frame (byte)198 = -58, sub
     * 162: ACC on with activeFlag 1 gives 7, ACC on alone gives 6, activeFlag alone gives 1, and
     * neither gives 0.
     */
    class MicsTask implements Runnable {
        @Override
        public void run() {
            if (DataMain.sAccOn == 1) {
                if (activeFlag == 1) {
                    ToolkitDev.writeMcu(227, -58, 2, 162, 7);
                } else {
                    ToolkitDev.writeMcu(227, -58, 2, 162, 6);
                }
            } else if (activeFlag == 1) {
                ToolkitDev.writeMcu(227, -58, 2, 162, 1);
            } else {
                ToolkitDev.writeMcu(227, -58, 2, 162, 0);
            }
        }
    }

    /**
     * Runs when activeChange fires; unlike MicsTask it does not read ACC and sends only the ACC-on
     * values, 7 or 6, so a flag change while ACC is off still reports 6 or 7.
     */
    class FreqTask implements Runnable {
        @Override
        public void run() {
            if (activeFlag == 1) {
                ToolkitDev.writeMcu(227, -58, 2, 162, 7);
            } else {
                ToolkitDev.writeMcu(227, -58, 2, 162, 6);
            }
        }
    }

    /**
     * Fires on a language change and hands the language code to sendModeCommand, which reduces it
     * to one of three sub-commands on frame 39.
     */
    class TitleTask implements Runnable {
        @Override
        public void run() {
            CAR_0300_XP1_RUIJIE2015.sendModeFor(CAR_0300_XP1_RUIJIE2015.this, DataMain.sLanguage);
        }
    }

    /**
     * Pushes the host clock to the car, but only when the time bucket or the hour-format flag
     * differs from what was last sent, so repeated runs within one bucket send nothing.
     */
    class TimeTask implements Runnable {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // The bucket is milliseconds divided by 6000; lastClockMinutes starts at -1, so the
            // first run always sends.
            long minTime = t.toMillis(false) / 6000;
            // Despite its name, format24 is 1 when the system uses 12-hour time and 0 in 24-hour
            // time; everything below uses that meaning.
            int format24 = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // lastHourFormat starts at -1, and a format switch alone, with the same bucket, still
            // forces a resend.
            if (CAR_0300_XP1_RUIJIE2015.getLastClockMinutes(CAR_0300_XP1_RUIJIE2015.this) != minTime || CAR_0300_XP1_RUIJIE2015.getLastHourFormat(CAR_0300_XP1_RUIJIE2015.this) != format24) {
                CAR_0300_XP1_RUIJIE2015.setLastClockMinutes(CAR_0300_XP1_RUIJIE2015.this, minTime);
                CAR_0300_XP1_RUIJIE2015.setLastHourFormat(CAR_0300_XP1_RUIJIE2015.this, format24);
                // Year goes out as an offset from 2000 and month as 1..12 because Time.month is
                // 0-based; each byte cast keeps only the low 8 bits.
                byte year = (byte) (t.year - 2000);
                byte month = (byte) (t.month + 1);
                byte day = (byte) t.monthDay;
                byte hour = (byte) t.hour;
                byte min = (byte) t.minute;
                int ampm = 0;
                // In 12-hour mode hours past 12 are folded down and ampm set; 15:30 gives hour 3,
                // ampm 1 and a flag byte (1<<6)|(1<<7) = 192, which the byte cast turns into -64.
                // Hour 12 is not folded and keeps ampm 0.
                if (format24 != 0 && t.hour > 12) {
                    ampm = 1;
                    t.hour -= 12;
                }
                // Mode 1 takes a six-byte frame with the full date and the 24-hour hour captured
                // before the fold; other modes get a three-byte frame with the folded hour and the
                // flag byte.
                if (CAR_0300_XP1_RUIJIE2015.this.mode == 1) {
                    ToolkitDev.writeMcu(227, -126, 6, year, month, day, hour, min, t.second);
                    return;
                }
                // (byte)200 is -56, so this is frame 200 with three payload bytes; bit 6 of the
                // last byte carries the 12-hour flag and bit 7 the PM flag, both 0 in 24-hour
                // time.
                ToolkitDev.writeMcu(227, -56, 3, t.hour, t.minute, (byte) ((format24 << 6) | (ampm << 7)));
            }
        }
    }

    /**
     * Runs on every app-id change; whenever the foreground app is neither 12 nor 13 it sends frame
     * 198, sub 161, value 130 and resets param 110, the param parseFrame case 121 sets from the
     * sync state.
     */
    class UiTask implements Runnable {
        @Override
        public void run() {
            int ds = DataMain.sAppId;
            if (ds != 12 && ds != 13) {
                CAR_0300_XP1_RUIJIE2015.sendCanFrameOf(CAR_0300_XP1_RUIJIE2015.this, 198, 161, 130);
                CanbusFactory.sendParam(110, 0);
            }
        }
    }

    /**
     * State byte (offset 3) of the last key frame, written by parseFrame case 32 and read by its
     * key branches.
     */
    public int keyState;
    /**
     * Row of codeTable whose non-zero state frame was seen last; 255 means none and can never be a
     * real row because the table has 61 rows.
     */
    public int pressedKeyIndex = 255;
    public int status = -1;
    public String[][] altNames = ((String[][]) Array.newInstance(String.class, new int[]{4, 3}));
    public int keyCode = 0;
    /**
     * Maps a car key code (column 0) to the code passed to CanbusKeys.sendKey (column 1);
     * parseFrame's default key branch searches it linearly and the first matching row wins.
     * Several car codes share one target, e.g. 5, 9, 57 and 82 all map to 18.
     */
    public int[][] codeTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{14, 34}, new int[]{15, 35}, new int[]{16, 3}, new int[]{17, 4}, new int[]{18, 29}, new int[]{19, 13}, new int[]{32, 49}, new int[]{33, 40}, new int[]{34, 41}, new int[]{35, 42}, new int[]{36, 43}, new int[]{37, 44}, new int[]{38, 45}, new int[]{39, 46}, new int[]{40, 47}, new int[]{41, 48}, new int[]{42, 50}, new int[]{43, 51}, new int[]{51, 1}, new int[]{52, 24}, new int[]{53, 22}, new int[]{54, 53}, new int[]{55, 5}, new int[]{56, 38}, new int[]{57, 18}, new int[]{61, 56}, new int[]{63, 25}, new int[]{72, 29}, new int[]{73, 32}, new int[]{74, 33}, new int[]{75, 34}, new int[]{76, 35}, new int[]{82, 18}, new int[]{83, 26}, new int[]{84, 11}, new int[]{86, 78}, new int[]{87, 55}, new int[]{89, 38}, new int[]{90, 12}, new int[]{91, 25}, new int[]{96, 4}, new int[]{97, 3}, new int[]{98, 16}, new int[]{104, 6}, new int[]{105, 1}, new int[]{106, 55}, new int[]{107, 54}, new int[]{111, 54}, new int[]{134, 16}, new int[]{240, 7}, new int[]{241, 8}};
    public String[][] names = ((String[][]) Array.newInstance(String.class, new int[]{5, 3}));
    /**
     * High 16 bits of CanBusState.lastSource, set in onInit; it selects the frame layout in
     * TimeTask and parseFrame and the behaviour of keys 56 and 92 to 95.
     */
    public int mode = 0;
    // No file of the tree holds this; written from its callers.
    private static int activeFlag;
    // No file of the tree holds this; written from its callers.
    private static final NotifyEvent activeChange = new NotifyEvent();
    /**
     * Each runnable is created once so the same instance is given to addNotify in onInit and to
     * removeNotify in onRelease.
     */
    public Runnable runnableFreq = new FreqTask();
    public Runnable runnableHostBasic = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendDisplayState();
        }
    };
    public Runnable runnableMics3 = new MicsTask();
    public Runnable runnableReverse = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendLimitFrame();
        }
    };
    public Runnable runnableTime = new TimeTask();
    public Runnable runnableTitle = new TitleTask();
    /**
     * Last values TimeTask sent; -1 means nothing has been sent yet.
     */
    public long lastClockMinutes = -1L;
    public int lastHourFormat = -1;
    public Runnable runnableUi = new UiTask();
    public int[][] slotMatrix = ((int[][]) Array.newInstance(int.class, new int[]{16, 8}));
    /**
     * Alternating values for the fifth byte of the cmd type 5 packet; codeCurrent picks 34, then
     * 204, on successive calls.
     */
    public int[] toggleBytes = new int[]{34, 204};
    public int codeCurrent = 0;
    /**
     * Reassembly state for onReceive: obdBuffer holds unparsed bytes from index 0 up to
     * obdReceivedCount, parserCursor is the scan position and currentPacketLength is non-zero
     * while a frame waits for more bytes.
     */
    public final byte[] obdBuffer = new byte[1024];
    public int obdReceivedCount = 0;
    public int parserCursor = 0;
    public int currentPacketLength = 0;

    /**
     * Default settings before onInit runs; onInit overwrites the package list and the enabled
     * flags according to mode and screen orientation.
     */
    public CAR_0300_XP1_RUIJIE2015() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabledE = 1;
        this.settings.enabledF = 1;
        this.settings.enabledI = 1;
        this.settings.enabledG = 1;
        this.settings.enabledO = 1;
    }

    @Override
    public void onInit() {
        // The mode is the high half of lastSource; for example 0x3012C (196908) gives 3.
        this.mode = CanBusState.lastSource >> 16 & 0xffff;
        // Volume, mute, radio, audio-owner, ID3 and app-id changes refresh the car display only
        // when CAN bus is enabled; onRelease removes these subscriptions in every case.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(this.runnableReverse, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.runnableReverse, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.runnableHostBasic, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.runnableHostBasic, 1);
            EventMain.NE_AUDIO_OCCUPEID.addNotify(this.runnableHostBasic, 1);
            EventMain.NE_ID3_ARTIST.addNotify(this.runnableHostBasic, 1);
            EventMain.NE_APP_ID.addNotify(this.runnableHostBasic, 1);
        }
        // ACC changes and activeChange always report host state, whatever the enabled flag.
        EventMain.NE_ACC_ON.addNotify(this.runnableMics3, 1);
        activeChange.addNotify(this.runnableFreq, 1);
        if (this.mode == 1 || this.mode == 4 || this.mode == 5) {
            // Orientation 1 is Configuration.ORIENTATION_PORTRAIT: in modes 1, 4 and 5 portrait
            // keeps the package list and landscape clears it.
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                this.settings.packages = new String[]{"com.valdetra.canbus"};
            } else {
                this.settings.packages = null;
            }
            this.settings.enabledE = 1;
            this.settings.enabledF = 1;
            this.settings.enabledI = 0;
            this.settings.enabledG = 1;
        } else {
            // All other modes write four one-byte setup frames to the MCU at start, track app
            // changes through runnableUi, and clear enabledI only in portrait.
            ToolkitDev.writeMcu(227, -119, 1, 5);
            ToolkitDev.writeMcu(227, -118, 1, 5);
            ToolkitDev.writeMcu(227, -112, 1, 137);
            ToolkitDev.writeMcu(227, -112, 1, 138);
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.enabledE = 1;
            this.settings.enabledF = 1;
            this.settings.enabledG = 1;
            EventMain.NE_APP_ID.addNotify(this.runnableUi, 1);
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                this.settings.enabledI = 0;
            } else {
                this.settings.enabledI = 1;
            }
        }
        EventMain.NE_LANGUAGE.addNotify(this.runnableTitle, 1);
        // Only mode 0 queues the clock task; onRelease takes it off the queue in every mode.
        if (this.mode == 0) {
            CanbusFactory.addToQueueJ(this.runnableTime);
        }
    }

    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strs) {
        // Types 0 and 1 send a two-byte frame on id 144 or 198 from ints[0] and ints[1]; those
        // cases read ints without checks, so callers must pass at least two values.
        switch (type) {
            case 0:
                sendCanFrame(144, ints[0], ints[1]);
                return;
            case 1:
                sendCanFrame(198, ints[0], ints[1]);
                return;
            case 2:
                if (ints != null && ints.length > 0) {
                    // ints[0] fills the low bits and slotValues[30] is shifted in above bit 1;
                    // ints[0] = 1 with slot 30 = 2 gives 1 | 8 = 9.
                    int value = ints[0] | (CanBusState.slotValues[30] << 2);
                    Print.screenMsg("value =" + value);
                    sendCanFrame(198, 169, value);
                    return;
                }
                return;
            case 3:
                if (ints != null && ints.length > 0) {
                    // The mirror of case 2: ints[0] goes above bit 1 and slotValues[29] fills the
                    // low two bits; ints[0] = 2 with slot 29 = 1 gives 8 | 1 = 9.
                    sendCanFrame(198, 169, (ints[0] << 2) | CanBusState.slotValues[29]);
                    return;
                }
                return;
            case 4:
                // Needs two values; null or shorter arrays send nothing.
                if (ints != null && ints.length > 1) {
                    sendCanFrame(113, ints[0], ints[1]);
                    return;
                }
                return;
            case 5:
                // The two accepted lastSource values differ only in the high half (2 and 3) and
                // choose 17 or 18 for byte 6; any other source sends nothing but still flips
                // codeCurrent.
                if (CanBusState.lastSource == 131372) {
                    // Each packet goes out three times with the same toggle byte; every call
                    // builds its own array, and sendObdPacket overwrites its trailing 0 with the
                    // checksum. ints[0] is read without a check.
                    sendObdPacket(new byte[]{(byte) 46, (byte) 51, (byte) 5, (byte) ints[0], (byte) this.toggleBytes[this.codeCurrent % 2], (byte) 37, (byte) 17, (byte) -86, (byte) 0});
                    sendObdPacket(new byte[]{(byte) 46, (byte) 51, (byte) 5, (byte) ints[0], (byte) this.toggleBytes[this.codeCurrent % 2], (byte) 37, (byte) 17, (byte) -86, (byte) 0});
                    sendObdPacket(new byte[]{(byte) 46, (byte) 51, (byte) 5, (byte) ints[0], (byte) this.toggleBytes[this.codeCurrent % 2], (byte) 37, (byte) 17, (byte) -86, (byte) 0});
                } else if (CanBusState.lastSource == 196908) {
                    sendObdPacket(new byte[]{(byte) 46, (byte) 51, (byte) 5, (byte) ints[0], (byte) this.toggleBytes[this.codeCurrent % 2], (byte) 37, (byte) 18, (byte) -86, (byte) 0});
                    sendObdPacket(new byte[]{(byte) 46, (byte) 51, (byte) 5, (byte) ints[0], (byte) this.toggleBytes[this.codeCurrent % 2], (byte) 37, (byte) 18, (byte) -86, (byte) 0});
                    sendObdPacket(new byte[]{(byte) 46, (byte) 51, (byte) 5, (byte) ints[0], (byte) this.toggleBytes[this.codeCurrent % 2], (byte) 37, (byte) 18, (byte) -86, (byte) 0});
                }
                // Flipped after the burst so the next call uses the other toggle byte.
                this.codeCurrent = (this.codeCurrent + 1) % 2;
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int dataType, int cmdType) {
        // Only slot ids 0..111 are answered, at once with the current slot value; other ids are
        // ignored.
        if (dataType >= 0 && dataType < 112) {
            ModuleCallbackList.update(callback, dataType, CanBusState.slotValues[dataType]);
        }
    }

    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strs) {
        return null;
    }

    @Override
    public void parseFrame(byte[] can_data, int data_idx, int can_data_count) {
        // can_data[data_idx] is the frame type, payload bytes start at data_idx + 2, and
        // can_data_count counts the frame from its type byte. Each case turns fields into numbered
        // params through CanbusFactory.sendParam or into direct actions; unknown types are
        // ignored.
        switch (can_data[data_idx]) {
            case 22:
                // Little-endian 16-bit value from bytes 2 and 3, divided by 100: bytes 0x10, 0x27
                // give 10000 and send 100, to both params 113 and 1031.
                CanbusFactory.sendParam(113, new int[]{((can_data[data_idx + 2] & 255) + ((can_data[data_idx + 3] << 8) & 65280)) / 100});
                CanbusFactory.sendParam(1031, ((can_data[data_idx + 2] & 255) + ((can_data[data_idx + 3] << 8) & 65280)) / 100);
                return;
            case 48:
            case 64:
                // Text from byte 2 to the end of the frame, decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(can_data, data_idx + 2, can_data_count - 2));
                return;
            case 101:
            case 104:
                // Same little-endian layout as case 22, but sent without the division.
                CanbusFactory.sendParam(114, new int[]{(can_data[data_idx + 2] & 255) + ((can_data[data_idx + 3] << 8) & 65280)});
                CanbusFactory.sendParam(1032, (can_data[data_idx + 2] & 255) + ((can_data[data_idx + 3] << 8) & 65280));
                return;
            case 106:
                CanbusFactory.sendParam(113, new int[]{(can_data[data_idx + 2] & 255) + ((can_data[data_idx + 3] << 8) & 65280)});
                CanbusFactory.sendParam(1031, (can_data[data_idx + 2] & 255) + ((can_data[data_idx + 3] << 8) & 65280));
                return;
            case 40:
                // Only sub-type 1 is handled; byte 3 then goes to param 104.
                if (can_data[data_idx + 2] == 1) {
                    CanbusFactory.sendParam(104, can_data[data_idx + 3] & 255);
                }
                return;
            case 33:
            case 41: {
                byte byte2 = can_data[data_idx + 2];
                byte byte3 = can_data[data_idx + 3];
                byte byte4 = can_data[data_idx + 4];
                byte byte5 = can_data[data_idx + 5];
                byte byte6 = can_data[data_idx + 6];
                byte byte8 = can_data[data_idx + 8];
                byte byte9 = can_data[data_idx + 9];
                // Byte 2 bits 7, 6, 5, 3, 2, 1, 0 become flags 10 to 16; bit 4 is not read.
                CanbusFactory.sendParam(10, (byte2 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(11, (byte2 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(12, (byte2 & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(13, (byte2 & 8) == 0 ? 0 : 1);
                CanbusFactory.sendParam(14, (byte2 & 4) == 0 ? 0 : 1);
                CanbusFactory.sendParam(15, (byte2 & 2) == 0 ? 0 : 1);
                CanbusFactory.sendParam(16, (byte2 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(18, (byte3 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(19, (byte3 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(20, (byte3 & 0x20) == 0 ? 0 : 1);
                // The low nibble of byte 3 is a level clamped to 7, so 0x0F sends 7.
                int fan = byte3 & 15;
                CanbusFactory.sendParam(21, fan > 7 ? 7 : fan);
                if (this.mode == 0) {
                    // With the system property set, the left and right temperature bytes (4 and 8)
                    // swap roles.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        byte4 = can_data[data_idx + 8];
                        byte8 = can_data[data_idx + 4];
                    }
                    int leftTemp = byte4 & 255;
                    // Bit 3 of byte 6 chooses how the left temperature is reported; it is also
                    // sent as param 54.
                    int windup = byte6 >> 3 & 1;
                    if (windup == 1) {
                        // Two raw ranges map onto one scale: 31..59 gives (v - 31) * 5 + 155 and
                        // 120..170 gives (v - 120) * 5 + 600, so 40 sends 200 and 130 sends 650.
                        // Ends 30 and 119 send -2, ends 60 and 171 send -3, and other raw values
                        // send nothing for param 27.
                        if (leftTemp < 30 || leftTemp > 60) {
                            if (leftTemp >= 119 && leftTemp <= 171) {
                                if (leftTemp == 119) {
                                    CanbusFactory.sendParam(27, -2);
                                } else if (leftTemp == 171) {
                                    CanbusFactory.sendParam(27, -3);
                                } else if (leftTemp >= 120 && leftTemp <= 170) {
                                    CanbusFactory.sendParam(27, ((leftTemp - 120) * 5) + 600);
                                }
                            }
                        } else if (leftTemp == 30) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (leftTemp == 60) {
                            CanbusFactory.sendParam(27, -3);
                        } else if (leftTemp >= 31 && leftTemp <= 59) {
                            CanbusFactory.sendParam(27, ((leftTemp - 31) * 5) + 155);
                        }
                        // With the bit set param 25 is fixed at 15; with it clear param 27 is -1
                        // and param 25 carries the raw left byte.
                        CanbusFactory.sendParam(25, 15);
                    } else if (windup == 0) {
                        CanbusFactory.sendParam(27, -1);
                        CanbusFactory.sendParam(25, leftTemp);
                    }
                    CanbusFactory.sendParam(40, byte5 & 15);
                    CanbusFactory.sendParam(44, byte5 >> 4 & 7);
                    CanbusFactory.sendParam(42, byte5 >> 7 & 1);
                    CanbusFactory.sendParam(67, byte6 & 1);
                    CanbusFactory.sendParam(17, byte6 >> 1 & 1);
                    CanbusFactory.sendParam(66, byte6 >> 7 & 1);
                    CanbusFactory.sendParam(53, byte6 >> 2 & 1);
                    CanbusFactory.sendParam(54, windup);
                    CanbusFactory.sendParam(37, byte6 >> 6 & 1);
                    // The right side uses the same mapping into param 28, but it is not gated by
                    // the bit, so it is always mapped.
                    int rightTemp = byte8 & 255;
                    if (rightTemp < 30 || rightTemp > 60) {
                        if (rightTemp >= 119 && rightTemp <= 171) {
                            if (rightTemp == 119) {
                                CanbusFactory.sendParam(28, -2);
                            } else if (rightTemp == 171) {
                                CanbusFactory.sendParam(28, -3);
                            } else if (rightTemp >= 120 && rightTemp <= 170) {
                                CanbusFactory.sendParam(28, ((rightTemp - 120) * 5) + 600);
                            }
                        }
                    } else if (rightTemp == 30) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (rightTemp == 60) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (rightTemp >= 31 && rightTemp <= 59) {
                        CanbusFactory.sendParam(28, ((rightTemp - 31) * 5) + 155);
                    }
                    // Byte 9 holds four two-bit fields, lowest bits first, sent as params 29 to
                    // 32.
                    CanbusFactory.sendParam(29, byte9 & 3);
                    CanbusFactory.sendParam(30, byte9 >> 2 & 3);
                    CanbusFactory.sendParam(31, byte9 >> 4 & 3);
                    CanbusFactory.sendParam(32, byte9 >> 6 & 3);
                } else {
                    // Other modes pass both temperature bytes through raw, swapped by the same
                    // property, and read only bits 2 and 6 of byte 6.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        CanbusFactory.sendParam(27, byte5 & 255);
                        CanbusFactory.sendParam(28, byte4 & 255);
                    } else {
                        CanbusFactory.sendParam(27, byte4 & 255);
                        CanbusFactory.sendParam(28, byte5 & 255);
                    }
                    CanbusFactory.sendParam(53, byte6 >> 2 & 1);
                    CanbusFactory.sendParam(37, byte6 >> 6 & 1);
                }
                // Bytes 6 and 7 also feed the temperature helper, only while CAN bus is enabled.
                if (CanBusState.isEnabled()) {
                    TypeTemperture.temperture2(can_data[data_idx + 6], can_data[data_idx + 7]);
                }
                return;
            }
            case 103:
                // A shorter frame: one flag in byte 2 and the four two-bit fields in byte 3, in
                // the same order as byte 9 of case 33.
                CanbusFactory.sendParam(15, can_data[data_idx + 2] & 1);
                CanbusFactory.sendParam(29, new int[]{can_data[data_idx + 3] & 3});
                CanbusFactory.sendParam(30, (can_data[data_idx + 3] >> 2) & 3);
                CanbusFactory.sendParam(31, (can_data[data_idx + 3] >> 4) & 3);
                CanbusFactory.sendParam(32, (can_data[data_idx + 3] >> 6) & 3);
                return;
            case 120:
                // Raw bytes are passed without masking, so a byte of 0x80 or above reaches the
                // param as a negative int.
                CanbusFactory.sendParam(107, can_data[data_idx + 2]);
                CanbusFactory.sendParam(108, can_data[data_idx + 3]);
                CanbusFactory.sendParam(109, can_data[data_idx + 4]);
                return;
            case 121:
                // Sync frames are dropped unless DataCanbus.sExistSync is set; otherwise the state
                // goes to param 110 and to handleSyncState.
                if (DataCanbus.sExistSync == 0) {
                    return;
                }
                CanbusFactory.sendParam(110, new int[]{can_data[data_idx + 2]});
                handleSyncState(can_data[data_idx + 2]);
                return;
            case 32: {
                // Byte 2 is the car key code and byte 3 its state. One-shot actions fire when the
                // state byte is 0; keys forwarded through CanbusKeys.sendKey send 0 for a non-zero
                // state byte and 1 for a zero one. Every inner branch returns, so this case never
                // runs on into case 34.
                byte state = can_data[data_idx + 3];
                this.keyState = state;
                byte key = can_data[data_idx + 2];
                switch (key) {
                    case 61:
                        JumpPage.timeSetting();
                        return;
                    case 86:
                        // Band change only for a zero state byte while app 1 is in front.
                        if (CanBusState.isEnabled() && this.keyState == 0 && DataMain.sAppId == 1) {
                            DataRadio.sCmd.band(2);
                        }
                        return;
                    case 82:
                        if (CanBusState.isEnabled()) {
                            // In app 12 the key becomes a frame to the car: key 82 sends it for
                            // every state byte, key 83 only for a zero one.
                            if (DataMain.sAppId == 12) {
                                ToolkitDev.writeMcu(227, 198, 2, 161, 9);
                                return;
                            }
                            if (this.keyState != 0) {
                                CanbusKeys.sendKey(3, 0);
                                return;
                            }
                            CanbusKeys.sendKey(3, 1);
                        }
                        return;
                    case 83:
                        if (CanBusState.isEnabled()) {
                            if (DataMain.sAppId == 12) {
                                if (this.keyState == 0) {
                                    ToolkitDev.writeMcu(227, 198, 2, 161, 9);
                                }
                                return;
                            }
                            if (this.keyState != 0) {
                                CanbusKeys.sendKey(4, 0);
                                return;
                            }
                            CanbusKeys.sendKey(4, 1);
                        }
                        return;
                    case 14:
                        // Keys 14 to 17 and 18 act on a zero state byte by foreground app: app 12
                        // sends a command through dispatchCommand, which goes out on frame id 144;
                        // app 1 steps the radio; anything else becomes a navigation key.
                        if (CanBusState.isEnabled() && this.keyState == 0) {
                            int appId = DataMain.sAppId;
                            if (appId == 12) {
                                dispatchCommand(161, 10);
                                return;
                            }
                            if (appId == 1) {
                                DataRadio.sCmd.nextChannel();
                                return;
                            }
                            HandlerMain.mcuKeyUp();
                        }
                        return;
                    case 15:
                        if (CanBusState.isEnabled() && this.keyState == 0) {
                            int appId = DataMain.sAppId;
                            if (appId == 12) {
                                dispatchCommand(161, 11);
                                return;
                            }
                            if (appId == 1) {
                                DataRadio.sCmd.prevChannel();
                                return;
                            }
                            HandlerMain.mcuKeyDown();
                        }
                        return;
                    case 16:
                        if (CanBusState.isEnabled() && this.keyState == 0) {
                            int appId = DataMain.sAppId;
                            if (appId == 12) {
                                dispatchCommand(161, 25);
                                return;
                            }
                            if (appId == 1) {
                                DataRadio.sCmd.freqUp();
                                return;
                            }
                            HandlerMain.mcuKeyLeft();
                        }
                        return;
                    case 17:
                        if (CanBusState.isEnabled() && this.keyState == 0) {
                            int appId = DataMain.sAppId;
                            if (appId == 12) {
                                dispatchCommand(161, 26);
                                return;
                            }
                            if (appId == 1) {
                                DataRadio.sCmd.freqDown();
                                return;
                            }
                            HandlerMain.mcuKeyRight();
                        }
                        return;
                    case 72:
                        // Key 72 forwards system key 29, the same target codeTable lists for 72,
                        // with its state.
                        if (CanBusState.isEnabled()) {
                            if (this.keyState != 0) {
                                CanbusKeys.sendKey(29, 0);
                            } else {
                                CanbusKeys.sendKey(29, 1);
                            }
                        }
                        // key 72 continues with the key 18 handling
                    case 18:
                        if (CanBusState.isEnabled() && this.keyState == 0) {
                            int appId = DataMain.sAppId;
                            if (appId == 12) {
                                dispatchCommand(161, 10);
                                return;
                            }
                            if (appId == 1) {
                                DataRadio.sCmd.scan();
                                return;
                            }
                            HandlerMain.mcuKeyEnter();
                        }
                        return;
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        // Digit keys: codes 32..41 become index 0..9 (35 gives 3), acted on only
                        // for a zero state byte.
                        if (state == 0) {
                            handleKeyPress((key & 255) - 32);
                        }
                        return;
                    case 42: {
                        int appId = DataMain.sAppId;
                        // In app 2 keys 42 and 43 send Bluetooth keys 13 and 14; in apps 12 and 13
                        // they send sub-values 23 and 24 on frame 198.
                        if (appId == 2) {
                            if (state == 0) {
                                DataBt.sCmd.key(13);
                            }
                            return;
                        }
                        if ((appId == 12 || appId == 13) && state == 0) {
                            sendCanFrame(198, 161, 23);
                        }
                        return;
                    }
                    case 43: {
                        int appId = DataMain.sAppId;
                        if (appId == 2) {
                            if (state == 0) {
                                DataBt.sCmd.key(14);
                            }
                            return;
                        }
                        if ((appId == 12 || appId == 13) && state == 0) {
                            sendCanFrame(198, 161, 24);
                        }
                        return;
                    }
                    case 52:
                        if (CanBusState.isEnabled()) {
                            JumpPage.navi();
                        }
                        return;
                    case 53:
                        if (CanBusState.isEnabled()) {
                            JumpPage.audioPlayer();
                        }
                        return;
                    case 54:
                        JumpPage.btPageDialByKey();
                        return;
                    case 55:
                        if (CanBusState.isEnabled()) {
                            triggerAction();
                        }
                        return;
                    case 56:
                        // Modes 1 and 4 open the CAN bus page; every other mode goes to the home
                        // app.
                        if (this.mode != 1 && this.mode != 4) {
                            JumpPage.launchHomeApp();
                            return;
                        }
                        JumpPage.canbus();
                        return;
                    case 57:
                        JumpPage.settings();
                        return;
                    case 73:
                        if (CanBusState.isEnabled()) {
                            int appId = DataMain.sAppId;
                            // Keys 73 to 76 navigate the UI unless app 12 or 13 is in front, where
                            // they write sub-values 25, 26, 10 and 11, the values keys 16, 17, 14
                            // and 15 use, but on frame 198 rather than through dispatchCommand.
                            if (appId != 12 && appId != 13) {
                                HandlerMain.mcuKeyLeft();
                                return;
                            }
                            ToolkitDev.writeMcu(227, 198, 2, 161, 25);
                        }
                        return;
                    case 74:
                        if (CanBusState.isEnabled()) {
                            int appId = DataMain.sAppId;
                            if (appId != 12 && appId != 13) {
                                HandlerMain.mcuKeyRight();
                                return;
                            }
                            ToolkitDev.writeMcu(227, 198, 2, 161, 26);
                        }
                        return;
                    case 75:
                        if (CanBusState.isEnabled()) {
                            int appId = DataMain.sAppId;
                            if (appId != 12 && appId != 13) {
                                HandlerMain.mcuKeyUp();
                                return;
                            }
                            ToolkitDev.writeMcu(227, 198, 2, 161, 10);
                        }
                        return;
                    case 76:
                        if (CanBusState.isEnabled()) {
                            int appId = DataMain.sAppId;
                            if (appId != 12 && appId != 13) {
                                HandlerMain.mcuKeyDown();
                                return;
                            }
                            ToolkitDev.writeMcu(227, 198, 2, 161, 11);
                        }
                        return;
                    case 92:
                        // In mode 5 keys 92 to 95 send a full key click (0 then 1) for system keys
                        // 1, 24, 18 and 16; in other modes, on a zero state byte, they send
                        // sub-values 28 to 31 only while the top app matches the fixed package
                        // name.
                        if (this.mode == 5) {
                            if (state == 0) {
                                CanbusKeys.sendKey(1, 0);
                                CanbusKeys.sendKey(1, 1);
                            }
                            return;
                        }
                        if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendCanFrame(198, 161, 28);
                        }
                        return;
                    case 93:
                        if (this.mode == 5) {
                            if (state == 0) {
                                CanbusKeys.sendKey(24, 0);
                                CanbusKeys.sendKey(24, 1);
                            }
                            return;
                        }
                        if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendCanFrame(198, 161, 29);
                        }
                        return;
                    case 94:
                        if (this.mode == 5) {
                            if (state == 0) {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                            }
                            return;
                        }
                        if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendCanFrame(198, 161, 30);
                        }
                        return;
                    case 95:
                        if (this.mode == 5) {
                            if (state == 0) {
                                CanbusKeys.sendKey(16, 0);
                                CanbusKeys.sendKey(16, 1);
                            }
                            return;
                        }
                        if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendCanFrame(198, 161, 31);
                        }
                        return;
                    default:
                        // Only keys without a case above reach this codeTable lookup.
                        if (CanBusState.isEnabled()) {
                            byte code = can_data[data_idx + 2];
                            byte pressed = can_data[data_idx + 3];
                            this.keyCode = code & 255;
                            // look the car key up in the table of car key -> system key
                            int index = 0;
                            while (index < this.codeTable.length) {
                                if (this.keyCode == this.codeTable[index][0]) {
                                    if (this.keyCode != 0) {
                                        this.pressedKeyIndex = index;
                                    }
                                    break;
                                }
                                index++;
                            }
                            // A non-zero state byte sends the mapped key with 0 and leaves
                            // pressedKeyIndex set; an unknown code, where index ends equal to the
                            // table length, sends nothing.
                            if ((pressed & 255) != 0) {
                                if (index < this.codeTable.length) {
                                    CanbusKeys.sendKey(this.codeTable[index][1], 0);
                                }
                                return;
                            }
                            // A zero state byte sends 1 for the remembered row, not for the
                            // current frame's code, then clears it to 255; code 5 with state 1
                            // sends sendKey(18, 0), and a later state-0 frame sends sendKey(18,
                            // 1).
                            int last = this.pressedKeyIndex;
                            if (last < this.codeTable.length && last != 255) {
                                CanbusKeys.sendKey(this.codeTable[last][1], 1);
                            }
                            this.pressedKeyIndex = 255;
                        }
                        return;
                }
            }
            case 34:
                if (CanBusState.isEnabled()) {
                    // Rear sensors: four bytes, each converted by
                    // Type1Xp1Data.CarGetRadarDistance.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(can_data[data_idx + 2] & 255));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(can_data[data_idx + 3] & 255));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(can_data[data_idx + 4] & 255));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(can_data[data_idx + 5] & 255));
                }
                return;
            case 35:
                if (CanBusState.isEnabled()) {
                    int radar1 = can_data[data_idx + 2] & 255;
                    int radar2 = can_data[data_idx + 3] & 255;
                    int radar3 = can_data[data_idx + 4] & 255;
                    int radar4 = can_data[data_idx + 5] & 255;
                    // All four front readings at 0 hide the radar view.
                    if (radar1 == 0 && radar2 == 0 && radar3 == 0 && radar4 == 0) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != radar1 || CommandPackets.RadarFml != radar2 || CommandPackets.RadarFmr != radar3
                            || CommandPackets.RadarFr != radar4) && DataMain.sHostBackcar == 0) {
                        // Shown only when some front reading changed since the last frame and
                        // DataMain.sHostBackcar is 0; it sets radarnum to 4 and posts the
                        // countdown task, so a steady non-zero reading does not post it again.
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                    // Stored after the comparison so the next frame is compared against these
                    // values.
                    CommandPackets.RadarFl = radar1;
                    CommandPackets.RadarFml = radar2;
                    CommandPackets.RadarFmr = radar3;
                    CommandPackets.RadarFr = radar4;
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(can_data[data_idx + 2] & 255));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(can_data[data_idx + 3] & 255));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(can_data[data_idx + 4] & 255));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(can_data[data_idx + 5] & 255));
                }
                return;
            case 36: {
                byte doors = can_data[data_idx + 2];
                byte byte4 = can_data[data_idx + 4];
                byte byte5 = can_data[data_idx + 5];
                byte byte7 = can_data[data_idx + 7];
                // Bits 7 and 6 of byte 2 swap between params 1 and 2 when
                // DataCanbus.sDriverOnRight is 1.
                if (DataCanbus.sDriverOnRight == 1) {
                    CanbusFactory.sendParam(1, doors >> 7 & 1);
                    CanbusFactory.sendParam(2, doors >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, doors >> 6 & 1);
                    CanbusFactory.sendParam(2, doors >> 7 & 1);
                }
                CanbusFactory.sendParam(4, doors >> 5 & 1);
                CanbusFactory.sendParam(3, doors >> 4 & 1);
                CanbusFactory.sendParam(5, doors >> 3 & 1);
                CanbusFactory.sendParam(0, doors >> 2 & 1);
                CanbusFactory.sendParam(119, byte4 >> 7 & 1);
                CanbusFactory.sendParam(120, byte4 >> 4 & 7);
                CanbusFactory.sendParam(117, byte4 >> 3 & 1);
                CanbusFactory.sendParam(116, byte4 >> 2 & 1);
                CanbusFactory.sendParam(121, byte4 >> 1 & 1);
                CanbusFactory.sendParam(115, byte4 >> 0 & 1);
                CanbusFactory.sendParam(118, byte5 >> 7 & 1);
                // Bit 6 of byte 5 goes straight to widget slot 123 rather than through sendParam.
                ModuleCallbackList.update(CanBusState.widgetSlots, 123, new int[]{byte5 >> 6 & 1});
                CanbusFactory.sendParam(124, byte7 >> 0 & 1);
                CanbusFactory.sendParam(122, byte7 >> 1 & 1);
                return;
            }
            case 80: {
                int[] values = new int[6];
                // Six payload bytes, copied as signed values, go to widget slot 105.
                for (int k = 0; k < 6; k++) {
                    values[k] = can_data[data_idx + 2 + k];
                }
                ModuleCallbackList.update(CanBusState.widgetSlots, 105, values);
                return;
            }
            case 81:
                // Slot 99 gets bytes 2, 4 and 5, while the text callback below gets bytes 2, 3 and
                // 4.
                ModuleCallbackList.update(CanBusState.widgetSlots, 99, new int[]{can_data[data_idx + 2] & 255, can_data[data_idx + 4] & 255, can_data[data_idx + 5] & 255});
                try {
                    StringBuilder sb = new StringBuilder();
                    // the rest of the frame is big-endian UTF-16 text
                    for (int pos = data_idx + 6; pos < (data_idx + can_data_count) - 1; pos += 2) {
                        // The bound stops one byte short of the frame end so pos + 1 stays inside
                        // the frame; a frame of count 10 yields two characters from bytes 6..9,
                        // and an odd trailing byte is dropped.
                        sb.append((char) ((can_data[pos + 1] & 255) | (can_data[pos] << 8)));
                    }
                    CanbusFactory.sendIntArrayString(100, new int[]{can_data[data_idx + 2] & 255, can_data[data_idx + 3] & 255, can_data[data_idx + 4] & 255}, sb.toString());
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            case 82:
                // Seconds from hours, minutes and seconds in bytes 2..4: 1, 2, 3 gives (1 * 60 +
                // 2) * 60 + 3 = 3723. Only the hour byte is masked.
                CanbusFactory.sendParam(101, ((((can_data[data_idx + 2] & 255) * 60) + can_data[data_idx + 3]) * 60) + can_data[data_idx + 4]);
                return;
            case 83:
                // Minutes and seconds in bytes 3 and 4: 2 and 5 give 125; byte 2 is not read.
                CanbusFactory.sendParam(106, (can_data[data_idx + 3] * 60) + can_data[data_idx + 4]);
                return;
            default:
                return;
        }
    }

    public String getTopActivityName() {
        // Class name of the top activity of the first task from getRunningTasks, or null if the
        // list is empty or reading it throws; handleSyncState compares it to a fixed name, and a
        // null never equals that name.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = ObjApp.getActivityManager().getRunningTasks(2);
        if (runningTaskInfos == null || runningTaskInfos.size() <= 0) {
            return null;
        }
        try {
            return runningTaskInfos.get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onRelease() {
        // Removes every subscription onInit can make, including those made only when CAN bus is
        // enabled or only in some modes, and takes the clock task off the queue.
        EventMain.NE_APP_ID.removeNotify(this.runnableUi);
        EventMain.NE_LANGUAGE.removeNotify(this.runnableTitle);
        EventMain.NE_ACC_ON.removeNotify(this.runnableMics3);
        activeChange.removeNotify(this.runnableFreq);
        CanbusFactory.removeFromQueueJ(this.runnableTime);
        EventSound.NE_VOL_SRC.removeNotify(this.runnableReverse);
        EventSound.NE_MUTE_SRC.removeNotify(this.runnableReverse);
        EventRadio.NE_RADIO_BAND.removeNotify(this.runnableHostBasic);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.runnableHostBasic);
        EventMain.NE_AUDIO_OCCUPEID.removeNotify(this.runnableHostBasic);
        EventMain.NE_ID3_ARTIST.removeNotify(this.runnableHostBasic);
        EventMain.NE_APP_ID.removeNotify(this.runnableHostBasic);
    }

    public void handleKeyPress(int index) {
        // Acts on digit index 0..9 by foreground app: app 1 selects a radio preset for 1..6 only;
        // app 2 sends Bluetooth key index + 2; app 4 selects track index - 1 for any index above
        // 0; apps 8 and 9 pass app and index to HandlerMain.update; apps 12 and 13 send sub-value
        // 13 + index on frame 198, so index 3 sends 16.
        int appId = DataMain.sAppId;
        switch (appId) {
            case 1:
                if (index > 0 && index < 7) {
                    HandlerRadio.selectChannel(index);
                    return;
                }
                return;
            case 2:
                switch (index) {
                    case 0:
                        DataBt.sCmd.key(2);
                        return;
                    case 1:
                        DataBt.sCmd.key(3);
                        return;
                    case 2:
                        DataBt.sCmd.key(4);
                        return;
                    case 3:
                        DataBt.sCmd.key(5);
                        return;
                    case 4:
                        DataBt.sCmd.key(6);
                        return;
                    case 5:
                        DataBt.sCmd.key(7);
                        return;
                    case 6:
                        DataBt.sCmd.key(8);
                        return;
                    case 7:
                        DataBt.sCmd.key(9);
                        return;
                    case 8:
                        DataBt.sCmd.key(10);
                        return;
                    case 9:
                        DataBt.sCmd.key(11);
                        return;
                    default:
                        return;
                }
            case 4:
                if (index > 0) {
                    DataDvd.sCmd.track(index - 1);
                    return;
                }
                return;
            case 8:
            case 9:
                HandlerMain.update(37, appId, 8, index);
                return;
            case 12:
            case 13:
                switch (index) {
                    case 0:
                        sendCanFrame(198, 161, 13);
                        return;
                    case 1:
                        sendCanFrame(198, 161, 14);
                        return;
                    case 2:
                        sendCanFrame(198, 161, 15);
                        return;
                    case 3:
                        sendCanFrame(198, 161, 16);
                        return;
                    case 4:
                        sendCanFrame(198, 161, 17);
                        return;
                    case 5:
                        sendCanFrame(198, 161, 18);
                        return;
                    case 6:
                        sendCanFrame(198, 161, 19);
                        return;
                    case 7:
                        sendCanFrame(198, 161, 20);
                        return;
                    case 8:
                        sendCanFrame(198, 161, 21);
                        return;
                    case 9:
                        sendCanFrame(198, 161, 22);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public final void dispatchCommand(int cmd, int id) {
        // Routes through cmd type 0, so it always writes frame id 144 with cmd and id as the two
        // data bytes; dispatchCommand(161, 10) sends 144/161/10.
        cmd(0, new int[]{cmd, id}, null, null);
    }

    public final void sendCanFrame(int sid, int op, int data) {
        // Writes frame sid with two data bytes; the byte casts send 198 as -58, the value the task
        // classes pass to writeMcu directly.
        ToolkitDev.writeMcu(227, (byte) sid, 2, (byte) op, (byte) data);
    }

    public final void sendModeCommand(int mode) {
        // Reduces a language code to one of three sub-commands on frame 39: 1 and 2 give 27, 6
        // gives 4, and every other value gives 2; the data byte is always 0.
        switch (mode) {
            case 1:
            case 2:
                ToolkitDev.writeMcu(227, 39, 2, 27, 0);
                return;
            case 6:
                ToolkitDev.writeMcu(227, 39, 2, 4, 0);
                return;
            default:
                ToolkitDev.writeMcu(227, 39, 2, 2, 0);
                return;
        }
    }

    public final void handleSyncState(byte state) {
        // Sync states 1, 3 and 4 make app 12 current, open the sync page unless the named activity
        // is already on top, then send 121/131 through dispatchCommand; other states do nothing.
        switch (state) {
            case (byte) 1:
            case (byte) 3:
            case (byte) 4:
                if (DataMain.sAppId != 12) {
                    DataMain.sCmd.appId(12);
                }
                if (!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(getTopActivityName())) {
                    JumpPage.activityByIntentName("com.valdetra.canbus.sync");
                }
                dispatchCommand(121, 131);
                return;
            default:
                return;
        }
    }

    // No file of the tree holds this; written from its callers.
    private static void triggerAction() {
    }

    public static void sendObdPacket(byte[] bs) {
        // Arrays of two bytes or fewer are ignored; the array passed in is modified in place.
        if (bs != null && bs.length > 2) {
            // last byte carries the inverted sum of every byte after the first
            byte sum = (byte) 0;
            // The loop includes the last byte, so callers leave it 0 to keep it out of the sum;
            // the byte cast wraps the sum, so {46, 1, 2, 0} sums to 3 and the last byte becomes ~3
            // = -4 (0xFC).
            for (int i = 1; i <= bs.length - 1; i++) {
                sum = (byte) (bs[i] + sum);
            }
            bs[bs.length - 1] = (byte) (sum ^ -1);
            // Written directly to the CAN channel and logged as hex once the checksum is in place.
            ToolkitDev.writeCanbusDirect(bs);
            ObjApp.getMsgView().log(LogType.CANBUS, "WR OBD---->: " + Print.hex(bs, 0, bs.length));
        }
    }

    public static void sendModeFor(CAR_0300_XP1_RUIJIE2015 handler, int mode) {
        // Static bridges that the inner task classes use to reach instance members; the setters
        // return the value they store.
        handler.sendModeCommand(mode);
    }

    public static long getLastClockMinutes(CAR_0300_XP1_RUIJIE2015 handler) {
        return handler.lastClockMinutes;
    }

    public static long setLastClockMinutes(CAR_0300_XP1_RUIJIE2015 handler, long tMs) {
        handler.lastClockMinutes = tMs;
        return tMs;
    }

    public static int getLastHourFormat(CAR_0300_XP1_RUIJIE2015 handler) {
        return handler.lastHourFormat;
    }

    public static int setLastHourFormat(CAR_0300_XP1_RUIJIE2015 handler, int nh) {
        handler.lastHourFormat = nh;
        return nh;
    }

    public static void sendCanFrameOf(CAR_0300_XP1_RUIJIE2015 handler, int sid, int frame_type, int data) {
        handler.sendCanFrame(sid, frame_type, data);
    }

    public final void parseFrame2(byte[] bs, int index, int count) {
        ObjApp.getMsgView().log(LogType.CANBUS, "revObd ---> " + Print.hex(bs, index, bs.length));
        // bs[index] is the packet type and data starts at index + 2. The bound checks compare
        // against the whole array, which for calls from onReceive is the 1024-byte buffer.
        switch (bs[index]) {
            case (byte) 85:
                if (index + 8 > bs.length) {
                    return;
                }
                // Type 0x55: bytes 2 and 3 go raw to params 27 and 28, and the low nibble of byte
                // 4 goes to param 21.
                CanbusFactory.sendParam(27, new int[]{bs[index + 2] & 255});
                CanbusFactory.sendParam(28, new int[]{bs[index + 3] & 255});
                CanbusFactory.sendParam(21, new int[]{(bs[index + 4] >> 0) & 15});
                int ff15 = (bs[index + 4] >> 4) & 15;
                int param18 = 0;
                int param20 = 0;
                int param19 = 0;
                // The high nibble of byte 4 is split into three flags for params 18, 19 and 20; 5
                // sets 18 and 19 and clears 20, while 0 and 8..15 clear all three.
                switch (ff15) {
                    case 1:
                        param19 = 1;
                        break;
                    case 2:
                        param20 = 1;
                        param19 = 1;
                        break;
                    case 3:
                        param20 = 1;
                        break;
                    case 4:
                        param18 = 1;
                        param20 = 1;
                        break;
                    case 5:
                        param18 = 1;
                        param19 = 1;
                        break;
                    case 6:
                        param18 = 1;
                        break;
                    case 7:
                        param18 = 1;
                        param20 = 1;
                        param19 = 1;
                        break;
                }
                CanbusFactory.sendParam(18, param18);
                CanbusFactory.sendParam(20, param20);
                CanbusFactory.sendParam(19, param19);
                // Byte 5 holds four two-bit fields; bits 2-3 go to param 31 and bits 4-5 to param
                // 30, the reverse of the order parseFrame uses.
                CanbusFactory.sendParam(29, new int[]{(bs[index + 5] >> 0) & 3});
                CanbusFactory.sendParam(31, (bs[index + 5] >> 2) & 3);
                CanbusFactory.sendParam(30, (bs[index + 5] >> 4) & 3);
                CanbusFactory.sendParam(32, (bs[index + 5] >> 6) & 3);
                CanbusFactory.sendParam(13, new int[]{(bs[index + 6] >> 0) & 1});
                CanbusFactory.sendParam(11, (bs[index + 6] >> 1) & 1);
                CanbusFactory.sendParam(14, (bs[index + 6] >> 2) & 1);
                CanbusFactory.sendParam(53, (bs[index + 6] >> 4) & 1);
                CanbusFactory.sendParam(15, (bs[index + 6] >> 7) & 1);
                CanbusFactory.sendParam(16, (bs[index + 6] >> 6) & 1);
                CanbusFactory.sendParam(12, new int[]{(bs[index + 7] >> 0) & 3});
                // Bytes 2..7 are also sent raw and signed as params 126..131.
                CanbusFactory.sendParam(126, bs[index + 2]);
                CanbusFactory.sendParam(127, bs[index + 3]);
                CanbusFactory.sendParam(128, bs[index + 4]);
                CanbusFactory.sendParam(129, bs[index + 5]);
                CanbusFactory.sendParam(130, bs[index + 6]);
                CanbusFactory.sendParam(131, bs[index + 7]);
                return;
            case (byte) 97:
                // Type 0x61: text of count - 2 bytes for HandlerCanbus.canbusVer; count is the
                // length byte plus 2, so a length byte of 3 reads three characters.
                if (count < 2 || index + count > bs.length) {
                    return;
                }
                HandlerCanbus.canbusVer(new String(bs, index + 2, count - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onReceive(byte[] bs) {
        // Input longer than the buffer is split into 1024-byte slices and each is fed through this
        // method in order, so 2500 bytes become slices of 1024, 1024 and 452.
        if (bs != null && bs.length > this.obdBuffer.length) {
            for (int off = 0; off < bs.length; off += this.obdBuffer.length) {
                onReceive(Arrays.copyOfRange(bs, off, Math.min(bs.length, off + this.obdBuffer.length)));
            }
            return;
        }
        if (bs != null) {
            // Bytes are appended after whatever earlier calls left unparsed; the three counters
            // carry over between calls.
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(bs, 0, bs.length));
        }
        if (bs != null && bs.length > 0) {
            // reassembly buffer would overflow: drop what was buffered so far
            if (this.obdReceivedCount + bs.length > 1024) {
                this.obdReceivedCount = 0;
                this.parserCursor = 0;
                this.currentPacketLength = 0;
            }
            System.arraycopy(bs, 0, this.obdBuffer, this.obdReceivedCount, bs.length);
            this.obdReceivedCount += bs.length;
            // A frame left incomplete by the previous call waits while its recorded length is at
            // least the buffered count; after that it is parsed from index 0, where the compaction
            // at the end of the previous call moved it.
            if (this.currentPacketLength != 0) {
                if (this.currentPacketLength >= this.obdReceivedCount) {
                    return;
                }
                int head = this.obdBuffer[0];
                for (int i = 2; i < this.currentPacketLength; i++) {
                    int cell = this.obdBuffer[i];
                }
                parseFrame2(this.obdBuffer, 0, (this.obdBuffer[1] & 255) + 2);
                // The scan then resumes just past the recorded length.
                this.parserCursor = this.currentPacketLength + 1;
                this.currentPacketLength = 0;
            }
            // Scanning stops two bytes before the end so that a candidate frame has both its type
            // and its length byte.
            int terminal = this.obdReceivedCount - 2;
            int cursor;
            while (true) {
                cursor = this.parserCursor;
                if (cursor >= terminal) {
                    break;
                }
                // frames start with 0x55 (status) or 0x61 (version text)
                if (this.obdBuffer[cursor] == (byte) 85 || this.obdBuffer[cursor] == (byte) 97) {
                    if (this.currentPacketLength > 512) {
                        this.currentPacketLength = 0;
                    } else {
                        // The second byte is the payload length, and parseFrame2 receives that
                        // length plus 2 as count.
                        int length = this.obdBuffer[cursor + 1] & 255;
                        this.currentPacketLength = length;
                        // When the length byte is not below the total buffered count the frame
                        // waits: length - cursor is recorded and the scan stops at cursor, so the
                        // compaction below moves the frame to index 0.
                        if (length >= this.obdReceivedCount) {
                            this.currentPacketLength = length - cursor;
                            break;
                        }
                        int first = this.obdBuffer[cursor + 1];
                        for (int j = cursor + 2; j < this.currentPacketLength; j++) {
                            int cell = this.obdBuffer[j];
                        }
                        parseFrame2(this.obdBuffer, this.parserCursor, (this.obdBuffer[this.parserCursor + 1] & 255) + 2);
                        // After a parse the cursor jumps to the larger of the length byte and the
                        // frame start, and the increment below steps past it. For 55 06 plus six
                        // data bytes (count 8) the parse is at 0, the cursor goes to 6 then 7, and
                        // the loop stops since 7 >= 6.
                        this.parserCursor = Math.max(this.currentPacketLength, cursor);
                        this.currentPacketLength = 0;
                    }
                }
                this.parserCursor++;
            }
            // Bytes before the stop position are dropped and the rest moved to the front, so any
            // pending frame starts at index 0 on the next call; stopping at 7 with 8 buffered
            // keeps one byte.
            if (cursor != 0) {
                this.obdReceivedCount -= cursor;
                if (this.obdReceivedCount != 0) {
                    System.arraycopy(this.obdBuffer, cursor, this.obdBuffer, 0, this.obdReceivedCount);
                }
                this.parserCursor = 0;
            }
        }
    }
}
