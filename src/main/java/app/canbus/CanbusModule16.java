/*
 * Decodes incoming vehicle frames, chosen by the command byte at off+1, into steering-wheel key
 * presses, numbered parameter updates, radar distances, lamp states and outside temperature. It
 * sends commands, the clock and a 15-byte source/radio display frame back with
 * ToolkitDev.writeMcu, always starting with 227. onInit hooks sendFrameTask to play-status, app-id
 * and radio events so the display frame is rebuilt when the source or tuning changes, and starts
 * the clock sync; onRelease removes each of these hooks and also cancels countdownTask. The fields
 * state and matchedIndex carry a key press across frames until its release frame arrives, and
 * countdown is shared by resetTask and countdownTask.
 */
package app.canbus;
import app.canbus2.CanbusKeys;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.bt.DataBt;
import app.canbus2.CommandPackets;
import util.ModuleCallbackList;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.radio.EventRadio;
import util.NotifyEvent;

public class CanbusModule16 extends BaseModule {
    /**
     * Last state byte received in a 17 frame; 255 until the first one arrives.
     */
    public int state = 255;
    /**
     * Row of stateTable whose key was last pressed, or 255 when nothing is held; the release frame
     * uses this row rather than the current state, so the release always matches the press.
     */
    public int matchedIndex = 255;
    /**
     * Each row is {state byte from the frame, key code sent to CanbusKeys}; for example state 3
     * sends key 12. State 5 has a row but is handled separately in parseFrame.
     */
    public int[][] stateTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 18}, new int[]{6, 26}, new int[]{8, 3}, new int[]{9, 4}, new int[]{12, 2}};

    @Override
    public void register(IModuleCallback request, int index, int flags) {
        // Indexes outside 0..138 are ignored without error; a valid one pushes the slot's current
        // value to the callback at once.
        if (index >= 0 && index < 139) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int type, int[] intValues, float[] floatValues, String[] strValues) {
        // No query type is supported; every call returns null.
        return null;
    }

    @Override
    public void cmd(int type, int[] intValues, float[] floatValues, String[] strValues) {
        // For each type the second argument equals the number of data values that follow the
        // command byte: 2, 4 and 2 here. Types other than 0, 1 and 2 do nothing, and intValues
        // must hold at least that many entries or an ArrayIndexOutOfBoundsException is thrown.
        switch (type) {
            case 0:
                ToolkitDev.writeMcu(227, 2, 61, intValues[0], intValues[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 4, 111, intValues[0], intValues[1], intValues[2], intValues[3]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 2, -102, intValues[0], intValues[1]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] buf, int off, int len) {
        // The switch is on a signed byte, so the label -16 matches the raw value 0xF0.
        switch (buf[off + 1]) {
            case 17:
                int stateRaw = buf[off + 4] & 255;
                int flagRaw = buf[off + 5] & 255;
                this.state = stateRaw;
                // The search ends with i equal to stateTable.length when no row matches, which the
                // press branch below checks before indexing.
                int i = 0;
                while (i < this.stateTable.length) {
                    if (this.state != this.stateTable[i][0]) {
                        i++;
                        continue;
                    }
                    if (this.state != 0) {
                        this.matchedIndex = i;
                    }
                    break;
                }
                // State 5 bypasses the press/release pairing: a press sends key 18 both down (0)
                // and up (1) in one go, or key 26 when the phone state is 3 or 5. Release frames
                // for state 5 leave matchedIndex as it is.
                if (this.state == 5) {
                    if (flagRaw == 1) {
                        int phoneState = DataBt.sPhoneState;
                        if (phoneState != 3 && phoneState != 5) {
                            CanbusKeys.sendKey(18, 0);
                            CanbusKeys.sendKey(18, 1);
                        } else {
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                        }
                    }
                } else if (flagRaw == 1) {
                    if (i < this.stateTable.length) {
                        CanbusKeys.sendKey(this.stateTable[i][1], 0);
                    }
                } else if (flagRaw == 0) {
                    if (this.matchedIndex < this.stateTable.length && this.matchedIndex != 255) {
                        CanbusKeys.sendKey(this.stateTable[this.matchedIndex][1], 1);
                    }
                    this.matchedIndex = 255;
                }
                // The steering angle comes from every 17 frame, whatever the key state: byte 9 and
                // byte 8, both read unsigned, with 540 as a further argument.
                CanbusFactory.sendSteerAngleSigned16(buf[off + 9] & 255, buf[off + 8] & 255, true, 540);
                break;
            case 18:
                // Single bits of byte 4 are read with shift-and-mask. Sign extension of the byte
                // does not change bit 0 after the shift, so negative bytes still decode correctly.
                int data4 = buf[off + 4];
                // When reverseFlag is set, bits 7 and 6 swap places: bit 6 goes to parameter 1 and
                // bit 7 to parameter 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data4 >> 7) & 1);
                    CanbusFactory.sendParam(2, (data4 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (data4 >> 6) & 1);
                    CanbusFactory.sendParam(2, (data4 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (data4 >> 5) & 1);
                CanbusFactory.sendParam(4, (data4 >> 4) & 1);
                CanbusFactory.sendParam(5, (data4 >> 3) & 1);
                break;
            case 19:
                // Big-endian values. The masks strip sign extension from each byte; bytes 0x01,
                // 0x2C give 256 + 44 = 300. Parameters 100 and 101 are 24-bit values built from
                // three bytes each.
                CanbusFactory.sendParam(99, ((buf[off + 2] << 8) & 65280) | (buf[off + 3] & 255));
                CanbusFactory.sendParam(100, ((buf[off + 10] << 16) & 16711680) | ((buf[off + 11] << 8) & 65280) | (buf[off + 12] & 255));
                CanbusFactory.sendParam(101, ((buf[off + 13] << 16) & 16711680) | ((buf[off + 14] << 8) & 65280) | (buf[off + 15] & 255));
                CanbusFactory.sendParam(102, buf[off + 16] & 255);
                CanbusFactory.sendParam(103, buf[off + 17] & 255);
                CanbusFactory.sendParam(104, buf[off + 18] & 255);
                break;
            case 20:
                CanbusFactory.sendParam(105, ((buf[off + 2] << 8) & 65280) | (buf[off + 3] & 255));
                CanbusFactory.sendParam(106, ((buf[off + 4] << 8) & 65280) | (buf[off + 5] & 255));
                // Parameter 107 is passed as a one-element array, not a plain int, so a different
                // sendParam overload receives it; 120 and several in case 97 do the same.
                CanbusFactory.sendParam(107, new int[]{((buf[off + 10] << 16) & 16711680) | ((buf[off + 11] << 8) & 65280) | (buf[off + 12] & 255)});
                break;
            case 21:
                CanbusFactory.sendParam(108, ((buf[off + 2] << 8) & 65280) | (buf[off + 3] & 255));
                CanbusFactory.sendParam(109, ((buf[off + 4] << 8) & 65280) | (buf[off + 5] & 255));
                CanbusFactory.sendParam(110, ((buf[off + 10] << 16) & 16711680) | ((buf[off + 11] << 8) & 65280) | (buf[off + 12] & 255));
                CanbusFactory.sendParam(111, buf[off + 16] & 255);
                CanbusFactory.sendParam(112, buf[off + 17] & 255);
                CanbusFactory.sendParam(113, buf[off + 18] & 255);
                break;
            case 26:
                // The property picks which CommandPackets routine gets the three lamp bits, always
                // in the order bit 1, bit 0, bit 2 of byte 4.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers((buf[off + 4] >> 1) & 1, (buf[off + 4] >> 0) & 1, (buf[off + 4] >> 2) & 1);
                } else {
                    CommandPackets.applyLightStates((buf[off + 4] >> 1) & 1, (buf[off + 4] >> 0) & 1, (buf[off + 4] >> 2) & 1);
                }
                break;
            case 49:
                int data2 = buf[off + 2];
                int data3 = buf[off + 3];
                int data5 = buf[off + 4];
                int data7 = buf[off + 6];
                int data8 = buf[off + 7];
                CanbusFactory.sendParam(10, (data2 >> 6) & 1);
                CanbusFactory.sendParam(13, (data2 >> 3) & 1);
                CanbusFactory.sendParam(68, (data3 >> 7) & 1);
                CanbusFactory.sendParam(11, (data3 >> 6) & 1);
                CanbusFactory.sendParam(33, (data3 >> 5) & 1);
                CanbusFactory.sendParam(12, (data3 >> 4) & 1);
                CanbusFactory.sendParam(17, (data3 >> 1) & 1);
                CanbusFactory.sendParam(15, (data5 >> 4) & 1);
                CanbusFactory.sendParam(16, (data5 >> 5) & 1);
                int value18 = 0;
                int value19 = 0;
                int value20 = 0;
                // Byte 7 is a code that sets up to three flags, and any unlisted code leaves all
                // three at 0. Example: 5 sets parameters 19 and 20 to 1 and parameter 18 to 0.
                switch (data7) {
                    case 3:
                        value20 = 1;
                        break;
                    case 5:
                        value19 = 1;
                        value20 = 1;
                        break;
                    case 6:
                        value19 = 1;
                        break;
                    case 11:
                        value18 = 1;
                        break;
                    case 12:
                        value18 = 1;
                        value20 = 1;
                        break;
                }
                CanbusFactory.sendParam(18, value18);
                CanbusFactory.sendParam(19, value19);
                CanbusFactory.sendParam(20, value20);
                CanbusFactory.sendParam(21, data8 & 255);
                // Bytes 8 and 9 are two temperature readings, with 254 sent as -2 and 255 as -3.
                // The reversetemp property swaps which of parameters 27 and 28 receives each byte.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((buf[off + 8] & 255) == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((buf[off + 8] & 255) == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, buf[off + 8] & 255);
                    }
                    if ((buf[off + 9] & 255) == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((buf[off + 9] & 255) == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, buf[off + 9] & 255);
                    }
                } else {
                    if ((buf[off + 8] & 255) == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((buf[off + 8] & 255) == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, buf[off + 8] & 255);
                    }
                    if ((buf[off + 9] & 255) == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((buf[off + 9] & 255) == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, buf[off + 9] & 255);
                    }
                }
                int data14 = buf[off + 13] & 255;
                // Both 0 and 255 in byte 13 send 0. Any other value v is sent as v*5 + 600; for
                // example v = 100 gives 1100.
                if (data14 == 255 || data14 == 0) {
                    HandlerMain.tempOut(0);
                    break;
                } else {
                    HandlerMain.tempOut((data14 * 5) + 600);
                    break;
                }
            case 63:
                CanbusFactory.sendParam(114, ((buf[off + 2] << 8) & 65280) | (buf[off + 3] & 255));
                CanbusFactory.sendParam(115, ((buf[off + 4] << 8) & 65280) | (buf[off + 5] & 255));
                CanbusFactory.sendParam(116, buf[off + 13] & 255);
                break;
            case 65:
                // Rear sensors are bytes 2–5 and front sensors bytes 6–9; each raw byte goes
                // through encodeProfile before it reaches HandlerMain.
                HandlerMain.radarRl(CommandPackets.encodeProfile(buf[off + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeProfile(buf[off + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeProfile(buf[off + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeProfile(buf[off + 5] & 255));
                int value1 = buf[off + 6] & 255;
                int value2 = buf[off + 7] & 255;
                int value3 = buf[off + 8] & 255;
                int value4 = buf[off + 9] & 255;
                // All four front bytes at 255 hide the radar. Otherwise the radar is shown and the
                // CommandPackets countdown restarts at 4, only when a front value differs from the
                // previous frame and the host is not in reverse.
                if (value1 == 255 && value2 == 255 && value3 == 255 && value4 == 255) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != value1 || CommandPackets.RadarFml != value2 || CommandPackets.RadarFmr != value3 || CommandPackets.RadarFr != value4) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.scheduleRunnable(CommandPackets.countdownTask);
                }
                // The stored values are updated after the comparison, so the next frame is
                // compared with this one and an unchanged frame does not re-trigger the display.
                CommandPackets.RadarFl = value1;
                CommandPackets.RadarFml = value2;
                CommandPackets.RadarFmr = value3;
                CommandPackets.RadarFr = value4;
                HandlerMain.radarFl(CommandPackets.encodeProfile(buf[off + 6] & 255));
                HandlerMain.radarFml(CommandPackets.encodeProfile(buf[off + 7] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeProfile(buf[off + 8] & 255));
                HandlerMain.radarFr(CommandPackets.encodeProfile(buf[off + 9] & 255));
                break;
            case 72:
                CanbusFactory.sendParam(117, ((buf[off + 4] << 8) & 65280) | (buf[off + 5] & 255));
                CanbusFactory.sendParam(118, ((buf[off + 6] << 8) & 65280) | (buf[off + 7] & 255));
                CanbusFactory.sendParam(119, ((buf[off + 8] << 8) & 65280) | (buf[off + 9] & 255));
                CanbusFactory.sendParam(120, new int[]{((buf[off + 10] << 8) & 65280) | (buf[off + 11] & 255)});
                break;
            case 97:
                // Fields packed into bytes 2–9: four-bit nibbles, two- and three-bit groups and
                // single bits. For the upper nibble, (b >> 4) & 15 gives the right value even for
                // negative bytes, because the mask removes the sign-extended bits.
                CanbusFactory.sendParam(121, new int[]{(buf[off + 2] >> 0) & 15});
                CanbusFactory.sendParam(122, (buf[off + 2] >> 4) & 15);
                CanbusFactory.sendParam(123, new int[]{(buf[off + 3] >> 0) & 15});
                CanbusFactory.sendParam(124, (buf[off + 3] >> 4) & 1);
                CanbusFactory.sendParam(125, (buf[off + 3] >> 5) & 1);
                CanbusFactory.sendParam(126, (buf[off + 4] >> 0) & 3);
                CanbusFactory.sendParam(127, new int[]{(buf[off + 5] >> 0) & 15});
                CanbusFactory.sendParam(128, (buf[off + 5] >> 4) & 1);
                CanbusFactory.sendParam(129, (buf[off + 5] >> 5) & 1);
                CanbusFactory.sendParam(130, new int[]{(buf[off + 6] >> 0) & 7});
                CanbusFactory.sendParam(131, (buf[off + 6] >> 3) & 7);
                CanbusFactory.sendParam(132, (buf[off + 6] >> 6) & 1);
                CanbusFactory.sendParam(133, (buf[off + 6] >> 7) & 1);
                CanbusFactory.sendParam(134, (buf[off + 7] >> 0) & 1);
                CanbusFactory.sendParam(135, new int[]{(buf[off + 8] >> 0) & 127});
                CanbusFactory.sendParam(136, (buf[off + 8] >> 7) & 1);
                CanbusFactory.sendParam(137, new int[]{(buf[off + 9] >> 0) & 1});
                CanbusFactory.sendParam(138, (buf[off + 9] >> 1) & 1);
                break;
            case -16:
                // Bytes from off+2 up to off+len, decoded with the platform default charset; len
                // must be at least 2.
                String name = new String(buf, off + 2, len - 2);
                CanbusFactory.setDisplayName(name);
                break;
        }
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.modeValue = 1;
        this.settings.flagF = 1;
        this.settings.flagG = 1;
        this.settings.flagO = 0;
        this.settings.flagQ = 0;
        this.settings.flagI = 1;
        NotifyEvent queueH = EventMain.NE_PLAY_STATUS;
        // resetTask restarts countdownTask whenever the play status changes.
        queueH.addNotify(this.resetTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        queueH.addNotify(this.sendFrameTask, 1);
        EventMain.NE_APP_ID.addNotify(this.sendFrameTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.sendFrameTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.sendFrameTask, 1);
    }

    @Override
    public void onRelease() {
        NotifyEvent queueH = EventMain.NE_PLAY_STATUS;
        queueH.removeNotify(this.resetTask);
        CanbusKeys.cancelRunnable(this.countdownTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        queueH.removeNotify(this.sendFrameTask);
        EventMain.NE_APP_ID.removeNotify(this.sendFrameTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.sendFrameTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.sendFrameTask);
    }

    /**
     * Rebuilds and sends the display frame from the current app and radio state on each event it
     * is registered for.
     */
    public Runnable sendFrameTask = new Runnable() {
        @Override
        public void run() {
            CanbusModule16.sendDisplayFrame();
        }
    };

    /**
     * Sends the clock: hour and minute, the 24-hour flag, the year as an offset from 2000, the
     * month and the day. Time.month counts from 0, so 1 is added.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte hour24Mode = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            byte year = (byte) (t.year - 2000);
            byte month = (byte) (t.month + 1);
            ToolkitDev.writeMcu(227, 10, -53, 0, (byte) t.hour, (byte) t.minute, 0, 0, hour24Mode, year, month, (byte) t.monthDay, 0);
        }
    };

    /**
     * Number of countdownTask runs left. resetTask sets it to 5, and a run that brings it to 0
     * cancels the task and sets it back to 5.
     */
    public int countdown = 0;
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, runs take it to 4, 3, 2 and 1 and may send a frame each time; the
            // fifth run reaches 0 and cancels. Frames are sent only with ACC on and lockState 223,
            // 224 or 225, which map to 1, 2 and 3.
            CanbusModule16.this.countdown--;
            if (CanbusModule16.this.countdown > 0) {
                if (DataMain.sAccOn != 1) {
                    return;
                }
                switch (CanBusState.lockState) {
                    case 223:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 66);
                        return;
                    case 224:
                        ToolkitDev.writeMcu(227, 2, 36, 2, 66);
                        return;
                    case 225:
                        ToolkitDev.writeMcu(227, 2, 36, 3, 66);
                        return;
                    default:
                        return;
                }
            } else {
                CanbusKeys.cancelRunnable(this);
                CanbusModule16.this.countdown = 5;
            }
        }
    };

    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.scheduleRunnable(CanbusModule16.this.countdownTask);
            CanbusModule16.this.countdown = 5;
        }
    };

    /**
     * Builds 15 display bytes, all ASCII spaces to begin with: a fixed header 13, 225, the source
     * code, then the text. Sources other than radio send only the header, the code and spaces.
     */
    public static void sendDisplayFrame() {
        int[] display = new int[15];
        for (int i = 0; i < 15; i++) {
            display[i] = 32;
        }
        display[0] = 13;
        display[1] = 225;
        display[2] = getSourceCode();

        switch (DataMain.sAppId) {
            case 1:

                switch (DataRadio.sBand) {
                    // For these bands the channel is shown as two digits and the frequency as
                    // "xxx.x" in slots 6–10, with the hundreds digit blanked when it is zero. For
                    // example sFreq 8750 gives " 87.5" and 10170 gives "101.7".
                    case 65536:
                    case 65537:
                    case 65538:
                        display[3] = ((DataRadio.sChannel & 255) / 10) + 48;
                        display[4] = ((DataRadio.sChannel & 255) % 10) + 48;
                        if (((DataRadio.sFreq % 100000) / 10000) == 0) {
                            display[6] = 32;
                        } else {
                            display[6] = ((DataRadio.sFreq % 100000) / 10000) + 48;
                        }
                        display[7] = ((DataRadio.sFreq % 10000) / 1000) + 48;
                        display[8] = ((DataRadio.sFreq % 1000) / 100) + 48;
                        display[9] = 46;
                        display[10] = ((DataRadio.sFreq % 100) / 10) + 48;
                        break;
                    default:
                        display[3] = (DataRadio.sChannel / 10) + 48;
                        display[4] = (DataRadio.sChannel % 10) + 48;
                        // Other bands show four digits with no point, for example 1530 shown as
                        // "1530" in slots 6–9, or five digits when sFreq is 10000 or more.
                        if ((DataRadio.sFreq / 10000) == 0) {
                            display[6] = ((DataRadio.sFreq % 10000) / 1000) + 48;
                            display[7] = ((DataRadio.sFreq % 1000) / 100) + 48;
                            display[8] = ((DataRadio.sFreq % 100) / 10) + 48;
                            display[9] = (DataRadio.sFreq % 10) + 48;
                            break;
                        } else {
                            display[6] = (DataRadio.sFreq / 10000) + 48;
                            display[7] = ((DataRadio.sFreq % 10000) / 1000) + 48;
                            display[8] = ((DataRadio.sFreq % 1000) / 100) + 48;
                            display[9] = ((DataRadio.sFreq % 100) / 10) + 48;
                            display[10] = (DataRadio.sFreq % 10) + 48;
                            break;
                        }
                }
        }
        int[] data = new int[16];
        data[0] = 227;
        for (int j = 0; j < 15; j++) {
            // Each value is narrowed to a byte before it is stored, so 225 is sent as -31; the
            // leading 227 is not narrowed.
            data[j + 1] = (byte) display[j];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Maps the current app, and for the radio its band, to a source code; bands 65536–65538 give
     * 1–3 and bands 0 and 1 give 4 and 5. For app 4, DVD device type 1 gives 6 and anything else
     * gives 13. App ids not listed, such as 9 or 11, fall to the default and give 0.
     */
    public static int getSourceCode() {
        int mode;
        switch (DataMain.sAppId) {
            case 1:
                switch (DataRadio.sBand) {
                    case 65536:
                        mode = 1;
                        break;
                    case 65537:
                        mode = 2;
                        break;
                    case 65538:
                        mode = 3;
                        break;
                    case 0:
                        mode = 4;
                        break;
                    case 1:
                        mode = 5;
                        break;
                    default:
                        mode = 0;
                        break;
                }
                break;
            case 2:
                mode = 10;
                break;
            case 3:
                mode = 133;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    mode = 6;
                    break;
                } else {
                    mode = 13;
                    break;
                }
            case 5:
                mode = 12;
                break;
            case 6:
                mode = 8;
                break;
            case 7:
                mode = 11;
                break;
            case 8:
                mode = 13;
                break;
            default:
                mode = 0;
                break;
            case 10:
                mode = 13;
                break;
            case 12:
                mode = 254;
                break;
            case 13:
                mode = 255;
                break;
        }
        // Reverse overrides every source and returns 16.
        if (DataMain.sHostBackcar == 1) {
            return 16;
        }
        return mode;
    }
}
