/*
 * Builds a 15-character status line that is sent to the MCU, and decodes two incoming CAN frame
 * types into parameters, key states and radar distances. sendMuteText and the Runnable clearTask
 * share countdown. A volume or mute change shows its text and sets countdown to 4, and clearTask
 * counts it down and restores the source text from sendClockText when it reaches 0. onInit hooks
 * the two Runnables to queue J, the EqChannels timers and the radio frequency and band events, and
 * onRelease removes the same five registrations. parseFrame handles frame id 114 (keys, steering,
 * radar) and frame id 115 (climate state).
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import app.sound.EqState;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import module.canbus.DataCanbus;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.dvd.DataDvd;
import module.tv.DataTv;

public class ClimateModule12 extends BaseModule {
    /**
     * Number of clearTask runs left before the source text replaces the volume text. sendMuteText
     * sets it to 4, and clearTask never takes it below 0.
     */
    public int countdown = 0;
    /**
     * Last key code read from byte 4 of frame 114; it is 255 until the first such frame arrives.
     */
    public int CanKey = 255;
    /**
     * Row of KeyCanKeyTable whose key is currently held, or 255 when none is. It is kept across
     * frames so that a later code 0 knows which key to release.
     */
    public int selectedIndex = 255;
    /**
     * Each row maps a frame key code (column 0) to the key id passed to CanbusKeys.setKeyState
     * (column 1). The lookup scans column 0 from the top.
     */
    public int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 12},
            {5, 18},
            {6, 26},
            {8, 27},
            {9, 28},
            {10, 2},
            {13, 32},
            {14, 33},
            {15, 29}
    };
    /**
     * Runs from queue J and on radio frequency or band changes. While countdown is above 0, a run
     * only lowers it; the run that brings it to 0, and every run after that, resends the source
     * text. Example: after sendMuteText sets 4, runs one to three leave 3, 2 and 1, and the fourth
     * run reaches 0 and calls sendClockText.
     */
    public Runnable clearTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (ClimateModule12.this.countdown > 0) {
                ClimateModule12 climateModule = ClimateModule12.this;
                climateModule.countdown--;
            }
            if (ClimateModule12.this.countdown == 0) {
                ClimateModule12.sendClockText();
            }
        }
    };
    /**
     * Fired by both EqChannels timers. It redraws the volume or mute text, which also restarts
     * countdown at 4.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ClimateModule12.this.sendMuteText();
        }
    };

    // Builds the status text for the current source (frequency, track and time, or temperature) and sends it
    public static void sendClockText() {
        // Positions 0 and 1 are a fixed header and position 2 is the status code. Positions 3 to
        // 14 hold ASCII text, with digits written as value + 48, and any position a branch does
        // not write stays a space (32).
        int[] buf = new int[15];
        for (int i = 0; i < 15; i++) {
            buf[i] = 32;
        }
        buf[0] = 13;
        buf[1] = 210;
        buf[2] = getStatusCode();
        // Only app ids 1, 4, 6, 8 and 9 add text; any other id sends just the header and status
        // code followed by spaces.
        switch (DataMain.sAppId) {
            case 1:
                int flags = DataRadio.sBand;
                // Band values other than 65536, 65537 and 65538 take this branch: five digits with
                // the first two blanked when zero, then a three-letter unit. Example: sFreq 531
                // gives two spaces, then 5, 3 and 1.
                if (flags - 65536 != 0 && 1 != flags - 65536 && 2 != flags - 65536) {
                    int value2 = DataRadio.sFreq;
                    buf[3] = value2 / 10000 == 0 ? 32 : (value2 / 10000) + 48;
                    buf[4] = (value2 % 10000) / 1000 == 0 ? 32 : ((value2 % 10000) / 1000) + 48;
                    buf[5] = ((value2 % 1000) / 100) + 48;
                    buf[6] = ((value2 % 100) / 10) + 48;
                    buf[7] = (value2 % 10) + 48;
                    buf[8] = 75;
                    buf[9] = 104;
                    buf[10] = 122;
                } else {
                    // Band values 65536 to 65538 show the frequency with a point before the last
                    // two digits. Example: sFreq 10170 gives 1, 0, 1, '.', 7, 0 in positions 3 to
                    // 8, followed by a three-letter unit.
                    int value = DataRadio.sFreq;
                    if (value / 10000 == 0) {
                        buf[3] = 32;
                    } else {
                        buf[3] = (value / 10000) + 48;
                    }
                    buf[4] = ((value % 10000) / 1000) + 48;
                    buf[5] = ((value % 1000) / 100) + 48;
                    buf[6] = 46;
                    buf[7] = ((value % 100) / 10) + 48;
                    buf[8] = (value % 10) + 48;
                    buf[9] = 77;
                    buf[10] = 104;
                    buf[11] = 122;
                }
                break;
            case 4:
                // Track text is written only while playing: a letter, the track mod 10000 as four
                // digits, then minutes mod 60 and seconds as two digits each. Example: track 12 at
                // 3725 s gives 0012, 02 and 05, so whole hours are dropped.
                if (DataDvd.sPlayState != 0) {
                    buf[3] = 84;
                    int track = DataDvd.sPlayTrack % 10000;
                    buf[4] = (track / 1000) + 48;
                    int tens = (track % 100) / 10;
                    int hundreds = (track % 1000) / 100;
                    buf[5] = hundreds + 48;
                    buf[6] = tens + 48;
                    buf[7] = (track % 10) + 48;
                    int totalSeconds = DataDvd.sPlayTime;
                    int minutes = (totalSeconds / 60) % 60;
                    buf[8] = 32;
                    buf[9] = (minutes / 10) + 48;
                    buf[10] = (minutes % 10) + 48;
                    buf[11] = 32;
                    int seconds = totalSeconds % 60;
                    buf[12] = (seconds / 10) + 48;
                    buf[13] = (seconds % 10) + 48;
                }
                break;
            case 6:
                // Only TV type 1 shows text: the channel, a dash at position 5, then sFreq / 100
                // as up to five digits with a point before the last two. Example: sFreq 5525000
                // gives 5, 5, 2, '.', 5, 0 in positions 6 to 11.
                if (DataTv.sTvType == 1) {
                    int value3 = DataTv.sChannel;
                    // The tens digit is written only for channels of 10 or more, so single-digit
                    // channels keep a leading space.
                    if (value3 / 10 > 0) {
                        buf[3] = (value3 / 10) + 48;
                    }
                    buf[4] = (value3 % 10) + 48;
                    buf[5] = 45;
                    int value4 = DataTv.sFreq / 100;
                    if (value4 / 10000 > 0) {
                        buf[6] = (value4 / 10000) + 48;
                    }
                    buf[7] = ((value4 % 10000) / 1000) + 48;
                    buf[8] = ((value4 % 1000) / 100) + 48;
                    buf[9] = 46;
                    buf[10] = ((value4 % 100) / 10) + 48;
                    buf[11] = ((value4 % 10) / 1) + 48;
                    buf[12] = 77;
                    buf[13] = 104;
                    buf[14] = 122;
                }
                break;
            case 8:
            case 9:
                // Same track and time layout as app id 4, read from DataMain. With clockValid 0
                // only the status code is shown.
                if (DataMain.sTrackCnt != 0) {
                    buf[3] = 84;
                    int track = DataMain.sTrack % 10000;
                    buf[4] = (track / 1000) + 48;
                    int tens = (track % 100) / 10;
                    int hundreds = (track % 1000) / 100;
                    buf[5] = hundreds + 48;
                    buf[6] = tens + 48;
                    buf[7] = (track % 10) + 48;
                    int totalSeconds = DataMain.sPlayTime;
                    int minutes = (totalSeconds / 60) % 60;
                    buf[8] = 32;
                    buf[9] = (minutes / 10) + 48;
                    buf[10] = (minutes % 10) + 48;
                    buf[11] = 32;
                    int seconds = totalSeconds % 60;
                    buf[12] = (seconds / 10) + 48;
                    buf[13] = (seconds % 10) + 48;
                }
                break;
            default:
                break;
        }
        // The frame sent to the MCU is 227 followed by the 15 positions. Each value is cast
        // through byte, so header value 210 is passed as -46.
        int[] tmpBuf = new int[16];
        tmpBuf[0] = 227;
        for (int i2 = 0; i2 < 15; i2++) {
            tmpBuf[i2 + 1] = (byte) buf[i2];
        }
        ToolkitDev.writeMcu(tmpBuf);
    }

    public static byte getStatusCode() {
        byte code;
        // Reverse state overrides the source: 16 is returned whatever the app id.
        if (DataMain.sHostBackcar == 1) {
            return 16;
        }
        switch (DataMain.sAppId) {
            case 0:
                return 9;
            case 1:
                // Band 65536, 65537 and 65538 give 1, 2 and 3, and band 0 and 1 give 4 and 5. Any
                // other band gives 0.
                int flags = DataRadio.sBand;
                if (flags - 65536 != 0) {
                    if (1 == flags - 65536) {
                        code = 2;
                    } else if (2 == flags - 65536) {
                        code = 3;
                    } else if (flags + 0 == 0) {
                        code = 4;
                    } else if (1 == flags - 0) {
                        code = 5;
                    } else {
                        code = 0;
                    }
                } else {
                    code = 1;
                }
                return code;
            case 2:
            case 3:
                return 10;
            case 4:
                // Device types 1, 2 and 3 give 7, 14 and 13; any other type gives 0.
                if (DataDvd.sDeviceType == 1) {
                    code = 7;
                } else if (DataDvd.sDeviceType == 2) {
                    code = 14;
                } else if (DataDvd.sDeviceType == 3) {
                    code = 13;
                } else {
                    code = 0;
                }
                return code;
            case 5:
                return 12;
            case 6:
                return 8;
            case 7:
                return 11;
            case 8:
            case 10:
                return 13;
            default:
                return 0;
        }
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        // Settings are filled in before the enabled check, so they are set even when no listeners
        // get attached.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.flagsA = 0;
        this.settings.flagsB = 1;
        this.settings.flagsC = 0;
        this.settings.flagsD = 0;
        // Registrations happen only when the CAN bus is enabled, but onRelease removes all five
        // without this check.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.clearTask);
            EqChannels.timerD.addNotify(this.refreshTask, 1);
            EqChannels.timerE.addNotify(this.refreshTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.clearTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.clearTask, 1);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] buf, int offset, int length) {
        // Byte offset+1 is the frame id; any id other than 114 and 115 is ignored.
        switch (buf[offset + 1]) {
            case 114:
                // Parameter 98 is updated from byte 3 even when the bus is disabled. Everything
                // after this needs CanBusState.isEnabled().
                CanbusFactory.sendParam(98, buf[offset + 3] & 255);
                if (CanBusState.isEnabled()) {
                    // Bytes 6 and 7 are passed unsigned as a pair, together with the constant 132.
                    CanbusFactory.sendSteerAnglePair(buf[offset + 6] & 255, buf[offset + 7] & 255, 132);
                    // Byte 4 is looked up in the first column of KeyCanKeyTable. A listed code sends
                    // state 0 for its key and remembers the row. Code 0 sends state 1 for the
                    // remembered key and resets the row to 255. An unlisted non-zero code sends
                    // nothing and keeps the row.
                    this.CanKey = buf[offset + 4] & 255;
                    // The scan stops at the first matching row, or with index equal to the table
                    // length when no row matches. Example: code 5 matches row 3, so key 18 gets
                    // state 0 and selectedIndex becomes 3; a following code 0 sends state 1 for
                    // key 18.
                    int index = 0;
                    while (true) {
                        if (index < this.KeyCanKeyTable.length) {
                            if (this.CanKey != this.KeyCanKeyTable[index][0]) {
                                index++;
                                continue;
                            }
                            if (this.CanKey != 0) {
                                this.selectedIndex = index;
                            }
                        }
                        break;
                    }
                    if (this.CanKey != 0) {
                        if (index < this.KeyCanKeyTable.length) {
                            CanbusKeys.setKeyState(this.KeyCanKeyTable[index][1], 0);
                        }
                    } else {
                        if (this.selectedIndex < this.KeyCanKeyTable.length && this.selectedIndex != 255) {
                            CanbusKeys.setKeyState(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                        }
                        this.selectedIndex = 255;
                    }
                    // Bytes 8 to 11 feed the four rear radar zones and bytes 12 to 15 the four
                    // front zones. Each value is scaled to 5/8 by scaleValue.
                    HandlerMain.radarRl(scaleValue(buf[offset + 8] & 255));
                    HandlerMain.radarRml(scaleValue(buf[offset + 9] & 255));
                    HandlerMain.radarRmr(scaleValue(buf[offset + 10] & 255));
                    HandlerMain.radarRr(scaleValue(buf[offset + 11] & 255));
                    HandlerMain.radarFl(scaleValue(buf[offset + 12] & 255));
                    HandlerMain.radarFml(scaleValue(buf[offset + 13] & 255));
                    HandlerMain.radarFmr(scaleValue(buf[offset + 14] & 255));
                    HandlerMain.radarFr(scaleValue(buf[offset + 15] & 255));
                    return;
                }
                return;
            case 115:
                // Frame 115 has no enabled check. Byte 2 carries single-bit flags at bits 6, 3 and
                // 2 and a two-bit field in bits 5 and 4.
                CanbusFactory.sendParam(10, (buf[offset + 2] >> 6) & 1);
                // The pattern 32 in bits 5 and 4 matches no case, so parameter 12 is left
                // unchanged for it.
                switch (buf[offset + 2] & 48) {
                    case 0:
                        CanbusFactory.sendParam(12, 0);
                        break;
                    case 16:
                        CanbusFactory.sendParam(12, 1);
                        break;
                    case 48:
                        CanbusFactory.sendParam(12, 2);
                        break;
                }
                CanbusFactory.sendParam(13, (buf[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(14, (buf[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(53, (buf[offset + 3] >> 7) & 1);
                CanbusFactory.sendParam(11, (buf[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(16, (buf[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(65, (buf[offset + 3] >> 4) & 1);
                CanbusFactory.sendParam(30, (buf[offset + 3] >> 2) & 3);
                CanbusFactory.sendParam(29, buf[offset + 3] & 3);
                // When the system property is true, byte 4 goes to parameter 28 and byte 5 to
                // parameter 27; otherwise byte 4 goes to 27 and byte 5 to 28.
                int reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false) ? 1 : 0;
                if (reverseTemp != 0) {
                    // For each temperature byte, the signed values -1, 0 and 1 become the markers
                    // -3, -1 and -2. Any other byte is passed unsigned, so 0x24 is passed as 36.
                    switch (buf[offset + 4]) {
                        case -1:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        case 0:
                            CanbusFactory.sendParam(28, -1);
                            break;
                        case 1:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        default:
                            CanbusFactory.sendParam(28, buf[offset + 4] & 255);
                            break;
                    }
                    switch (buf[offset + 5]) {
                        case -1:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        case 0:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        case 1:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        default:
                            CanbusFactory.sendParam(27, buf[offset + 5] & 255);
                            break;
                    }
                } else {
                    switch (buf[offset + 4]) {
                        case -1:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        case 0:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        case 1:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        default:
                            CanbusFactory.sendParam(27, buf[offset + 4] & 255);
                            break;
                    }
                    switch (buf[offset + 5]) {
                        case -1:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        case 0:
                            CanbusFactory.sendParam(28, -1);
                            break;
                        case 1:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        default:
                            CanbusFactory.sendParam(28, buf[offset + 5] & 255);
                            break;
                    }
                }
                // Bytes 6 and 7 each hold flag bits 6, 5 and 4, and a level from 0 to 15 in the
                // low nibble.
                CanbusFactory.sendParam(20, (buf[offset + 6] >> 6) & 1);
                CanbusFactory.sendParam(19, (buf[offset + 6] >> 5) & 1);
                CanbusFactory.sendParam(18, (buf[offset + 6] >> 4) & 1);
                CanbusFactory.sendParam(21, buf[offset + 6] & 15);
                CanbusFactory.sendParam(24, (buf[offset + 7] >> 6) & 1);
                CanbusFactory.sendParam(23, (buf[offset + 7] >> 5) & 1);
                CanbusFactory.sendParam(22, (buf[offset + 7] >> 4) & 1);
                CanbusFactory.sendParam(25, buf[offset + 7] & 15);
                // Byte 9 is applied only when bit 0 is set; otherwise parameters 1 to 5 keep their
                // last values.
                if ((buf[offset + 9] & 1) != 0) {
                    // A non-zero reverseFlag swaps bits 7 and 6 between parameters 1 and 2.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (buf[offset + 9] >> 7) & 1);
                        CanbusFactory.sendParam(2, (buf[offset + 9] >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (buf[offset + 9] >> 6) & 1);
                        CanbusFactory.sendParam(2, (buf[offset + 9] >> 7) & 1);
                    }
                    CanbusFactory.sendParam(3, (buf[offset + 9] >> 5) & 1);
                    CanbusFactory.sendParam(4, (buf[offset + 9] >> 4) & 1);
                    CanbusFactory.sendParam(5, (buf[offset + 9] >> 3) & 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Removes the same registrations that onInit may have made, whether or not the bus was
        // enabled.
        CanbusFactory.removeFromQueueJ(this.clearTask);
        EqChannels.timerD.removeNotify(this.refreshTask);
        EqChannels.timerE.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.clearTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.clearTask);
    }

    // Shows "MUTE" or "VOL nn" and holds it for a few clock ticks
    public void sendMuteText() {
        // countdown is set to 4 before sending, so the following clearTask runs keep this text on
        // screen until it reaches 0.
        int[] buf = new int[15];
        this.countdown = 4;
        for (int i3 = 0; i3 < 15; i3++) {
            buf[i3] = 32;
        }
        buf[0] = 13;
        buf[1] = 210;
        buf[2] = getStatusCode();
        // Mute text is shown when the mute source is 1 or the volume is 0.
        if (DataSound.sMuteSrc == 1 || EqState.filteredValue == 0) {
            buf[3] = 77;
            buf[4] = 85;
            buf[5] = 84;
            buf[6] = 69;
        } else {
            int volume = EqState.filteredValue;
            buf[3] = 86;
            buf[4] = 79;
            buf[5] = 76;
            // Volume goes in positions 7 and 8, and the tens digit is written only from 10 up.
            // Example: volume 7 leaves position 7 a space and writes 7 at position 8; volume 23
            // writes 2 and 3.
            if (volume >= 10) {
                buf[7] = (volume / 10) + 48;
            }
            buf[8] = (volume % 10) + 48;
        }
        int[] tmpBuf = new int[16];
        tmpBuf[0] = 227;
        for (int i2 = 0; i2 < 15; i2++) {
            tmpBuf[i2 + 1] = (byte) buf[i2];
        }
        ToolkitDev.writeMcu(tmpBuf);
    }

    /**
     * Integer scaling by 5/8, truncated: 255 gives 159 and 8 gives 5.
     */
    public int scaleValue(int value) {
        return (value * 5) / 8;
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes 0 to 98 push the current DataCanbus.DATA entry to the callback; other codes do
        // nothing.
        if (updateCode >= 0 && updateCode < 99) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
    }
}
