/*
 * Turns incoming bus frames into key events and status values, and pushes the head unit's source,
 * media, volume and clock state back out. parseFrame dispatches on the first frame byte. Key
 * frames 0x20 and 0x2A are looked up in btnMapHand and btnMapSteer and sent through BusSender with
 * 0 when the state byte is 1 and with 1 when it is 0. Frame 0x21 is cached in the btn fields that
 * sendSourceInfo and sendDisplayInfo read later. onInit queues the clock and refresh tasks and
 * hooks the notifiers that onRelease unhooks. Every MCU write starts with 0xE3, and the value
 * after the command byte equals the count of values that follow it.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import util.ModuleCallbackList;
import module.main.EventMain;
import module.main.DataMain;
import module.radio.DataRadio;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.dvd.DataDvd;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.customer.DataCustomer;
import module.bt.DataBt;

/**
 * CANbus module that turns bus frames into key events and status values, and sends
 * the current source, media, volume and clock information back to the bus.
 */
public class CanbusSettingsPage extends BaseModule {

    // ---- button state tracking ----
    public int indexOffset = 255;                   // index into btnMapHand of the last pressed key
    public int status = 255;                        // index into btnMapSteer of the last pressed key
    public int mode = 0;                      // last key code received in frame 0x20
    public int indexBar = 0;                  // last key code received in frame 0x2A

    // ---- cached values from frame 0x21 ----
    public int btnW = 0;                      // byte 2 (flags)
    public int btnY = 0;                      // byte 4
    public int btnA = 0;                      // byte 5
    public int btnB = 0;                      // byte 7
    public int btnZ = 0;                      // byte 6
    public int btnD = 0;                      // byte 9
    public int btnC = 0;                      // byte 8
    public int btnE = 0;                      // byte 10
    public int btnF = 0;                      // byte 11
    /**
     * Nonzero while a frame 0x20 key is held. A new key is only accepted when this is 0, so it is
     * cleared on release or by btnRepeatTask.
     */
    public byte slotIndex = 0;                // key repeat counter (0..5)

    // ---- handlers ----

    public Runnable btnRepeatTask = new Runnable() {
        // Each run advances slotIndex. Starting from 1 after a key, the fifth run reaches 6,
        // unschedules this task and clears the counter, so a held key stops blocking new ones.
        @Override public void run() {
            if (++slotIndex > 5) {
                BusSender.removeTask(btnRepeatTask);
                slotIndex = 0;
            }
        }
    };

    /**
     * Run from the queue and on radio frequency changes; resends both the display pair and the
     * source packet.
     */
    public Runnable refreshTask = new Runnable() {
        @Override public void run() { sendSourceInfo(); }
    };

    /**
     * Registered on both the volume and the mute notifiers, so either change resends the level.
     */
    public Runnable syncTask = new Runnable() {
        @Override public void run() { sendAuxFlags(); }
    };

    /**
     * Sends three fixed commands, but only while the host reports reversing (DataMain.sHostBackcar 1). Otherwise it does
     * nothing.
     */
    public Runnable delayed020 = new Runnable() {
        @Override public void run() {
            if (DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(0xE3, 0x90, 2, 34, 0);
                ToolkitDev.writeMcu(0xE3, 0x90, 2, 35, 0);
                ToolkitDev.writeMcu(0xE3, 0x90, 2, 38, 0);
            }
        }
    };

    /**
     * Time.hour is 0 to 23 whatever the flag is; e.g. 3:07 pm on a 12-hour device sends 1, 15, 7.
     */
    public Runnable clockTask = new Runnable() {
        @Override public void run() {
            Time cal = new Time(Time.getCurrentTimezone());
            cal.setToNow();
            boolean is12Hour = !DateFormat.is24HourFormat(App.getInstance());
            ToolkitDev.writeMcu(0xE3, 0xC8, 4, 0,
                    is12Hour ? 1 : 0,
                    cal.hour, cal.minute);
        }
    };

