/*
 * Translates between CAN frames and the app's state in both directions. Incoming frames are
 * dispatched on their first byte: 32 maps key codes through KeyCanKeyTable to BusSender, 47 and
 * 102 switch pages through handleKey, and 85 decodes climate state and outside temperature into
 * sendParam and HandlerMain.tempOut. On the outgoing side, onInit queues timeSyncTask and, when
 * the bus is enabled, retryTask, and hooks sound and radio events, so the time, the active source
 * status from sendStatus and fillStatus, and the volume from sendAuxState are written to the MCU.
 * The toggle shared by onInit and cmd alternates the codes entry used in each panel frame.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import module.main.HandlerMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.JumpPage;
import util.ModuleCallbackList;
import app.canbus2.BusSender;
import module.radio.HandlerRadio;
import dev.ToolkitDev;
import module.bt.DataBt;

import java.util.Calendar;
import java.util.TimeZone;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.sound.EventSound;

public class ClockPanelHandler extends BaseModule {
    /**
     * Countdown for retryTask: while above zero each run only decrements it, and sendStatus runs
     * when the count is or reaches zero. With 2, the first run leaves 1 and the second sends; at 0
     * every run sends.
     */
    public int retryCount = 0;
    /** Mode code state. */
    public int CanKey = 0;
    /** Mode code table. */
    public int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {7, 2},
            {9, 18},
            {10, 26},
            {21, 6},
            {22, 29},
            {135, 25}
    };
    /** Matched index. */
    public int tableIndex;

    /**
     * Queued through CanbusFactory.addToQueueJ and also hooked to radio frequency and band
     * changes, so status frames follow radio updates.
     */
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (retryCount > 0) {
                retryCount--;
            }
            if (retryCount == 0) {
                sendStatus();
            }
        }
    };

    /**
     * Runs on volume and mute source changes to push the clamped volume through sendAuxState.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendAuxState();
        }
    };

    /**
     * toggle picks the codes entry for each panel frame: 0 picks 34 and 1 picks 204, and each
     * batch of three frames flips it.
     */
    public int[] codes = {34, 204};
    public int toggle = 0;

    /**
     * Sends the current time to the MCU when it or the hour format has changed.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // The time is read in the current timezone; t.hour stays in 0 to 23 even in 12-hour
            // mode, and the AM/PM bit is carried separately.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            long nowSec = t.toMillis(false) / 1000L;
            int is12Hour = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            // The comparison uses whole seconds, so several runs within one second write at most
            // once.
            if (nowSec == lastTime && is12Hour == lastHourFormat) return;
            lastTime = nowSec;
            lastHourFormat = is12Hour;

            byte hour = (byte) t.hour;
            byte minute = (byte) t.minute;
            int ampm = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.AM_PM) == 0 ? 0 : 1;
            // Bit 7 carries the PM flag and bit 6 the 12-hour flag: PM in 12-hour mode gives 192,
            // which becomes -64 as a byte.
            byte data3 = (byte) ((ampm << 7) | (is12Hour << 6));
            ToolkitDev.writeMcu(227, -58, 4, 1, hour, minute, data3);
        }
    };

    /**
     * Both start at -1, so the first run after start does not match them and writes the time.
     */
    public long lastTime = -1;
    public int lastHourFormat = -1;

    @Override
    public void onInit() {
        // cfg aliases settings; this module clears the door, air and air-control flags and sets
        // the level to 0.
        ModuleConfig cfg = settings;
        cfg.owner = null;
        cfg.mExistDoor = 0;
        cfg.mExistAir = 0;
        cfg.level = 0;
        cfg.mExistAirControl = 0;
        if (CanBusState.isEnabled()) {
            // retryTask and the event hooks are added only when the bus is enabled, while
            // timeSyncTask is queued in every case.
            CanbusFactory.addToQueueJ(retryTask);
            EventSound.NE_VOL_SRC.addNotify(refreshTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(refreshTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(retryTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(retryTask, 1);
        }
        CanbusFactory.addToQueueJ(timeSyncTask);
        // The upper 16 bits of lastSource select the startup frame: 0x30001 gives 3 and sends the
        // variant with 27, 4 sends the variant with 26, and any other value sends nothing.
        int src = (CanBusState.lastSource >> 16) & 0xFFFF;
        if (src == 3) {
            // The same frame is written three times in a row, and toggle flips only after the
            // batch.
            ToolkitDev.writeMcu(227, 51, 5, 0, codes[toggle % 2], 37, 27, 170);
            ToolkitDev.writeMcu(227, 51, 5, 0, codes[toggle % 2], 37, 27, 170);
            ToolkitDev.writeMcu(227, 51, 5, 0, codes[toggle % 2], 37, 27, 170);
            toggle = ++toggle % 2;
        } else if (src == 4) {
            ToolkitDev.writeMcu(227, 51, 5, 0, codes[toggle % 2], 37, 26, 170);
            ToolkitDev.writeMcu(227, 51, 5, 0, codes[toggle % 2], 37, 26, 170);
            ToolkitDev.writeMcu(227, 51, 5, 0, codes[toggle % 2], 37, 26, 170);
            toggle = ++toggle % 2;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte[] args = data;
        int i = offset;
        int bus = CanBusState.lastSource;
        byte raw0 = args[i];
        // Nested checks dispatch on the first byte: 32 is handled at the bottom, 47 goes to
        // handleKey, 85 decodes climate, 102 goes to handleKey only for source 333, and any other
        // byte is ignored.
        if (raw0 != 32) {
            if (raw0 != 47) {
                if (raw0 != 85) {
                    if (raw0 == 102) {
                        if (CanBusState.isEnabled()) {
                            if (CanBusState.lastSource == 333) {
                                handleKey(args[i + 2] & 0xFF);
                            }
                        }
                    }
                } else if (bus >= 196941) {
                    // Frame 85 is decoded only when lastSource is at least 196941; the enabled
                    // state matters only for the outside temperature at the end.
                    byte s0 = args[i + 2];
                    byte s1 = args[i + 3];
                    byte mode = args[i + 4];
                    byte flags = args[i + 5];
                    byte swh = args[i + 6];
                    byte spd = args[i + 7];
                    byte ambient = args[i + 8];
                    // The reverse-temperature property swaps the two set-point bytes before
                    // decoding.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        s0 = args[i + 3];
                        s1 = args[i + 2];
                    }
                    int t0 = s0 & 255;
                    // 16 is sent as -2 and 80 as -3, values 17 to 79 pass through unchanged (44
                    // stays 44), and any other value leaves param 27 unsent.
                    if (t0 == 16) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (t0 == 80) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (t0 > 16 && t0 < 80) {
                        CanbusFactory.sendParam(27, t0);
                    }
                    int t1 = s1 & 255;
                    if (t1 == 16) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (t1 == 80) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (t1 > 16 && t1 < 80) {
                        CanbusFactory.sendParam(28, t1);
                    }
                    CanbusFactory.sendParam(21, mode & 15 & 255);
                    // The low nibble goes to param 21 and the high nibble sets params 18, 19 and
                    // 20 by the table below. For example, 0x52 sends 2 to param 21 and sets 18 and
                    // 19, while 0 or 8 to 15 clear all three. The raw nibble also goes to param
                    // 77.
                    int m = (mode >> 4) & 15;
                    boolean on18 = false;
                    boolean on19 = false;
                    boolean on20 = false;
                    switch (m) {
                        case 1: on19 = true; break;
                        case 2: on19 = true; on20 = true; break;
                        case 3: on20 = true; break;
                        case 4: on18 = true; on20 = true; break;
                        case 5: on18 = true; on19 = true; break;
                        case 6: on18 = true; break;
                        case 7: on18 = true; on19 = true; on20 = true; break;
                        default: break;
                    }
                    CanbusFactory.sendParam(19, on19 ? 1 : 0);
                    CanbusFactory.sendParam(20, on20 ? 1 : 0);
                    CanbusFactory.sendParam(18, on18 ? 1 : 0);
                    CanbusFactory.sendParam(77, m);
                    // Four two-bit fields come from flags: bits 0 to 1 to 29, 2 to 3 to 31, 4 to 5
                    // to 30, and 6 to 7 to 32.
                    CanbusFactory.sendParam(29, flags & 3 & 255);
                    CanbusFactory.sendParam(31, (flags >> 2) & 3 & 255);
                    CanbusFactory.sendParam(30, (flags >> 4) & 3 & 255);
                    CanbusFactory.sendParam(32, (flags >> 6) & 3 & 255);
                    // Single bits of swh map in order to params 13, 11, 14, 53, 65, 38 and 15; bit
                    // 3 is not read.
                    CanbusFactory.sendParam(13, swh & 1 & 255);
                    CanbusFactory.sendParam(11, (swh >> 1) & 1 & 255);
                    CanbusFactory.sendParam(14, (swh >> 2) & 1 & 255);
                    CanbusFactory.sendParam(53, (swh >> 4) & 1 & 255);
                    CanbusFactory.sendParam(65, (swh >> 5) & 1 & 255);
                    CanbusFactory.sendParam(38, (swh >> 6) & 1 & 255);
                    CanbusFactory.sendParam(15, (swh >> 7) & 1 & 255);
                    // Bits 0 to 1 of spd go to param 12, and bits 2 and 3 go to params 79 and 67.
                    CanbusFactory.sendParam(12, (spd >> 0) & 3 & 255);
                    CanbusFactory.sendParam(79, (spd >> 2) & 1 & 255);
                    CanbusFactory.sendParam(67, (spd >> 3) & 1 & 255);
                    if (CanBusState.isEnabled()) {
                        int t2 = args[i + 9] & 255;
                        // 255 is skipped. Otherwise the result is 1000 plus 10 per step above 40,
                        // capped at 50 steps, or 1000 minus 10 per step below 40. So 65 gives
                        // 1250, 30 gives 900, 200 gives 1500 and 0 gives 600.
                        if (t2 != 255) {
                            int offset2 = t2 > 40 ? 1000 + (t2 > 90 ? 50 : t2 - 40) * 10 : 1000 - ((40 - t2) * 10);
                            HandlerMain.tempOut(offset2);
                        }
                    }
                }
            } else if (CanBusState.isEnabled()) {
                handleKey(args[i + 2] & 0xFF);
            }
        } else if (CanBusState.isEnabled()) {
            // modeCode keeps the byte's sign, and CanKey masks it to 0 to 255 for the lookup, so
            // the byte -121 becomes 135.
            int modeCode = args[i + 2];
            int ctrlByte = args[i + 3];
            CanKey = modeCode & 0xFF;
            int idx = 0;
            while (true) {
                int[][] tbl = KeyCanKeyTable;
                if (idx >= tbl.length || tbl[idx][0] == CanKey) {
                    break;
                }
                idx++;
            }
            // The lookup works as in the other key tables, and tableIndex keeps the last nonzero
            // match.
            if (CanKey != 0 && idx < KeyCanKeyTable.length) {
                tableIndex = idx;
            }
            // Code 22 skips key reporting. With control byte 1 it sends 1 when powerState is 1 and
            // 2 otherwise.
            if (CanKey != 22) {
                // A nonzero control byte sends the found key with state 0; a zero control byte
                // sends the key at tableIndex with state 1, so a code of 0 reports the last
                // matched key.
                if ((ctrlByte & 255) != 0) {
                    if (idx < KeyCanKeyTable.length) {
                        BusSender.setKeyState(KeyCanKeyTable[idx][1], 0);
                    }
                } else if (idx <= KeyCanKeyTable.length) {
                    BusSender.setKeyState(KeyCanKeyTable[tableIndex][1], 1);
                }
            } else if ((ctrlByte & 255) == 1) {
                if (DataMain.powerState == 1) {
                    ToolkitDev.writeMcu(227, -58, 2, 2, 1);
                } else {
                    ToolkitDev.writeMcu(227, -58, 2, 2, 2);
                }
            }
        }
    }

    @Override
    public void cmd(int cmdCode, int[] intArray, float[] floatArray, String[] strArray) {
        // Command 0 writes the panel frame three times with intArray[0] as its fourth value, using
        // 26 when lockState is 4 and 27 otherwise, then flips toggle; callers must pass at least
        // one element. Command 1003 writes 2 for a nonzero first value and 1 for zero. Other
        // commands do nothing.
        int param2 = cmdCode;
        int[] intArray2 = intArray;
        if (param2 == 0) {
            if (CanBusState.lockState == 4) {
                ToolkitDev.writeMcu(227, 51, 5, intArray2[0], codes[toggle % 2], 37, 26, 170);
                ToolkitDev.writeMcu(227, 51, 5, intArray2[0], codes[toggle % 2], 37, 26, 170);
                ToolkitDev.writeMcu(227, 51, 5, intArray2[0], codes[toggle % 2], 37, 26, 170);
            } else {
                ToolkitDev.writeMcu(227, 51, 5, intArray2[0], codes[toggle % 2], 37, 27, 170);
                ToolkitDev.writeMcu(227, 51, 5, intArray2[0], codes[toggle % 2], 37, 27, 170);
                ToolkitDev.writeMcu(227, 51, 5, intArray2[0], codes[toggle % 2], 37, 27, 170);
            }
            toggle = ++toggle % 2;
        } else if (param2 == 1003 && intArray2 != null && intArray2.length > 0) {
            ToolkitDev.writeMcu(227, -58, 2, 2, intArray2[0] != 0 ? (byte) 2 : (byte) 1);
        }
    }

    @Override
    public void onRelease() {
        // Mirrors onInit: retryTask and the event hooks are removed only when enabled, while
        // timeSyncTask is always removed.
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueJ(retryTask);
            EventSound.NE_VOL_SRC.removeNotify(refreshTask);
            EventSound.NE_MUTE_SRC.removeNotify(refreshTask);
            EventRadio.NE_RADIO_FREQ.removeNotify(retryTask);
            EventRadio.NE_RADIO_BAND.removeNotify(retryTask);
        }
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    /**
     * Builds a ten-value body of 192 and 8, two status values from fillStatus, then six values for
     * the active app. Apps other than 1, 4, 8 and 9 leave positions 4 to 9 at 0.
     */
    public final void sendStatus() {
        int[] buf = new int[10];
        buf[0] = 192;
        buf[1] = 8;
        fillStatus(buf);
        switch (DataMain.sAppId) {
            case 1:
                int year = DataRadio.sFreq;
                int min = DataRadio.sChannel & 255;
                int mode = DataRadio.sBand;
                // The band codes map to 1, 2, 0 or 16, and any other band leaves position 4 at 0.
                if (mode == 65536) {
                    buf[4] = 1;
                } else if (mode == 65537) {
                    buf[4] = 2;
                } else if (mode == 65538) {
                    buf[4] = 0;
                } else if (mode == 0) {
                    buf[4] = 16;
                } else if (mode == 1) {
                    buf[4] = 16;
                }
                // The frequency is split low byte first, so 10110 gives 126 and 39; the channel
                // becomes 1 to 6 by (channel % 6) + 1, so 7 gives 2.
                buf[5] = year & 255;
                buf[6] = (year >> 8) & 255;
                buf[7] = (min % 6) + 1;
                buf[8] = 0;
                buf[9] = 0;
                break;
            case 4:
                if (DataDvd.sPlayState == 1) {
                    buf[4] = 0;
                    buf[5] = DataDvd.sPlayTrack & 255;
                    buf[6] = DataDvd.sTotalTrack & 255;
                    // While playing, the time is split into hours, minutes and seconds (3725 gives
                    // 1, 2, 5). Otherwise the track totals are 16-bit little-endian and the time
                    // is minutes and seconds (3725 gives 62, 5).
                    buf[7] = DataDvd.sPlayTime / 3600;
                    buf[8] = (DataDvd.sPlayTime % 3600) / 60;
                    buf[9] = DataDvd.sPlayTime % 60;
                } else {
                    buf[4] = DataDvd.sTotalTrack & 255;
                    buf[5] = (DataDvd.sTotalTrack >> 8) & 255;
                    buf[6] = DataDvd.sPlayTrack & 255;
                    buf[7] = (DataDvd.sPlayTrack >> 8) & 255;
                    buf[8] = DataDvd.sPlayTime / 60;
                    buf[9] = DataDvd.sPlayTime % 60;
                }
                break;
            case 8:
            case 9:
                // Track count and current track are sent as 16-bit little-endian pairs, followed
                // by minutes and seconds.
                buf[4] = DataMain.sTrackCnt & 255;
                buf[5] = (DataMain.sTrackCnt >> 8) & 255;
                buf[6] = DataMain.sTrack & 255;
                buf[7] = (DataMain.sTrack >> 8) & 255;
                buf[8] = DataMain.sPlayTime / 60;
                buf[9] = DataMain.sPlayTime % 60;
                break;
        }
        // Prepends 227 to the body to form the eleven-value frame passed to writeMcu.
        int[] frame = new int[11];
        frame[0] = 227;
        int idx = 0;
        while (idx < 10) {
            frame[idx + 1] = buf[idx];
            idx++;
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Writes only positions 2 and 3, chosen by the active app id. A DVD play state other than 1, 2
     * or 3 leaves them unchanged, and unknown app ids get 0 and 0.
     */
    public final void fillStatus(int[] out) {
        if (out == null || out.length < 3) return;
        switch (DataMain.sAppId) {
            case 1:
                out[2] = 1;
                out[3] = 1;
                break;
            case 2:
            case 3:
                out[2] = 11;
                out[3] = 0;
                break;
            case 4:
                if (DataDvd.sPlayState == 1) {
                    out[2] = 2;
                    out[3] = 16;
                } else if (DataDvd.sPlayState == 2) {
                    out[2] = 8;
                    out[3] = 17;
                } else if (DataDvd.sPlayState == 3) {
                    out[2] = 8;
                    out[3] = 17;
                }
                break;
            case 5:
                out[2] = 7;
                out[3] = 48;
                break;
            case 6:
                out[2] = 3;
                out[3] = 0;
                break;
            case 7:
                out[2] = 6;
                out[3] = 18;
                break;
            case 8:
            case 10:
                out[2] = 8;
                out[3] = 16;
                break;
            default:
                out[2] = 0;
                out[3] = 0;
                break;
        }
    }

    public final void sendAuxState() {
        // Builds the frame 196, 1, value. Mute or zero volume sends 128, and volumes above 36 are
        // clamped, so 20 stays 20 and 40 becomes 36.
        int[] data = new int[3];
        data[0] = 196;
        data[1] = 1;
        data[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            data[2] = 128;
        }
        if (DataSound.sVolDst > 36) {
            data[2] = 36;
        }
        // Prepends 227, as sendStatus does, before writing.
        int[] msg = new int[4];
        msg[0] = 227;
        int idx = 0;
        while (idx < 3) {
            msg[idx + 1] = data[idx];
            idx++;
        }
        ToolkitDev.writeMcu(msg);
    }

    /**
     * Codes 1, 2, 3 and 9 open the radio page and select 0, 65536, 65537 and 65536. Codes 6 and 7
     * choose their page by whether lastSource is 333, and 17 sends phone key 1 when sPhoneState is
     * 5 and 0 otherwise. Codes not listed do nothing.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case 1:
            case 2:
            case 3:
            case 9:
                JumpPage.radio();
                if (keyCode == 1) {
                    HandlerRadio.update(0, 0);
                    break;
                } else if (keyCode == 2) {
                    HandlerRadio.update(0, 65536);
                    break;
                } else if (keyCode == 3) {
                    HandlerRadio.update(0, 65537);
                    break;
                } else if (keyCode == 9) {
                    HandlerRadio.update(0, 65536);
                    break;
                }
                break;
            case 4:
            case 5:
                if (keyCode != 5) {
                    JumpPage.dvd();
                    break;
                } else {
                    JumpPage.audioPlayer();
                    break;
                }
            case 6:
                if (CanBusState.lastSource == 333) {
                    JumpPage.audioPlayer();
                    break;
                } else {
                    JumpPage.btPageBtAvForce();
                    break;
                }
            case 7:
                if (CanBusState.lastSource == 333) {
                    JumpPage.btPageBtAvForce();
                    break;
                } else {
                    JumpPage.aux();
                    break;
                }
            case 8:
                JumpPage.aux();
                break;
            case 10:
                JumpPage.audioPlayer();
                break;
            case 14:
                JumpPage.tv();
                break;
            case 15:
                HandlerMain.mcuKeyVolMute();
                break;
            case 17:
                if (DataBt.sPhoneState == 5) {
                    DataBt.sCmd.key(1);
                    break;
                } else {
                    DataBt.sCmd.key(0);
                    break;
                }
            case 18:
                DataBt.sCmd.key(1);
                break;
        }
    }

    /**
     * Queries are not answered; the result is always null.
     */
    @Override
    public ModuleObject get(int getCode, int[] result, float[] floatResult, String[] strResult) {
        return null;
    }

    @Override
    public void register(IModuleCallback dest, int id, int variant) {
        // Only ids 0 to 96 are replayed from slotValues; others are ignored.
        if (id >= 0 && id < 97) {
            ModuleCallbackList.update(dest, id, CanBusState.slotValues[id]);
        }
    }

}
