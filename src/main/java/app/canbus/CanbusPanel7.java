/*
 * Bridges a vehicle CAN interface and the head unit in both directions. parseFrame decodes
 * incoming frames (keyed on the first byte) into DataCanbus values, radar levels, key events and
 * right-camera open/close, while cmd turns UI requests into setting frames written through
 * ToolkitDev.writeMcu. onInit sends the start-up request frames, restores persisted levels and
 * modes from store, and hooks the Runnables built in the constructor to Bluetooth, radio, app,
 * EQ-timer and ACC notifiers; onRelease removes those hooks. Shared state ties the halves
 * together: sendSetting records lastCommand so that frame -48 acknowledgements can be matched, and
 * the static levels and mode flags are both reported outward and persisted under store keys 1 to
 * 6.
 */
package app.canbus;
import module.sound.DataSound;
import module.bt.DataBt;
import module.canbus.DataCanbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import module.radio.EventRadio;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import app.sound.EqState;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CanbusPanel7 extends BaseModule {
    /**
     * Persisted under store key 1 and sent as setting 67 by onInit. Frame -45 replaces it through
     * setLevelA. The default of 10 is also the top of the 0..10 range that frame enforces.
     */
    public static int levelA = 10;
    /**
     * Persisted under store key 2 and sent as setting 69 by onInit. Frame -45 byte 5 replaces it
     * through setLevelB.
     */
    public static int levelB = 10;
    /**
     * Persisted under store key 3 and sent as setting 68 by onInit. Frame -45 byte 4 replaces it
     * through setLevelC.
     */
    public static int levelC = 10;
    public final int codeFive;
    public final int codeFour;
    public final int codeOne;
    public final int codeSix;
    public final int codeThree;
    public final int codeTwo;
    /**
     * Started by saveTask through CanbusKeys.startCountdown. Each run counts cycleCounter down,
     * and the task removes itself once the counter reaches zero.
     */
    public Runnable countdownTask;
    public Runnable acRefresh;
    public Runnable clockTask;
    /**
     * Run budget for countdownTask, kept as a byte. saveTask sets it to 5, so the first four runs
     * (4, 3, 2, 1 after decrement) write to the MCU and the fifth (0) unregisters the task and
     * restores 5.
     */
    public byte cycleCounter;
    public Runnable fourCameraCheck;
    /**
     * Bit 0 of byte 3 of frame 36. While it is 1, fourCameraCheck keeps sending its frame even
     * when no other condition holds.
     */
    public int fourCamFlag;
    /**
     * Indexed by the 0..11 delay byte of frame 51. An index above 11 keeps the fallback index 11,
     * so it reports 1000; index 3 reports 200.
     */
    public final int[] delayTable;
    /**
     * Wall-clock time divided into 3000 ms slots. The initial -1 never equals a real slot, so the
     * first clockTask run always sends.
     */
    public long lastClockSlot;
    /**
     * 0 for 24-hour display and 1 for 12-hour display. The initial -1 forces the first send, and
     * any later format switch sends at once, even inside the same time slot.
     */
    public int lastClockFormat;
    /**
     * Setting number passed to the latest sendSetting call. Frame -48 raises callbacks 133/134
     * only when its setting byte equals this value.
     */
    public int lastCommand;
    /**
     * Last side bit seen in frame 112 while its bit 6 is clear. The camera is opened or closed
     * only when that bit changes, not on every frame.
     */
    public int lastSide;
    /**
     * Row of matchTable whose key was last pressed through frame 32. It is kept until the next
     * release frame, which uses it and then resets it.
     */
    public int matchIndex = 255;
    /**
     * Rows of {source byte, key code}. Column 0 is searched for the frame 32 source byte, and
     * column 1 goes to CanbusKeys.setKeyState. For example, source 9 yields key 18.
     */
    public int[][] matchTable;
    /**
     * Current value of setting 65, in the range 0..3. cmd 65 changes it in memory only; it is
     * written to store key 4 once frame -48 acknowledges setting 65 with command 0.
     */
    public int mode;
    /**
     * 0 or 1, persisted under store key 5 and reported as value 150. In frame 112 it selects the
     * side-bit camera logic.
     */
    public static int modeFlagA;
    /**
     * 0 or 1, persisted under store key 6 and reported as value 151. It is only consulted in frame
     * 112 when modeFlagA is 0.
     */
    public static int modeFlagB;
    /**
     * Set to 4 by resetTask and counted down by timerTick. After a reset, the first three ticks
     * only count down, the fourth reaches 0 and sends the time info, and every later tick sends
     * until the next reset.
     */
    public int resetCounter;
    public Runnable resetTask;
    /**
     * Last caller name passed to sendLongText, so textCheckTask only sends when the name changes.
     */
    public String currentText;
    public Runnable sendNameTask;
    public Runnable saveTask;
    /**
     * Source byte 2 of the latest frame 32, compared against column 0 of matchTable.
     */
    public int sourceState;
    public Runnable textCheckTask;
    /**
     * Integer store keyed by small numbers and named after this class. Keys 1..3 hold the levels,
     * key 4 holds mode, and keys 5 and 6 hold modeFlagA and modeFlagB.
     */
    public SharedPreferencesHelper store;
    public Runnable timerTick;
    /**
     * Values from unit-3 records of frame -47, indexed by channel. It is replayed by register for
     * what 140, either all 12 entries or only the first 6 depending on DATA[138].
     */
    public static final int[] presetValues = new int[12];
    /**
     * Values from unit-2 records of frame -47, indexed by the channel byte (0..255 after masking,
     * so every index fits). register replays entries below DATA[144] for what 143.
     */
    public static final int[] presetTable = new int[256];
    public int spare;

    /**
     * Only sets constants and builds the Runnables. None of them run until onInit hands them to
     * notifiers, queues or the countdown helper.
     */
    public CanbusPanel7() {
        this.codeOne = 1;
        this.codeTwo = 2;
        this.codeThree = 3;
        this.codeFour = 4;
        this.codeFive = 5;
        this.codeSix = 6;
        this.lastCommand = -1;
        this.lastSide = 0;
        this.resetCounter = 0;
        this.currentText = "";
        this.cycleCounter = (byte) 10;
        this.lastClockSlot = -1L;
        this.lastClockFormat = -1;
        this.store = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.mode = 0;
        this.delayTable = new int[]{600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
        this.spare = 0;
        // Each inner pair is {source byte, key code}. The search in frame 32 stops at the first
        // row whose source matches.
        this.matchTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{24, 22}};
        this.fourCamFlag = 0;
        // Fired by the phone-number notifier and sends the current number as a short
        // one-byte-per-character text.
        this.sendNameTask = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CanbusPanel7.this.sendShortText(BtState.phoneNumber);
            }
        };
        // Fired by the caller-name notifier. It sends only when the name differs from currentText.
        // A null name is stored as empty; because the empty string never equals null, every later
        // notification with a null name sends empty text again.
        this.textCheckTask = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                boolean changed;
                if (!CanbusPanel7.this.currentText.equals(BtState.callerName)) {
                    CanbusPanel7.this.currentText = BtState.callerName;
                    if (CanbusPanel7.this.currentText == null) {
                        CanbusPanel7.this.currentText = "";
                    }
                    changed = true;
                } else {
                    changed = false;
                }
                if (changed) {
                    CanbusPanel7.this.sendLongText(CanbusPanel7.this.currentText);
                }
            }
        };
        // Fired on ACC-on, and only registered in server-analysis mode. It restarts the countdown
        // and refills its run budget.
        this.saveTask = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CanbusKeys.startCountdown(CanbusPanel7.this.countdownTask);
                CanbusPanel7.this.cycleCounter = (byte) 5;
            }
        };
        this.countdownTask = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CanbusPanel7 canbusPanel7 = CanbusPanel7.this;
                canbusPanel7.cycleCounter = (byte) (canbusPanel7.cycleCounter - 1);
                if (CanbusPanel7.this.cycleCounter > 0) {
                    // Each counted run forwards the ACC state to the MCU. Only while ACC is 1 does
                    // it re-apply the stored modeFlagB (key 6) and modeFlagA (key 5), then send
                    // sendRaw2 with 51 and types 1 and 2, matching the two layouts frame 51
                    // parses.
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    if (DataMain.sAccOn == 1) {
                        CanbusPanel7.this.setModeB(CanbusPanel7.this.store.get(6, 0));
                        CanbusPanel7.this.setModeA(CanbusPanel7.this.store.get(5, 0));
                        CanbusPanel7.this.sendRaw2(51, 1);
                        CanbusPanel7.this.sendRaw2(51, 2);
                        return;
                    }
                    return;
                }
                // The counter reached zero, so the task unregisters itself and restores the budget
                // for the next ACC-on.
                CanbusKeys.remove(this);
                CanbusPanel7.this.cycleCounter = (byte) 5;
            }
        };
        // Shared by the radio frequency, radio band, app-id, audio-owner and step-queue notifiers.
        // Any of them advances the reset countdown.
        this.timerTick = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CanbusPanel7 canbusPanel7 = CanbusPanel7.this;
                int i = canbusPanel7.resetCounter;
                if (i > 0) {
                    canbusPanel7.resetCounter = i - 1;
                }
                if (CanbusPanel7.this.resetCounter == 0) {
                    CommandPackets.sendTimeInfo();
                }
            }
        };
        // Fired by EQ timers D and E. It restarts the four-tick hold on time info and sends the
        // volume frame right away.
        this.resetTask = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CanbusPanel7.this.resetCounter = 4;
                CanbusPanel7.this.sendInitParams();
            }
        };
        this.acRefresh = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                int appId = DataMain.sAppId;
                // 1 when the foreground app id is 8, 9 or 10, otherwise 0.
                int appFlag = (appId == 8 || appId == 9 || appId == 10) ? 1 : 0;
                int phoneState = DataBt.sPhoneState;
                // Phone state 3 maps to 2, 4 to 1, 5 to 4, and anything else to 0.
                int phoneCode = phoneState != 3 ? phoneState != 4 ? phoneState != 5 ? 0 : 4 : 1 : 2;
                // The last byte packs appFlag into bit 6 above phoneCode. For example, app 9
                // during phone state 3 gives (1 << 6) | 2 = 66. The leading -29 is the signed byte
                // form of 227, the header used by the other writes.
                ToolkitDev.writeMcu(-29, -59, 2, 0, (byte) ((appFlag << 6) | phoneCode));
            }
        };
        this.fourCameraCheck = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Sends while any of four conditions holds: DataMain.sHostBackcar is 1, the flag from
                // frame 36 is set, the four-camera app is on top, or its show property is set.
                if (DataMain.sHostBackcar == 1 || CanbusPanel7.this.fourCamFlag == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                    // Queued in onInit only in server-analysis mode, and sent on every pass while
                    // a condition holds.
                    ToolkitDev.writeMcu(227, 144, 2, 41, 0);
                }
            }
        };
        // Added to CanbusUtil's task list in onInit. It sends hour and minute only when the
        // 3-second slot or the 12/24-hour setting has changed since the last send.
        this.clockTask = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                // Milliseconds 9000..11999 all fall in slot 3, so repeated runs within one slot
                // send nothing.
                long cslot = t.toMillis(false) / 3000L;
                int cformat = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
                if (CanbusPanel7.this.lastClockSlot != cslot || CanbusPanel7.this.lastClockFormat != cformat) {
                    CanbusPanel7.this.lastClockSlot = cslot;
                    CanbusPanel7.this.lastClockFormat = cformat;
                    // Bit 7 of the hour byte carries the 12-hour flag. Time.hour stays in 0..23,
                    // so it never reaches bit 7. For example, 14:05 on a 12-hour display sends (1
                    // << 7) | 14 = 142 and 5.
                    ToolkitDev.writeMcu(227, 137, 2, (cformat << 7) | t.hour, t.minute);
                }
            }
        };
    }

    /**
     * A null text sends nothing. Otherwise up to 33 characters follow the five header bytes, each
     * reduced to its low 8 bits. "AB" gives 65 and 66 at indexes 5 and 6 and the terminator at 7,
     * and the rest of the array stays 0.
     */
    public final void sendShortText(String text) {
        if (text != null) {
            int length;
            if (text.length() <= 33) {
                length = text.length();
            } else {
                length = 33;
            }
            int end = length + 5;
            int[] data = new int[37];
            data[0] = -29;
            data[1] = -53;
            data[2] = 34;
            data[3] = 1;
            data[4] = 1;
            // A character above 127 becomes a negative int after the byte cast. For example, code
            // 233 is stored as -23.
            for (int i = 5; i < end; i++) {
                data[i] = (byte) (text.charAt(i - 5) & 255);
            }
            // terminator after the text bytes
            data[end] = -1;
            ToolkitDev.writeMcu(data);
        }
    }

    public static String unescapeUnicode(String theStr) {
        int maxLoops = theStr.length();
        // Each escape shrinks the text, so the output is never longer than the input and this
        // capacity is enough.
        StringBuffer previousString = new StringBuffer(maxLoops);
        int i = 0;
        while (i < maxLoops) {
            int i2 = i + 1;
            char aChar = theStr.charAt(i);
            if (aChar != '\\') {
                previousString.append(aChar);
                i = i2;
            } else {
                i = i2 + 1;
                char aChar2 = theStr.charAt(i2);
                // Four hex digits are read and accumulated four bits at a time. "0042" goes 0, 0,
                // 4, then 0x42 = 66, which appends 'B'.
                if (aChar2 == 'u') {
                    int value = 0;
                    int count = 0;
                    while (count < 4) {
                        int i3 = i + 1;
                        char aChar3 = theStr.charAt(i);
                        switch (aChar3) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                // The digit's code minus 48 gives its value. '4' is 52, so this
                                // adds 4 after the shift.
                                value = ((value << 4) + aChar3) - 48;
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                // Upper-case letters add 10 plus their distance from 'A'. 'C' (67)
                                // adds 12.
                                value = (((value << 4) + 10) + aChar3) - 65;
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                // Lower-case letters use 'a' (97) the same way. 'f' adds 15.
                                value = (((value << 4) + 10) + aChar3) - 97;
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
                        }
                        count++;
                        i = i3;
                    }
                    previousString.append((char) value);
                } else {
                    if (aChar2 == 't') {
                        aChar2 = '\t';
                    } else if (aChar2 == 'r') {
                        aChar2 = '\r';
                    } else if (aChar2 == 'n') {
                        aChar2 = '\n';
                    } else if (aChar2 == 'f') {
                        aChar2 = '\f';
                    }
                    previousString.append(aChar2);
                }
            }
        }
        return previousString.toString();
    }

    /**
     * Unescapes the text first. If unescapeUnicode throws, the trace is printed and nothing is
     * sent. Up to 15 characters are then written as 16-bit pairs after the five header bytes, and
     * the remaining bytes of the 38-entry frame stay 0.
     */
    public final void sendLongText(String text) {
        String result;
        int length;
        try {
            result = unescapeUnicode(text);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (result == null) {
            return;
        }
        if (result.length() <= 15) {
            length = result.length();
        } else {
            length = 15;
        }
        int[] data = new int[38];
        data[0] = -29;
        data[1] = -53;
        data[2] = 34;
        data[3] = 5;
        data[4] = 3;
        int i = 0;
        // each character goes out as two bytes, low byte first
        while (i < length) {
            // Character i lands at indexes 5 + 2i and 6 + 2i. For example, a character 0x4E2D puts
            // 45 (low byte) then 78 (high byte) into its pair, and character 14 fills indexes 33
            // and 34.
            int idx = i * 2;
            int idx2 = idx + 5;
            data[idx2] = (byte) (result.charAt(i) & 255);
            int idx3 = idx + 6;
            data[idx3] = (byte) ((result.charAt(i) >> 8) & 255);
            i++;
        }
        ToolkitDev.writeMcu(data);
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.priority = 1;
        this.settings.order = 0;
        this.settings.option = 0;
        this.store.addTick();
        // Start-up writes go out in this order before any setting is sent. The first bytes 50 and
        // 51 equal the frame numbers parseFrame handles, and 209, 210 and 211 are the unsigned
        // forms of its case labels -47, -46 and -45.
        sendRaw2(50, 0);
        sendRaw2(51, 1);
        sendRaw2(51, 2);
        sendRaw2(209, 1);
        sendRaw2(209, 2);
        sendRaw2(209, 3);
        sendRaw2(210, 0);
        sendRaw2(211, 0);
        // mode is read back from store key 4, defaulting to the current 0, before it is sent as
        // setting 65. This lets the frame -48 acknowledgement persist the same value again.
        this.mode = this.store.get(4, this.mode);
        sendSetting(65, this.mode);
        // Stored levels are sent with the static fields as defaults: key 1 as setting 67, key 3 as
        // 68, and key 2 as 69.
        sendSetting(67, this.store.get(1, levelA));
        sendSetting(68, this.store.get(3, levelC));
        sendSetting(69, this.store.get(2, levelB));
        CanbusUtil.addTask(this.clockTask);
        // These subscriptions must mirror the removals in onRelease. A task left registered would
        // keep writing frames after release.
        BtNotifiers.numberNotifier.addNotify(this.sendNameTask, 1);
        BtNotifiers.callerNameNotifier.addNotify(this.textCheckTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.acRefresh, 1);
        EventMain.NE_APP_ID.addNotify(this.acRefresh, 1);
        EqChannels.timerD.addNotify(this.resetTask, 1);
        EqChannels.timerE.addNotify(this.resetTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.timerTick, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.timerTick, 1);
        EventMain.NE_APP_ID.addNotify(this.timerTick, 1);
        EventMain.NE_AUDIO_OCCUPEID.addNotify(this.timerTick, 1);
        EventMain.stepQueue.addNotify(this.timerTick, 1);
        // The four-camera check and the ACC-on countdown only run in server-analysis mode, the
        // same gate parseFrame applies to frames 32, 34 and 35.
        if (DataCanbus.isAnalysisByServer()) {
            CanbusUtil.addToQueueJ(this.fourCameraCheck);
            EventMain.NE_ACC_ON.addNotify(this.saveTask, 1);
        }
    }

    @Override // app.canbus.BaseModule
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Among codes above 999, only 1005 does anything. Like cmd 64, it swaps 0 and 1 and passes
        // 2 through as setting 64; any other value sends nothing.
        if (what > 999) {
            switch (what) {
                case 1005:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] == 0) {
                            sendSetting(64, 1);
                            return;
                        } else if (ints[0] == 1) {
                            sendSetting(64, 0);
                            return;
                        } else if (ints[0] == 2) {
                            sendSetting(64, 2);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }
        // A null or empty ints sends nothing for any code. Most codes clamp ints[0] in the
        // caller's own array and send it under the same setting number. The 70s and 80s are
        // aliases that translate the value and send it under another setting (for example 80 to 50
        // and 84 to 54).
        switch (what) {
            case 0:
                if (ints != null && ints.length > 0) {
                    // Values are clamped to 0..10, so 15 becomes 10 and -3 becomes 0.
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 10) {
                        ints[0] = 10;
                    }
                    sendSetting(0, ints[0]);
                    return;
                }
                return;
            case 1:
                if (ints != null && ints.length > 0) {
                    // Any nonzero input is normalised to 1 before sending.
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    } else {
                        ints[0] = 0;
                    }
                    sendSetting(1, ints[0]);
                    return;
                }
                return;
            case 2:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    sendSetting(2, ints[0]);
                    return;
                }
                return;
            case 3:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    sendSetting(3, ints[0]);
                    return;
                }
                return;
            case 4:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    sendSetting(4, ints[0]);
                    return;
                }
                return;
            case 5:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    sendSetting(5, ints[0]);
                    return;
                }
                return;
            case 6:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 4) {
                        ints[0] = 4;
                    }
                    sendSetting(6, ints[0]);
                    return;
                }
                return;
            case 7:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    sendSetting(7, ints[0]);
                    return;
                }
                return;
            case 8:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 3) {
                        ints[0] = 3;
                    }
                    sendSetting(8, ints[0]);
                    return;
                }
                return;
            case 9:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    } else {
                        ints[0] = 0;
                    }
                    sendSetting(9, ints[0]);
                    return;
                }
                return;
            case 10:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    } else {
                        ints[0] = 0;
                    }
                    sendSetting(10, ints[0]);
                    return;
                }
                return;
            case 11:
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    sendSetting(11, ints[0]);
                    return;
                }
                return;
            case 12:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    } else {
                        ints[0] = 0;
                    }
                    sendSetting(12, ints[0]);
                    return;
                }
                return;
            case 13:
                if (ints != null && ints.length > 0) {
                    if (ints[0] != 0) {
                        ints[0] = 1;
                    } else {
                        ints[0] = 0;
                    }
                    sendSetting(13, ints[0]);
                    return;
                }
                return;
            case 14:
                if (ints != null && ints.length > 0) {
                    // Codes 14, 15 and 17 ignore the value and always send 0.
                    sendSetting(14, 0);
                    return;
                }
                return;
            case 15:
                if (ints != null && ints.length > 0) {
                    sendSetting(15, 0);
                    return;
                }
                return;
            default:
                switch (what) {
                    case 17:
                        if (ints != null && ints.length > 0) {
                            sendSetting(17, 0);
                            return;
                        }
                        return;
                    case 18:
                        if (ints != null && ints.length > 0) {
                            // Only nonzero values are rewritten to 1, so 0 is sent as is and a
                            // negative input also becomes 1.
                            if (ints[0] != 0) {
                                ints[0] = 1;
                            }
                            sendSetting(18, ints[0]);
                            return;
                        }
                        return;
                    case 19:
                        if (ints != null && ints.length > 0) {
                            if (ints[0] != 0) {
                                ints[0] = 1;
                            } else {
                                ints[0] = 0;
                            }
                            sendSetting(19, ints[0]);
                            return;
                        }
                        return;
                    case 48:
                        if (ints != null && ints.length > 0) {
                            // This setting takes 1..3, so 0 is raised to 1.
                            if (ints[0] < 1) {
                                ints[0] = 1;
                            } else if (ints[0] > 3) {
                                ints[0] = 3;
                            }
                            sendSetting(48, ints[0]);
                            return;
                        }
                        return;
                    case 49:
                        if (ints != null && ints.length > 0) {
                            if (ints[0] < 1) {
                                ints[0] = 1;
                            } else if (ints[0] > 2) {
                                ints[0] = 2;
                            }
                            sendSetting(49, ints[0]);
                            return;
                        }
                        return;
                    case 50:
                        if (ints != null && ints.length > 0) {
                            if (ints[0] < 0) {
                                ints[0] = 0;
                            } else if (ints[0] > 11) {
                                ints[0] = 11;
                            }
                            sendSetting(50, ints[0]);
                            return;
                        }
                        return;
                    case 51:
                        if (ints != null && ints.length > 0) {
                            if (ints[0] < 1) {
                                ints[0] = 1;
                            } else if (ints[0] > 2) {
                                ints[0] = 2;
                            }
                            sendSetting(51, ints[0]);
                            return;
                        }
                        return;
                    case 52:
                        if (ints != null && ints.length > 0) {
                            if (ints[0] < 1) {
                                ints[0] = 1;
                            } else if (ints[0] > 2) {
                                ints[0] = 2;
                            }
                            sendSetting(52, ints[0]);
                            return;
                        }
                        return;
                    case 53:
                        if (ints != null && ints.length > 0) {
                            if (ints[0] < 1) {
                                ints[0] = 1;
                            } else if (ints[0] > 2) {
                                ints[0] = 2;
                            }
                            sendSetting(53, ints[0]);
                            return;
                        }
                        return;
                    case 54:
                        if (ints != null && ints.length > 0) {
                            // Clamped to 0..126, which stays positive after sendSetting's byte
                            // cast.
                            if (ints[0] < 0) {
                                ints[0] = 0;
                            } else if (ints[0] > 126) {
                                ints[0] = 126;
                            }
                            sendSetting(54, ints[0]);
                            return;
                        }
                        return;
                    case 55:
                        if (ints != null && ints.length > 0) {
                            if (ints[0] < 0) {
                                ints[0] = 0;
                            } else if (ints[0] > 11) {
                                ints[0] = 11;
                            }
                            sendSetting(55, ints[0]);
                            return;
                        }
                        return;
                    case 56:
                        if (ints != null && ints.length > 0) {
                            if (ints[0] < 1) {
                                ints[0] = 1;
                            } else if (ints[0] > 2) {
                                ints[0] = 2;
                            }
                            sendSetting(56, ints[0]);
                            return;
                        }
                        return;
                    default:
                        switch (what) {
                            case 64:
                                if (ints != null && ints.length > 0) {
                                    // 0 and 1 are swapped and 2 passes through. The inverse swap
                                    // appears in frame -46 when it reports value 1013.
                                    if (ints[0] == 0) {
                                        sendSetting(64, 1);
                                        return;
                                    } else if (ints[0] == 1) {
                                        sendSetting(64, 0);
                                        return;
                                    } else if (ints[0] == 2) {
                                        sendSetting(64, 2);
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                                return;
                            case 65:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] < 0) {
                                        ints[0] = 0;
                                    } else if (ints[0] > 3) {
                                        ints[0] = 3;
                                    }
                                    // Only the in-memory mode changes here. The stored copy is
                                    // updated when frame -48 reports setting 65 with command 0.
                                    this.mode = ints[0];
                                    sendSetting(65, ints[0]);
                                    return;
                                }
                                return;
                            case 66:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] < 0) {
                                        ints[0] = 0;
                                    } else if (ints[0] > 2) {
                                        ints[0] = 2;
                                    }
                                    sendSetting(66, ints[0]);
                                    return;
                                }
                                return;
                            case 67:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] < 0) {
                                        ints[0] = 0;
                                    } else if (ints[0] > 10) {
                                        ints[0] = 10;
                                    }
                                    sendSetting(67, ints[0]);
                                    return;
                                }
                                return;
                            case 68:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] < 0) {
                                        ints[0] = 0;
                                    } else if (ints[0] > 10) {
                                        ints[0] = 10;
                                    }
                                    sendSetting(68, ints[0]);
                                    return;
                                }
                                return;
                            case 69:
                                if (ints != null && ints.length > 0) {
                                    if (ints[0] < 0) {
                                        ints[0] = 0;
                                    } else if (ints[0] > 10) {
                                        ints[0] = 10;
                                    }
                                    sendSetting(69, ints[0]);
                                    return;
                                }
                                return;
                            case 70:
                                if (ints != null && ints.length > 0) {
                                    // The switch maps nonzero to 2 and zero to 1, sent as setting
                                    // 53.
                                    if (ints[0] != 0) {
                                        ints[0] = 2;
                                    } else {
                                        ints[0] = 1;
                                    }
                                    sendSetting(53, ints[0]);
                                    return;
                                }
                                return;
                            case 71:
                                if (ints != null && ints.length > 0) {
                                    // 1 and 2 pass through and every other value, including 0,
                                    // becomes 3, sent as setting 48.
                                    if (ints[0] == 2) {
                                        ints[0] = 2;
                                    } else if (ints[0] == 1) {
                                        ints[0] = 1;
                                    } else {
                                        ints[0] = 3;
                                    }
                                    sendSetting(48, ints[0]);
                                    return;
                                }
                                return;
                            case 72:
                                if (ints != null && ints.length > 0) {
                                    // Only 0 and 10000 are accepted, sending 1 or 2 for setting
                                    // 56; any other value sends nothing. 10000 matches the value
                                    // frame -47 reports when its second byte is 16.
                                    if (ints[0] == 0) {
                                        sendSetting(56, 1);
                                        return;
                                    }
                                    if (ints[0] == 10000) {
                                        sendSetting(56, 2);
                                        return;
                                    }
                                }
                                return;
                            case 73:
                                if (ints != null && ints.length > 0) {
                                    // Nonzero sends 1 and zero sends 2 for setting 49.
                                    if (ints[0] != 0) {
                                        sendSetting(49, 1);
                                        return;
                                    }
                                    sendSetting(49, 2);
                                }
                                return;
                            default:
                                switch (what) {
                                    case 80:
                                        if (ints != null && ints.length > 0) {
                                            if (ints[0] < 0) {
                                                ints[0] = 0;
                                            } else if (ints[0] > 11) {
                                                ints[0] = 11;
                                            }
                                            sendSetting(50, ints[0]);
                                            return;
                                        }
                                        return;
                                    case 81:
                                        if (ints != null && ints.length > 0) {
                                            // Nonzero sends 1 and zero sends 2 for setting 51.
                                            // Code 83 does the same for setting 52.
                                            if (ints[0] != 0) {
                                                ints[0] = 1;
                                            } else {
                                                ints[0] = 2;
                                            }
                                            sendSetting(51, ints[0]);
                                            return;
                                        }
                                        return;
                                    case 82:
                                        if (ints != null && ints.length > 0) {
                                            if (ints[0] < 0) {
                                                ints[0] = 0;
                                            } else if (ints[0] > 11) {
                                                ints[0] = 11;
                                            }
                                            sendSetting(55, ints[0]);
                                            return;
                                        }
                                        return;
                                    case 83:
                                        if (ints != null && ints.length > 0) {
                                            if (ints[0] != 0) {
                                                ints[0] = 1;
                                            } else {
                                                ints[0] = 2;
                                            }
                                            sendSetting(52, ints[0]);
                                            return;
                                        }
                                        return;
                                    case 84:
                                        if (ints != null && ints.length > 0) {
                                            if (ints[0] < 0) {
                                                ints[0] = 0;
                                            } else if (ints[0] > 126) {
                                                ints[0] = 126;
                                            }
                                            sendSetting(54, ints[0]);
                                            return;
                                        }
                                        return;
                                    case 100:
                                        // A single value goes out as sendRaw2(51, v). Two or more
                                        // values use the first two as both bytes, and any extras
                                        // are ignored.
                                        if (ints != null) {
                                            if (ints.length == 1) {
                                                sendRaw2(51, ints[0]);
                                                return;
                                            } else {
                                                if (ints.length > 1) {
                                                    sendRaw2(ints[0], ints[1]);
                                                    return;
                                                }
                                                return;
                                            }
                                        }
                                        return;
                                    case 102:
                                        if (ints != null && ints.length > 0) {
                                            // setModeA clamps to 0..1, reports the flag and
                                            // persists it. Code 103 does the same through
                                            // setModeB.
                                            setModeA(ints[0]);
                                            return;
                                        }
                                        return;
                                    case 103:
                                        if (ints != null && ints.length > 0) {
                                            setModeB(ints[0]);
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                        }
                }
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        // Always returns null, so nothing is served through get.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback requestor, int what, int type) {
        // Replays current state to a newly registered callback for what 0..151. Most codes send
        // DATA[what] directly, while 140 and 143 replay their tables one {index, value} pair per
        // call.
        if (what >= 0 && what < 152) {
            if (what != 140) {
                if (what != 143) {
                    ModuleCallbackList.update(requestor, what, DataCanbus.DATA[what]);
                    return;
                }
                // The count comes from DATA[144], which unit-2 records of frame -47 clamp to 127,
                // so only indexes 0..126 are replayed.
                for (int i = 0; i < DataCanbus.DATA[144]; i++) {
                    ModuleCallbackList.update(requestor, what, new int[]{i, presetTable[i]}, null, null);
                }
                return;
            }
            // With DATA[138] at 0, all 12 presetValues entries are replayed; any other value
            // replays only the first 6.
            if (DataCanbus.DATA[138] == 0) {
                for (int i2 = 0; i2 < 12; i2++) {
                    ModuleCallbackList.update(requestor, what, new int[]{i2, presetValues[i2]}, null, null);
                }
                return;
            }
            for (int i3 = 0; i3 < 6; i3++) {
                ModuleCallbackList.update(requestor, what, new int[]{i3, presetValues[i3]}, null, null);
            }
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int start, int len) {
        // Dispatches on the first byte as a signed Java byte, so frames 0xD0..0xD3 arrive as
        // -48..-45. Payload fields are read from start + 2 onward.
        switch (data[start]) {
            case 41:
                // Bytes 2 and 3 form a signed 16-bit steering value that is passed to CanbusUtil
                // together with its fixed arguments.
                CanbusUtil.sendSteerAngleSigned16(data[start + 2], data[start + 3], true, 4608);
                return;
            case 112: {
                int idx = start + 3;
                // Bit 6 of byte 3 drives every branch below. Nothing happens while
                // DataMain.sHostBackcar is nonzero.
                int bit6 = (data[idx] >> 6) & 1;
                // With modeFlagA on and bit 6 set, the side bit (bit 7 for a left-hand driver, bit
                // 3 otherwise) decides. When it is 1, the camera is opened if not already on top;
                // when it is 0, the camera toggles. lastSide is not updated on this path.
                if (modeFlagA == 1) {
                    if (DataMain.sHostBackcar == 0) {
                        if (bit6 == 1) {
                            if (DataCanbus.sDriverOnRight == 0) {
                                if (((data[idx] >> 7) & 1) == 1) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusUtil.openRightCamera();
                                    }
                                } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusUtil.openRightCamera();
                                } else {
                                    CanbusUtil.closeRightCamera();
                                }
                            } else if (((data[idx] >> 3) & 1) == 1) {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusUtil.openRightCamera();
                                }
                            } else if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusUtil.openRightCamera();
                            } else {
                                CanbusUtil.closeRightCamera();
                            }
                        } else if (DataCanbus.sDriverOnRight == 0) {
                            if (this.lastSide != ((data[idx] >> 7) & 1)) {
                                int side = (data[idx] >> 7) & 1;
                                this.lastSide = side;
                                if (side == 1) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusUtil.openRightCamera();
                                    }
                                } else if (side == 0 && JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusUtil.closeRightCamera();
                                }
                            }
                        } else if (this.lastSide != ((data[idx] >> 3) & 1)) {
                            int side = (data[idx] >> 3) & 1;
                            this.lastSide = side;
                            if (side == 1) {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusUtil.openRightCamera();
                                }
                            } else if (side == 0 && JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusUtil.closeRightCamera();
                            }
                        }
                    }
                } else if (DataMain.sHostBackcar == 0 && modeFlagB == 1 && bit6 == 1) {
                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusUtil.openRightCamera();
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusUtil.closeRightCamera();
                    }
                }
                return;
            }
            case 50: {
                // The bytes stay signed, but each field is masked after the shift, so sign
                // extension never leaks in. Byte 0xB5 is -75; -75 >> 6 is -2, and & 3 gives 2,
                // which matches bits 7..6 of 10110101.
                int value18 = data[start + 2];
                CanbusUtil.sendValue(116, (value18 >> 6) & 3);
                CanbusUtil.sendValue(117, (value18 >> 4) & 3);
                CanbusUtil.sendValue(118, value18 & 15);
                int value19 = data[start + 3];
                CanbusUtil.sendValue(119, (value19 >> 7) & 1);
                CanbusUtil.sendValue(120, (value19 >> 4) & 7);
                CanbusUtil.sendValue(121, (value19 >> 2) & 3);
                CanbusUtil.sendValue(122, (value19 >> 0) & 3);
                int value20 = data[start + 4];
                CanbusUtil.sendValue(123, (value20 >> 7) & 1);
                CanbusUtil.sendValue(124, (value20 >> 4) & 3);
                int value21 = data[start + 5];
                CanbusUtil.sendValue(125, (value21 >> 7) & 1);
                CanbusUtil.sendValue(126, (value21 >> 6) & 1);
                return;
            }
            case 51: {
                // Byte 2 picks the layout. Type 1 and type 2 report different counters but share
                // the flag byte and delay byte fields.
                int type2 = data[start + 2];
                int value22 = 11;
                switch (type2) {
                    case 1: {
                        CanbusUtil.sendValue(98, data[start + 3] & 255);
                        // Two bytes combine big-endian, and the masks strip sign extension. For
                        // example, bytes 0x12 and 0x34 give 4660, and 0xFF 0xFF gives 65535 rather
                        // than -1.
                        CanbusUtil.sendValue(99, ((data[start + 4] << 8) & 65280) | (data[start + 5] & 255));
                        CanbusUtil.sendValue(100, ((data[start + 6] << 8) & 65280) | (data[start + 7] & 255));
                        CanbusUtil.sendValue(101, ((data[start + 8] << 8) & 65280) | (data[start + 9] & 255));
                        // Three-byte values use the same masking, so the result lies in
                        // 0..16777215.
                        CanbusUtil.sendValue(102, ((data[start + 10] << 16) & 16711680) | ((data[start + 11] << 8) & 65280) | (data[start + 12] & 255));
                        CanbusUtil.sendValue(103, ((data[start + 13] << 8) & 65280) | (data[start + 14] & 255));
                        int flags = data[start + 15];
                        CanbusUtil.sendValue(104, flags & 3);
                        CanbusUtil.sendValue(105, (flags >> 2) & 3);
                        CanbusUtil.sendValue(106, (flags >> 4) & 3);
                        CanbusUtil.sendValue(107, (flags >> 6) & 1);
                        CanbusUtil.sendValue(108, (flags >> 7) & 1);
                        // Delay index 0..11 selects delayTable directly; anything above keeps the
                        // fallback 11 and reports 1000.
                        int ix = data[start + 16] & 255;
                        if (ix < 0) {
                            value22 = 0;
                        } else if (ix <= 11) {
                            value22 = ix;
                        }
                        CanbusUtil.sendValue(109, this.delayTable[value22]);
                        return;
                    }
                    case 2: {
                        CanbusUtil.sendValue(110, ((data[start + 3] << 16) & 16711680) | ((data[start + 4] << 8) & 65280) | (data[start + 5] & 255));
                        CanbusUtil.sendValue(111, ((data[start + 6] << 8) & 65280) | (data[start + 7] & 255));
                        CanbusUtil.sendValue(112, ((data[start + 8] << 16) & 16711680) | ((data[start + 9] << 8) & 65280) | (data[start + 10] & 255));
                        CanbusUtil.sendValue(113, ((data[start + 11] << 8) & 65280) | (data[start + 12] & 255));
                        CanbusUtil.sendValue(114, ((data[start + 13] << 16) & 16711680) | ((data[start + 14] << 8) & 65280) | (data[start + 15] & 255));
                        CanbusUtil.sendValue(115, ((data[start + 16] << 8) & 65280) | (data[start + 17] & 255));
                        int flags = data[start + 18];
                        CanbusUtil.sendValue(104, flags & 3);
                        CanbusUtil.sendValue(105, (flags >> 2) & 3);
                        CanbusUtil.sendValue(106, (flags >> 4) & 3);
                        CanbusUtil.sendValue(107, (flags >> 6) & 1);
                        CanbusUtil.sendValue(108, (flags >> 7) & 1);
                        // Same delay decoding as type 1, taken from byte 19 because this layout is
                        // longer.
                        int index2 = data[start + 19] & 255;
                        if (index2 < 0) {
                            value22 = 0;
                        } else if (index2 <= 11) {
                            value22 = index2;
                        }
                        CanbusUtil.sendValue(109, this.delayTable[value22]);
                        return;
                    }
                    default:
                        return;
                }
            }
            case -48: {
                // The setting byte is compared with lastCommand, so an acknowledgement only raises
                // a callback for the most recently sent setting. Command 2 raises callback 133 and
                // command 1 raises callback 134.
                int setting = data[start + 2];
                int cmd = data[start + 3];
                if (this.lastCommand == setting) {
                    if (cmd == 2) {
                        ModuleCallbackList.update(DataCanbus.MCLS, 133, new int[]{1}, null, null);
                    } else if (cmd == 1) {
                        ModuleCallbackList.update(DataCanbus.MCLS, 134, new int[]{1}, null, null);
                    }
                }
                // Setting 65 acknowledged with command 0 persists the in-memory mode and reports
                // it as value 132.
                if (setting == 65 && cmd == 0) {
                    setMode(this.mode);
                    CanbusUtil.sendValue(132, this.mode);
                }
                return;
            }
            case -47: {
                // One frame carries a record kind in byte 2: 1 for a current value, 2 for a table
                // entry, 3 for a preset. Every DATA slot or table cell is written, and its
                // callback raised, only when the value changes.
                int unit = data[start + 2] & 255;
                int dsp = data[start + 3] & 255;
                // Byte 3 is 0 or 16 in the values handled here, and 16 is reported as 10000. Any
                // other value passes through unchanged.
                if (dsp == 0) {
                    dsp = 0;
                } else if (dsp == 16) {
                    dsp = 10000;
                }
                int flag0 = data[start + 4] & 255;
                int flag1 = data[start + 5] & 255;
                int flag2 = data[start + 6] & 255;
                int ch = data[start + 7] & 255;
                int index = data[start + 8] & 255;
                int[] states = DataCanbus.DATA;
                if (states[138] != dsp) {
                    states[138] = dsp;
                    ModuleCallbackList.update(DataCanbus.MCLS, 138, new int[]{dsp}, null, null);
                }
                // Bits 7, 5 and 4 of flag2 feed slots 147, 145 and 146 for every record kind.
                int value6 = (flag2 & 128) != 0 ? 1 : 0;
                if (states[147] != value6) {
                    states[147] = value6;
                    ModuleCallbackList.update(DataCanbus.MCLS, 147, new int[]{value6}, null, null);
                }
                int value7 = (flag2 & 32) != 0 ? 1 : 0;
                if (states[145] != value7) {
                    states[145] = value7;
                    ModuleCallbackList.update(DataCanbus.MCLS, 145, new int[]{value7}, null, null);
                }
                int value8 = (flag2 & 16) != 0 ? 1 : 0;
                if (states[146] != value8) {
                    states[146] = value8;
                    ModuleCallbackList.update(DataCanbus.MCLS, 146, new int[]{value8}, null, null);
                }
                if (unit == 1) {
                    // Value is flag1 << 8 | flag0, multiplied by 10 when dsp is 0. For example,
                    // 0x03 and 0xE8 give 1000, or 10000.
                    int value9 = (flag1 << 8) | flag0;
                    if (dsp == 0) {
                        value9 *= 10;
                    }
                    if (states[137] != value9) {
                        states[137] = value9;
                        ModuleCallbackList.update(DataCanbus.MCLS, 137, new int[]{value9}, null, null);
                    }
                    // The low nibble of flag2 is reduced by one, so a nibble of 0 is stored as -1.
                    int i2 = (flag2 & 15) - 1;
                    if (states[139] != i2) {
                        states[139] = i2;
                        ModuleCallbackList.update(DataCanbus.MCLS, 139, new int[]{i2}, null, null);
                    }
                }
                // Preset record: the count (1..255) is capped at 127 and stored in slot 142, and
                // the channel is limited to count - 1. For example, count 6 with channel 9 writes
                // entry 5. Entries at 12 or above are dropped.
                if (unit == 3 && index > 0) {
                    int value3 = index;
                    if (value3 < 0) {
                        value3 = 0;
                    } else if (value3 > 127) {
                        value3 = 127;
                    }
                    if (states[142] != value3) {
                        states[142] = value3;
                        ModuleCallbackList.update(DataCanbus.MCLS, 142, new int[]{value3}, null, null);
                    }
                    int value4;
                    if (ch < 0) {
                        value4 = 0;
                    } else if (ch > value3 - 1) {
                        value4 = value3 - 1;
                    } else {
                        value4 = ch;
                    }
                    int value10 = (flag1 << 8) | flag0;
                    if (dsp == 0) {
                        value10 *= 10;
                    }
                    if (value4 < presetValues.length && presetValues[value4] != value10) {
                        presetValues[value4] = value10;
                        ModuleCallbackList.update(DataCanbus.MCLS, 140, new int[]{value4, value10}, null, null);
                    }
                }
                // Table record: the count goes to slot 144, and the channel (0..255) indexes
                // presetTable. The callback carries a third value, 1 when any low-nibble bit of
                // flag2 is set, but that flag is neither stored nor replayed by register.
                if (unit == 2 && index > 0) {
                    int value = index;
                    if (value < 0) {
                        value = 0;
                    } else if (value > 127) {
                        value = 127;
                    }
                    if (states[144] != value) {
                        states[144] = value;
                        ModuleCallbackList.update(DataCanbus.MCLS, 144, new int[]{value}, null, null);
                    }
                    int value2 = ch;
                    if (value2 < 0) {
                        value2 = 0;
                    }
                    int value11 = flag2 & 15;
                    if (value11 != 0) {
                        value11 = 1;
                    }
                    int value12 = (flag1 << 8) | flag0;
                    if (dsp == 0) {
                        value12 *= 10;
                    }
                    if (presetTable[value2] != value12) {
                        presetTable[value2] = value12;
                        ModuleCallbackList.update(DataCanbus.MCLS, 143, new int[]{value2, value12, value11}, null, null);
                    }
                }
                return;
            }
            case -46: {
                // Bit 7 goes to value 131. Bits 6..5 give 0 → 1, 1 → 0 and 2 → 2 on value 1013,
                // and 3 sends nothing.
                int value = data[start + 2];
                CanbusUtil.sendValue(131, (value >> 7) & 1);
                int sel = (value >> 5) & 3;
                if (sel == 0) {
                    CanbusUtil.sendValue(1013, 1);
                } else if (sel == 1) {
                    CanbusUtil.sendValue(1013, 0);
                } else if (sel == 2) {
                    CanbusUtil.sendValue(1013, 2);
                }
                return;
            }
            case -45: {
                // Byte 2 above 2 keeps the fallback 2 and is reported as 127. The three levels are
                // clamped to 0..10 and persisted through their setters before being reported as
                // 128, 129 and 130.
                int raw = data[start + 2] & 255;
                int first = 2;
                if (raw < 0) {
                    first = 0;
                } else if (raw <= 2) {
                    first = raw;
                }
                CanbusUtil.sendValue(127, first);
                int valueA = data[start + 3] & 255;
                if (valueA < 0) {
                    valueA = 0;
                } else if (valueA > 10) {
                    valueA = 10;
                }
                setLevelA(valueA);
                CanbusUtil.sendValue(128, valueA);
                int valueC = data[start + 4] & 255;
                if (valueC < 0) {
                    valueC = 0;
                } else if (valueC > 10) {
                    valueC = 10;
                }
                setLevelC(valueC);
                CanbusUtil.sendValue(129, valueC);
                int rawB = data[start + 5] & 255;
                int valueB = 10;
                if (rawB < 0) {
                    valueB = 0;
                } else if (rawB <= 10) {
                    valueB = rawB;
                }
                setLevelB(valueB);
                CanbusUtil.sendValue(130, valueB);
                return;
            }
            case 32:
                // Steering-key frame: the source byte is looked up in matchTable, and byte 3 tells
                // a press (nonzero) from a release (0).
                if (DataCanbus.isAnalysisByServer()) {
                    this.sourceState = data[start + 2] & 255;
                    int state = data[start + 3] & 255;
                    int i3 = 0;
                    // The linear search ends with i3 equal to the table length when no row
                    // matches, so the press path below sends nothing.
                    while (i3 < this.matchTable.length) {
                        if (this.sourceState != this.matchTable[i3][0]) {
                            i3++;
                            continue;
                        }
                        if (this.sourceState != 0) {
                            this.matchIndex = i3;
                        }
                        break;
                    }
                    // A press sends key state 0 for the matched row and remembers it in
                    // matchIndex. A release sends state 1 for the remembered key, whatever source
                    // byte the release carries, then clears matchIndex. For example, source 3
                    // pressed sends key 4 with 0, and the next release sends key 4 with 1.
                    if (this.sourceState != 10) {
                        if (state != 0) {
                            if (i3 < this.matchTable.length) {
                                CanbusKeys.setKeyState(this.matchTable[i3][1], 0);
                            }
                        } else {
                            int i4 = this.matchIndex;
                            // 255 marks that no key is held
                            if (i4 < this.matchTable.length && i4 != 255) {
                                CanbusKeys.setKeyState(this.matchTable[i4][1], 1);
                            }
                            this.matchIndex = 255;
                        }
                    } else if (state == 1) {
                        if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                            CanbusKeys.setKeyState(26, 0);
                            CanbusKeys.setKeyState(26, 1);
                        } else {
                            CanbusKeys.setKeyState(6, 0);
                            CanbusKeys.setKeyState(6, 1);
                        }
                    }
                    return;
                }
                return;
            case 33: {
                // Bits of bytes 2 and 3 become the flags 10..20. The low nibble of byte 3 is
                // capped at 7 before being reported as 21.
                int value13 = data[start + 2];
                CanbusUtil.sendValue(10, (value13 >> 7) & 1);
                CanbusUtil.sendValue(11, (value13 >> 6) & 1);
                CanbusUtil.sendValue(12, (value13 & 32) != 0 ? 1 : 0);
                CanbusUtil.sendValue(13, (value13 >> 3) & 1);
                CanbusUtil.sendValue(14, (value13 >> 2) & 1);
                CanbusUtil.sendValue(16, (value13 >> 0) & 1);
                int value14 = data[start + 3];
                CanbusUtil.sendValue(18, (value14 >> 7) & 1);
                CanbusUtil.sendValue(19, (value14 >> 6) & 1);
                CanbusUtil.sendValue(20, (value14 >> 5) & 1);
                int type = value14 & 15;
                if (type > 7) {
                    type = 7;
                }
                CanbusUtil.sendValue(21, type);
                int first = data[start + 4];
                int second = data[start + 5];
                // When the system property is set, bytes 4 and 5 are swapped before being reported
                // as 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    first = data[start + 5];
                    second = data[start + 4];
                }
                // -3 for 0xFF, -2 for 0
                if ((data[start + 6] & 2) == 0) {
                    if (first != -1) {
                        if (first != 0) {
                            CanbusUtil.sendValue(27, first & 255);
                        } else {
                            CanbusUtil.sendValue(27, -2);
                        }
                    } else {
                        CanbusUtil.sendValue(27, -3);
                    }
                }
                // Same gate as the block above: when bit 1 of byte 6 is set, neither 27 nor 28 is
                // updated. Values 1..254 arrive signed and are unmasked by & 255.
                if ((data[start + 6] & 2) == 0) {
                    if (second != -1) {
                        if (second != 0) {
                            CanbusUtil.sendValue(28, second & 255);
                        } else {
                            CanbusUtil.sendValue(28, -2);
                        }
                    } else {
                        CanbusUtil.sendValue(28, -3);
                    }
                }
                int value15 = data[start + 6];
                CanbusUtil.sendValue(65, (value15 >> 7) & 1);
                CanbusUtil.sendValue(37, (value15 >> 0) & 1);
                return;
            }
            case 34:
                if (DataCanbus.isAnalysisByServer()) {
                    // Rear sensor bytes 1..4 map through mapSourceCode. For example, 2 gives 3 and
                    // 0 gives 15 before the values go to HandlerMain.
                    int flagOne = data[start + 2] & 255;
                    int flagTwo = data[start + 3] & 255;
                    int flagThree = data[start + 4] & 255;
                    int flagFour = data[start + 5] & 255;
                    int levelOne = mapSourceCode(flagOne);
                    int levelTwo = mapSourceCode(flagTwo);
                    int levelThree = mapSourceCode(flagThree);
                    int levelFour = mapSourceCode(flagFour);
                    HandlerMain.radarRl(levelOne);
                    HandlerMain.radarRml(levelTwo);
                    HandlerMain.radarRmr(levelThree);
                    HandlerMain.radarRr(levelFour);
                    return;
                }
                return;
            case 35:
                if (DataCanbus.isAnalysisByServer()) {
                    int levelOne2 = data[start + 2] & 255;
                    int levelTwo2 = data[start + 3] & 255;
                    int levelThree2 = data[start + 4] & 255;
                    int levelFour2 = data[start + 5] & 255;
                    // All four bytes being zero clears the active flag. Any change from the
                    // previous four values, while DataMain.sHostBackcar is 0, sets the flag and restarts
                    // the CommandPackets countdown at 4.
                    if (levelOne2 == 0 && levelTwo2 == 0 && levelThree2 == 0 && levelFour2 == 0) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != levelOne2 || CommandPackets.RadarFml != levelTwo2 || CommandPackets.RadarFmr != levelThree2 || CommandPackets.RadarFr != levelFour2) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.startCountdown(CommandPackets.countdownTask);
                    }
                    CommandPackets.RadarFl = levelOne2;
                    CommandPackets.RadarFml = levelTwo2;
                    CommandPackets.RadarFmr = levelThree2;
                    CommandPackets.RadarFr = levelFour2;
                    HandlerMain.radarFl(mapSourceCode(levelOne2 & 255));
                    HandlerMain.radarFml(mapSourceCode(levelTwo2 & 255));
                    HandlerMain.radarFmr(mapSourceCode(levelThree2 & 255));
                    HandlerMain.radarFr(mapSourceCode(levelFour2 & 255));
                    return;
                }
                return;
            case 36: {
                // Bits 6 and 7 feed values 1 and 2, swapped for a right-hand driver. Bits 4, 5, 3
                // and 2 go to values 3, 4, 5 and 0 respectively.
                int value16 = data[start + 2];
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendValue(1, (value16 >> 6) & 1);
                    CanbusUtil.sendValue(2, (value16 >> 7) & 1);
                } else {
                    CanbusUtil.sendValue(1, (value16 >> 7) & 1);
                    CanbusUtil.sendValue(2, (value16 >> 6) & 1);
                }
                CanbusUtil.sendValue(3, (value16 >> 4) & 1);
                CanbusUtil.sendValue(4, (value16 >> 5) & 1);
                CanbusUtil.sendValue(5, (value16 >> 3) & 1);
                CanbusUtil.sendValue(0, (value16 >> 2) & 1);
                this.fourCamFlag = data[start + 3] & 1;
                return;
            }
            case 37:
                DataCanbus.isAnalysisByServer();
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Removes the subscriptions onInit made and unregisters the ACC countdown. After this,
        // notifier events no longer reach this object's tasks.
        this.store.removeTick();
        CanbusUtil.removeFromQueueJ(this.clockTask);
        CanbusUtil.removeTask(this.fourCameraCheck);
        EventMain.NE_ACC_ON.removeNotify(this.saveTask);
        CanbusKeys.remove(this.countdownTask);
        BtNotifiers.numberNotifier.removeNotify(this.sendNameTask);
        BtNotifiers.callerNameNotifier.removeNotify(this.textCheckTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.acRefresh);
        EventMain.NE_APP_ID.removeNotify(this.acRefresh);
        EqChannels.timerD.removeNotify(this.resetTask);
        EqChannels.timerE.removeNotify(this.resetTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.timerTick);
        EventRadio.NE_RADIO_BAND.removeNotify(this.timerTick);
        EventMain.NE_APP_ID.removeNotify(this.timerTick);
        EventMain.NE_AUDIO_OCCUPEID.removeNotify(this.timerTick);
        EventMain.stepQueue.removeNotify(this.timerTick);
    }

    // 1..4 map to 0, 3, 6, 9; anything else (including 0) to 15
    public final int mapSourceCode(int flag) {
        if (flag == 0) {
            return 15;
        }
        if (flag != 1) {
            if (flag != 2) {
                if (flag != 3) {
                    if (flag != 4) {
                        return 15;
                    }
                    return 9;
                }
                return 6;
            }
            return 3;
        }
        return 0;
    }

    /**
     * The frame value is DataSound.sVolDst, or 128 when loopIndex is 1 or the filtered value
     * is 0.
     */
    public final void sendInitParams() {
        // Builds the frame {227, 196, 1, volume}. The clamp of DataSound.sVolDst to 36 happens
        // after the value is taken, so a volume of 40 is sent as 40 this time and only later calls
        // see 36.
        int[] iArr = new int[3];
        iArr[0] = 196;
        iArr[1] = 1;
        int filtered;
        if (DataSound.sMuteSrc != 1 && (filtered = DataSound.sVolDst) != 0) {
            iArr[2] = filtered;
        } else {
            iArr[2] = 128;
        }
        if (DataSound.sVolDst > 36) {
            DataSound.sVolDst = 36;
        }
        // Prepends the 227 header to the three-element body.
        int[] buffer = new int[4];
        buffer[0] = 227;
        for (int i2 = 0; i2 < 3; i2++) {
            buffer[i2 + 1] = iArr[i2];
        }
        ToolkitDev.writeMcu(buffer);
    }

    public final void sendSetting(int k, int m) {
        // lastCommand is recorded before the write so that a fast acknowledgement in frame -48
        // matches. k and m are cast to bytes, so 200 would go out as -56.
        this.lastCommand = k;
        ToolkitDev.writeMcu(227, -58, 3, (byte) k, (byte) m, 0);
    }

    public final void sendRaw2(int a, int b) {
        // Two-byte raw frame with the -112 command byte. cmd 100 and the start-up and ACC paths
        // use it.
        ToolkitDev.writeMcu(227, -112, 2, (byte) a, (byte) b);
    }

    public final void setModeB(int value) {
        // The flag is clamped to 0..1, reported as 151, and written to store key 6 only when it
        // differs from the stored value.
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        modeFlagB = value;
        CanbusUtil.sendValue(151, value);
        if (this.store.get(6, 0) != modeFlagB) {
            this.store.putDelay(6, modeFlagB);
        }
    }

    public final void setModeA(int value) {
        // The flag is clamped to 0..1, reported as 150, and written to store key 5 only when it
        // differs.
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        modeFlagA = value;
        CanbusUtil.sendValue(150, value);
        if (this.store.get(5, 0) != modeFlagA) {
            this.store.putDelay(5, modeFlagA);
        }
    }

    public final void setLevelA(int value) {
        levelA = value;
        // The comparison uses a default of 10. With nothing stored, a level of 10 is not written,
        // but onInit still reads key 1 with levelA as its default.
        if (this.store.get(1, 10) != levelA) {
            this.store.putDelay(1, levelA);
        }
    }

    public final void setLevelB(int value) {
        levelB = value;
        // Compared with a default of -2, which lies outside the 0..10 range. With nothing stored,
        // the first level seen is therefore always written.
        if (this.store.get(2, -2) != levelB) {
            this.store.putDelay(2, levelB);
        }
    }

    public final void setLevelC(int value) {
        levelC = value;
        // Same rule as setLevelB: with nothing stored under key 3, the first level is always
        // written.
        if (this.store.get(3, -2) != levelC) {
            this.store.putDelay(3, levelC);
        }
    }

    public final void setMode(int value) {
        this.mode = value;
        // Called from the frame -48 acknowledgement of setting 65. Key 4 is written only when the
        // mode differs from the stored value, with a default of 0.
        if (this.store.get(4, 0) != this.mode) {
            this.store.putDelay(4, this.mode);
        }
    }
}