    @Override
    public void onInit() {
        settings.packages = new String[] {"com.valdetra.canbus"};
        settings.type = 1;
        // Same command that cmd function 2 sends.
        ToolkitDev.writeMcu(0xE3, 0xC9, 2, 1, 1);

        // The clock is queued even when the bus is disabled; the source refresh and all notifier
        // hooks are added only when it is enabled.
        CanbusFactory.addToQueueJ(clockTask);

        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(refreshTask);
            EventSound.NE_VOL_SRC.addNotify(syncTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(syncTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
            EventMain.NE_BACKCAR.addNotify(delayed020, 1);
        }
    }

    @Override
    public void cmd(int func, int[] ints, float[] floats, String[] strings) {
        switch (func) {
            case 0:
                // Function 0 forwards ints[0] values 0 to 4 as command 0xC5; any other value sends
                // nothing.
                if (!hasLength(ints, 1)) return;
                switch (ints[0]) {
                    case 0:
                        ToolkitDev.writeMcu(0xE3, 0xC5, 2, 0, 0);
                        break;
                    case 1:
                        ToolkitDev.writeMcu(0xE3, 0xC5, 2, 1, 0);
                        break;
                    case 2:
                        ToolkitDev.writeMcu(0xE3, 0xC5, 2, 2, 0);
                        break;
                    case 3:
                        ToolkitDev.writeMcu(0xE3, 0xC5, 2, 3, 0);
                        break;
                    case 4:
                        ToolkitDev.writeMcu(0xE3, 0xC5, 2, 4, 0);
                        break;
                }
                return;

            case 1:
                if (!hasLength(ints, 1)) return;
                // Clamps into 1..15 in place, which changes the caller's array; e.g. 0 becomes 1
                // and 20 becomes 15.
                if (ints[0] < 1)  ints[0] = 1;
                else if (ints[0] > 15) ints[0] = 15;
                ToolkitDev.writeMcu(0xE3, 0xC9, 2, 2, ints[0]);
                return;

            case 2:
                // Needs no arguments and repeats the command sent by onInit.
                ToolkitDev.writeMcu(0xE3, 0xC9, 2, 1, 1);
        }
    }

    @Override
    public void register(IModuleCallback buf, int slot, int field) {
        // Slots outside 0..107 are ignored rather than used as an index into slotValues.
        if (slot >= 0 && slot < 108) {
            ModuleCallbackList.update(buf, slot, CanBusState.slotValues[slot]);
        }
    }

    @Override
    public void parseFrame(byte[] raw, int offset, int len) {
        // The switch is on a signed byte, which is why 0xD2 needs a (byte) cast below. Each case
        // expects the frame to reach the highest position it reads after offset.
        switch (raw[offset]) {
            case 0x20:
                if (CanBusState.isEnabled()) {
                    // Byte 2 is the key code and byte 3 the state: 1 starts a key, 0 ends the
                    // saved one.
                    int raw2 = raw[offset + 2] & 0xFF;
                    int param = raw[offset + 3] & 0xFF;

                    mode = raw2;
                    // Code 0 is never stored in indexOffset. Example: code 3 stops at i = 2 and
                    // sets indexOffset to 2, and state 1 sends event 4 with 0. A later state-0
                    // frame sends event 4 with 1 even if its code is not in the table, because it
                    // uses indexOffset, not i.
                    int i = 0;
                    while (i < btnMapHand.length) {
                        if (mode == btnMapHand[i][0]) {
                            if (mode != 0) indexOffset = i;
                            break;
                        }
                        i++;
                    }

                    if (mode != 10) {
                        if (param == 1) {
                            // The event goes out only when the code is in the table and slotIndex
                            // is 0, so repeated state-1 frames are dropped until release or until
                            // the repeat task clears the counter.
                            if (i < btnMapHand.length && slotIndex == 0) {
                                slotIndex++;
                                BusSender.sendKey(btnMapHand[i][1], 0);
                                BusSender.addTask(btnRepeatTask);
                            }
                        } else if (param == 0) {
                            // 255 means no saved key; indexOffset is set back to 255 even when
                            // nothing was sent.
                            if (indexOffset < btnMapHand.length && indexOffset != 255) {
                                BusSender.sendKey(btnMapHand[indexOffset][1], 1);
                                BusSender.removeTask(btnRepeatTask);
                                slotIndex = 0;
                            }
                            indexOffset = 255;
                        }
                    } else if (param == 1) {
                        // Code 10 bypasses the table. On state 1 it sends a full 0-then-1 pair at
                        // once: event 26 while the phone state is 3, 4 or 5, otherwise event 6.
                        // Its state-0 frame sends nothing.
                        if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4
                                || DataBt.sPhoneState == 5) {
                            BusSender.sendKey(26, 0);
                            BusSender.sendKey(26, 1);
                        } else {
                            BusSender.sendKey(6, 0);
                            BusSender.sendKey(6, 1);
                        }
                    }
                }
                break;

            case 0x21: {
                // Cached whether or not the bus is enabled, because sendSourceInfo and
                // sendDisplayInfo read these later for app ids 7 and 13.
                byte flags = raw[offset + 2];
                byte byte4 = raw[offset + 4];
                byte byte5 = raw[offset + 5];
                byte byte6 = raw[offset + 6];
                byte byte7 = raw[offset + 7];
                byte byte8 = raw[offset + 8];
                byte byte9 = raw[offset + 9];
                byte byte10 = raw[offset + 10];
                byte byte11 = raw[offset + 11];
                btnW = flags & 0xFF;
                btnY = byte4 & 0xFF;
                btnA = byte5 & 0xFF;
                btnB = byte7 & 0xFF;
                btnZ = byte6 & 0xFF;
                btnD = byte9 & 0xFF;
                btnC = byte8 & 0xFF;
                btnE = byte10 & 0xFF;
                btnF = byte11 & 0xFF;
                // The low nibble is the state and bits 4 and 5 are the kind; e.g. flags 0x21 gives
                // state 1 and kind 2.
                int state = flags & 0xF;
                CanbusFactory.sendParam(98, new int[] {state});
                int kind = (flags >> 4) & 3;
                CanbusFactory.sendParam(99, new int[] {kind});
                // For states other than 0 and 2, params 100 to 102 are big-endian byte pairs. The
                // 0xFF00 mask drops sign extension, so bytes 0x80 0x10 give 0x8010 instead of a
                // negative number. Param 103 uses byte 10 only for kind 2.
                if (state != 2 && state != 0) {
                    CanbusFactory.sendParam(100,
                            (((raw[offset + 4] << 8) & 0xFF00) | (raw[offset + 5] & 0xFF)));
                    CanbusFactory.sendParam(101,
                            (((raw[offset + 6] << 8) & 0xFF00) | (raw[offset + 7] & 0xFF)));
                    CanbusFactory.sendParam(102,
                            (((raw[offset + 8] << 8) & 0xFF00) | (raw[offset + 9] & 0xFF)));
                    if (kind == 2) {
                        CanbusFactory.sendParam(103, raw[offset + 10] & 0xFF);
                    } else {
                        CanbusFactory.sendParam(103, 0xFFFFFF);
                    }
                    CanbusFactory.sendParam(104, raw[offset + 11] & 0xFF);
                } else {
                    // States 0 and 2 send 0xFFFFFF for params 100 to 103 and 0 for 104.
                    CanbusFactory.sendParam(100, 0xFFFFFF);
                    CanbusFactory.sendParam(101, 0xFFFFFF);
                    CanbusFactory.sendParam(102, 0xFFFFFF);
                    CanbusFactory.sendParam(103, 0xFFFFFF);
                    CanbusFactory.sendParam(104, 0);
                }
                break;
            }

            case 0x22:
                CanBusState.isEnabled();
                break;

            case 0x23:
                CanBusState.isEnabled();
                break;

            case 0x24: {
                // reverseFlag swaps which of bits 7 and 6 of byte 2 goes to params 1 and 2. Bits
                // 5, 4 and 3, and bit 7 of byte 3, map to params 4, 3, 5 and 0 either way.
                int p = raw[offset + 2] & 0xFF;
                int q = raw[offset + 3] & 0xFF;
                if (CanBusState.reverseFlag != 0) {
                    CanbusFactory.sendParam(1, (p >> 7) & 1);
                    CanbusFactory.sendParam(2, (p >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (p >> 7) & 1);
                    CanbusFactory.sendParam(1, (p >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (p >> 5) & 1);
                CanbusFactory.sendParam(3, (p >> 4) & 1);
                CanbusFactory.sendParam(5, (p >> 3) & 1);
                CanbusFactory.sendParam(0, (q >> 7) & 1);
                break;
            }

            case 0x29:
                CanBusState.isEnabled();
                break;

            case 0x2A: {
                int param   = raw[offset + 2] & 0xFF;
                int newState = raw[offset + 3] & 0xFF;

                indexBar = param;
                // Same lookup as frame 0x20 but on btnMapSteer, with no repeat counter and no
                // enabled check. status keeps the index so the state-0 frame ends the same event;
                // e.g. code 0x33 is index 12, so state 1 sends event 74 with 0 and state 0 sends
                // it with 1.
                int i = 0;
                while (i < btnMapSteer.length) {
                    if (indexBar == btnMapSteer[i][0]) {
                        if (indexBar != 0) status = i;
                        break;
                    }
                    i++;
                }

                if (newState == 1) {
                    if (i < btnMapSteer.length) {
                        BusSender.sendKey(btnMapSteer[i][1], 0);
                    }
                } else if (newState == 0) {
                    if (status < btnMapSteer.length && status != 255) {
                        BusSender.sendKey(btnMapSteer[status][1], 1);
                    }
                    status = 255;
                }
                break;
            }

            case 0x30:
                // Uses the bytes from offset + 2 up to offset + len, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(raw, offset + 2, len - 2));
                break;

            case (byte) 0xD2: {
                byte hi = raw[offset + 2];
                int lo = raw[offset + 3] & 0xFF;
                // Bit 7 of byte 2 goes to param 105 and its low nibble to 106. Param 107 is byte 3
                // times 1.5, truncated; e.g. 101 gives 151 and 255 gives 382.
                CanbusFactory.sendParam(105, (hi >> 7) & 1);
                CanbusFactory.sendParam(106, (hi >> 0) & 0xF);
                CanbusFactory.sendParam(107, (lo * 3) >> 1);
                break;
            }
        }
    }

    @Override
    public ModuleObject get(int func, int[] ints, float[] floats, String[] strings) {
        // Returns null for every query.
        return null;
    }

    @Override
    public void onRelease() {
        // Removes every registration, including those onInit skipped while the bus was disabled.
        CanbusFactory.removeFromQueueJ(clockTask);
        CanbusFactory.removeFromQueueJ(refreshTask);
        EventSound.NE_VOL_SRC.removeNotify(syncTask);
        EventSound.NE_MUTE_SRC.removeNotify(syncTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventMain.NE_BACKCAR.removeNotify(delayed020);
    }

    // ---- private helpers ----

    public final void sendSourceInfo() {
        // The display pair goes out first for every app id, including those that send nothing
        // more.
        sendDisplayInfo();

        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
            case 12:
            case 14:
                // These app ids send only the display pair.
                break;

            case 1: {
                int[] buf = new int[6];
                buf[0] = 0xC2;
                buf[1] = 4;
                // Only the low byte of the channel is used. rem maps it to 1..6, with multiples of
                // 6 becoming 6; e.g. 7 gives 1 and 12 gives 6.
                int type = DataRadio.sChannel & 0xFF;
                // Bands 0 and 1 give 0x10, and 65536 to 65538 give 1, 2 and 0. Any other band
                // leaves buf[2] at the array default of 0.
                switch (DataRadio.sBand) {
                    case 0:
                    case 1:
                        buf[2] = 0x10;
                        break;
                    case 65536:
                        buf[2] = 1;
                        break;
                    case 65537:
                        buf[2] = 2;
                        break;
                    case 65538:
                        buf[2] = 0;
                        break;
                    default:
                        break;
                }
                // The frequency goes out little-endian; e.g. 9850 (0x267A) sends 0x7A, then 0x26.
                int flag = DataRadio.sFreq;
                buf[3] = flag & 0xFF;
                buf[4] = (flag >> 8) & 0xFF;
                int rem = type % 6;
                buf[5] = rem == 0 ? 6 : rem;
                // Prepends the 0xE3 prefix by copying buf one place to the right.
                int[] packet = new int[7];
                packet[0] = 0xE3;
                for (int n = 0; n < 6; n++) {
                    packet[n + 1] = buf[n];
                }
                ToolkitDev.writeMcu(packet);
                break;
            }

            case 4: {
                int[] buf = new int[8];
                buf[0] = 0xC3;
                buf[1] = 6;
                // Device type 1 sends track and total as single bytes followed by two zero bytes.
                // Other types send both as little-endian 16-bit values. Play time is split into
                // minutes and seconds; e.g. 125 gives 2 and 5.
                if (DataDvd.sDeviceType == 1) {
                    buf[2] = DataDvd.sPlayTrack & 0xFF;
                    buf[3] = DataDvd.sTotalTrack & 0xFF;
                    buf[4] = 0;
                    buf[5] = 0;
                    int dur = DataDvd.sPlayTime;
                    buf[6] = dur / 60;
                    buf[7] = dur % 60;
                } else {
                    int vA  = DataDvd.sPlayTrack;
                    buf[2] = vA & 0xFF;
                    buf[3] = (vA >> 8) & 0xFF;
                    int vB  = DataDvd.sTotalTrack;
                    buf[4] = vB & 0xFF;
                    buf[5] = (vB >> 8) & 0xFF;
                    int dur = DataDvd.sPlayTime;
                    buf[6] = dur / 60;
                    buf[7] = dur % 60;
                }
                int[] packet = new int[9];
                packet[0] = 0xE3;
                for (int n = 0; n < 8; n++) {
                    packet[n + 1] = buf[n];
                }
                ToolkitDev.writeMcu(packet);
                break;
            }

            case 7:
            case 13: {
                int[] buf = new int[8];
                buf[0] = 0xC3;
                buf[1] = 6;
                // Reuses the cached frame 0x21 bytes. The layout depends on whether the kind bits
                // of btnW equal 1, the same test sendDisplayInfo uses.
                if ((btnW & 0x30) == 0x10) {
                    buf[2] = btnB;
                    buf[3] = btnZ;
                    buf[4] = btnD;
                    buf[5] = btnC;
                    buf[6] = btnF;
                    buf[7] = 0;
                } else {
                    buf[2] = btnE;
                    buf[3] = btnF;
                    buf[4] = btnB;
                    buf[5] = btnZ;
                    buf[6] = btnY;
                    buf[7] = btnA;
                }
                int[] packet = new int[9];
                packet[0] = 0xE3;
                for (int n = 0; n < 8; n++) {
                    packet[n + 1] = buf[n];
                }
                ToolkitDev.writeMcu(packet);
                break;
            }

            case 8:
            case 10: {
                int[] buf = new int[8];
                buf[0] = 0xC3;
                buf[1] = 6;
                // Track count comes before the current track here, unlike the DVD packet, which
                // puts the current track first.
                int vA  = DataMain.sTrackCnt;
                buf[2] = vA & 0xFF;
                buf[3] = (vA >> 8) & 0xFF;
                int vB  = DataMain.sTrack;
                buf[4] = vB & 0xFF;
                buf[5] = (vB >> 8) & 0xFF;
                int dur = DataMain.sPlayTime;
                buf[6] = dur / 60;
                buf[7] = dur % 60;
                int[] packet = new int[9];
                packet[0] = 0xE3;
                for (int n = 0; n < 8; n++) {
                    packet[n + 1] = buf[n];
                }
                ToolkitDev.writeMcu(packet);
                break;
            }

            default:
                // Unlisted app ids clear both packets with zeros.
                ToolkitDev.writeMcu(0xE3, 0xC2, 4, 0, 0, 0, 0);
                ToolkitDev.writeMcu(0xE3, 0xC3, 6, 0, 0, 0, 0, 0, 0);
                break;
        }
    }

    /**
     * Picks one value pair per app id and sends it as command 0xC0. App 4 depends on the DVD
     * device type: types 2 and 3 share a pair and unknown types send 0, 0. Apps 7 and 13 depend on
     * the cached kind bits of btnW.
     */
    public final void sendDisplayInfo() {
        int val;
        int extra;
        switch (DataMain.sAppId) {
            case 1:
                val   = 1;
                extra = 1;
                break;
            case 10:
                val   = 8;
                extra = 17;
                break;
            case 13:
                if ((btnW & 0x30) == 0x10) {
                    val   = 6;
                    extra = 18;
                } else {
                    val   = 8;
                    extra = 19;
                }
                break;
            case 2:
            case 3:
                val   = 5;
                extra = 64;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    val   = 2;
                    extra = 16;
                } else if (DataDvd.sDeviceType == 2) {
                    val   = 8;
                    extra = 17;
                } else if (DataDvd.sDeviceType == 3) {
                    val   = 8;
                    extra = 17;
                } else {
                    val   = 0;
                    extra = 0;
                }
                break;
            case 5:
            case 6:
                val   = 7;
                extra = 48;
                break;
            case 7:
                // Customer 21 always gets the pair used for kind 1, whatever btnW holds.
                if (DataCustomer.sCustomerId == 21) {
                    val   = 6;
                    extra = 18;
                } else if ((btnW & 0x30) == 0x10) {
                    val   = 6;
                    extra = 18;
                } else {
                    val   = 8;
                    extra = 19;
                }
                break;
            case 8:
                val   = 8;
                extra = 17;
                break;
            default:
                val   = 12;
                extra = 48;
                break;
        }
        ToolkitDev.writeMcu(0xE3, 0xC0, 2, val, extra);
    }

    public final void sendAuxFlags() {
        int level = DataSound.sVolSrc;
        // Mute overrides the volume, so 0 is sent while muted.
        if (DataSound.sMuteSrc == 1) {
            level = 0;
        }
        ToolkitDev.writeMcu(0xE3, 0xC4, 1, level);
    }

    // --- data tables ---

    // [key code in frame 0x20, key event]
    public int[][] btnMapHand = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3},
        {7, 2}, {8, 13}, {9, 18}, {10, 26}, {11, 12}, {12, 18}, {13, 26}
    };

    // [key code in frame 0x2A, key event]
    public int[][] btnMapSteer = {
        {1,   7},  {2,  8},  {3,  4},  {4,  3},   {7,  54}, {8,  13}, {9,  18},
        {10, 26}, {11,  9}, {12,  1}, {0x31, 0}, {0x32, 6},  {0x33, 74}, {0x34, 75},
        {0x35, -1}, {0x36, 53}, {0x37,  18}, {0x38, 40}, {0x39, 41}, {0x3A, 42}, {0x3B, 43},
        {0x3C, 44}, {0x3D, 45}, {0x3E, 29}, {0x3F,  25}, {0x40,  5}, {0x41, 16}, {0x42, 54}
    };
}
