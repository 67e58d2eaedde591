/*
 * Decodes incoming bus frames and sends display, time and source frames back through
 * ToolkitDev.writeMcu. onInit picks per-source settings. It registers refreshRunnable with the
 * ACC-on, app-id and radio events and resetRunnable with ACC-on; onRelease removes these along
 * with the queued syncTimeRunnable. parseFrame dispatches on the second frame byte: payload bits
 * become numbered params through CanbusFactory, steering and knob codes become key presses and
 * releases through ControlHub.CanbusKeys, and parking tips become delayed speech and toasts. A key
 * release depends on the table index remembered from its press frame. Speech depends on ttsText
 * being read when the delayed send runs, not when it is queued.
 */
package module.canbus;

import module.radio.DataRadio;
import com.valdetra.ipc.ModuleObject;
import app.canbus.*;

import app.DataApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.Toast;

import app.App;
import app.canbus2.CommandPackets;
import app.canbus2.ControlHub;
import app.ObjApp;
import module.dvd.DataDvd;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.radio.EventRadio;
import util.JumpPage;
import util.HandlerUI;
import util.ModuleCallbackList;
import util.HandlerRemove;
import util.NotifyEvent;

import java.util.List;

/**
 * Car-bus module that turns incoming frames into params, keys, spoken tips and radar levels, and
 * sends a display frame and a periodic source frame back over the serial link. State lives in
 * instance fields, except the toast and its text, which are static.
 */
public class CAR_0443_WC2_YingFeiNiDi_GX50 extends BaseModule {
    /**
     * Pairs of {incoming code, key sent}. Lookup is a linear scan that stops at the first match,
     * so column 0 must stay unique; several codes may share one key.
     */
    public int[][] codeTable;
    /**
     * Same layout as codeTable, used by frame 33. Codes 18, 55 and 57 open screens in parseFrame,
     * so their key column is never read.
     */
    public int[][] subCodeTable;
    /**
     * Text for the next spoken tip. showTip writes it, the delayed send reads it, and a timer
     * clears it 10 s after sending. parseFrame compares it by reference with the newly chosen tip
     * to skip a repeat.
     */
    public String ttsText;
    /**
     * Tip chosen by the latest frame whose second byte is -24. Only that case writes or reads it,
     * and it is set back to null at the start of every such frame.
     */
    public String tipText;
    /**
     * Static, so one toast is shared by every instance of this class. showToastRunnable creates it
     * on first use and reuses it after that.
     */
    public static Toast toast;
    /**
     * Last message passed to showToast, read by showToastRunnable only when it runs. Two calls
     * before the runnable runs show only the later text.
     */
    public static String toastText;

    /**
     * Unsigned code from byte 4 of the latest frame 17. It is written before the codeTable scan
     * and only that scan reads it.
     */
    public int lastCode = 0;
    /**
     * Unsigned key code from byte 2 of the latest frame 33. It drives both the subCodeTable scan
     * and the screen-launch switch that follows it.
     */
    public int lastSubCode = 0;
    /**
     * Index of the held subCodeTable entry, or 255 when none is held. It starts at 255, so a release
     * before any press releases nothing.
     */
    public int tableIndex = 255;
    /**
     * Same rule as tableIndex, for codeTable.
     */
    public int codeIndex = 255;
    /**
     * -1 is never a 3-bit value, so the first gear frame always counts as a change.
     */
    public int lastGearMode = -1;

    /**
     * Last knob position seen for each side; resetRunnable zeroes both.
     */
    public int leftCount = 0;
    public int rightCount = 0;

    /**
     * Remaining runs of countdownRunnable. It is restored to 5 when a countdown reaches 0, and
     * again each time resetRunnable starts one.
     */
    public int countdown = 5;

    /**
     * Fills both tables per instance. Rows are not ordered by key, and several codes share one
     * key; in subCodeTable, codes 25 and 29 both give 32, and codes 26 and 30 both give 33.
     */
    public CAR_0443_WC2_YingFeiNiDi_GX50() {
        // Example: code 16 is the last row, so a frame carrying 16 scans all nine rows before it
        // finds key 6. An unlisted code scans all nine and matches nothing.
        this.codeTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{4, 13}, new int[]{5, 18}, new int[]{8, 3}, new int[]{9, 4}, new int[]{12, 2}, new int[]{15, 29}, new int[]{16, 6}};
        this.subCodeTable = new int[][]{new int[]{1, 25}, new int[]{6, 6}, new int[]{10, 40}, new int[]{11, 41}, new int[]{12, 42}, new int[]{13, 43}, new int[]{14, 44}, new int[]{15, 45}, new int[]{16, 16}, new int[]{17, 11}, new int[]{18, 58}, new int[]{22, 38}, new int[]{23, 3}, new int[]{24, 4}, new int[]{25, 32}, new int[]{26, 33}, new int[]{27, 34}, new int[]{28, 35}, new int[]{29, 32}, new int[]{30, 33}, new int[]{31, 53}, new int[]{32, 1}, new int[]{33, 1}, new int[]{37, 1}, new int[]{40, 18}, new int[]{43, 5}, new int[]{44, 2}, new int[]{49, 56}, new int[]{55, 55}, new int[]{57, 25}, new int[]{63, 38}, new int[]{64, 55}, new int[]{65, 24}, new int[]{66, 38}, new int[]{67, 64}, new int[]{69, 7}, new int[]{70, 8}, new int[]{75, 21}, new int[]{77, 3}, new int[]{78, 4}, new int[]{86, 22}, new int[]{87, 27}, new int[]{88, 28}, new int[]{97, 72}, new int[]{98, 71}};
    }

    /**
     * onInit passes this to addNotify for the ACC-on, app-id, radio-frequency and radio-band
     * events, so the display frame is rebuilt and resent on each of those notifications. It keeps
     * no state of its own; everything comes from DataMain and DataRadio at run time.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            buildDisplayFrame();
        }
    };

    /**
     * Cancels any speech in progress, waits 1 s, then speaks whatever ttsText holds at that
     * moment. With showTip's 500 ms delay, a tip is spoken about 1.5 s after its frame arrives.
     */
    public Runnable sendTtsRunnable = new Runnable() {
        @Override
        public void run() {
            // The cancel goes out as soon as this task runs. Speech already playing is therefore
            // stopped a full second before the new text is sent.
            cancelTts();
            // This inner task is not the one showTip removes, so once it is posted a newer tip
            // cannot cancel it. It still speaks the newer text, because it reads ttsText when it
            // runs, not when it is posted.
            Runnable delay = new Runnable() {
                @Override
                public void run() {
                    // The voice service is reached by action and package, and the text travels in
                    // the raw_text extra as read at this moment.
                    Intent intent = new Intent("com.valdetra.execute_tts");
                    intent.putExtra("raw_text", ttsText);
                    intent.setPackage("com.valdetra.voice");
                    App.getInstance().startService(intent);
                    // Clearing ttsText 10 s later lets the duplicate check in parseFrame accept
                    // the same tip again.
                    HandlerRemove.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ttsText = null;
                        }
                    }, 10000);
                }
            };
            // Both the outer task and this delayed one use HandlerRemove, so the speak intent
            // always follows the cancel intent by at least 1 s.
            HandlerRemove.getInstance().postDelayed(delay, 1000);
        }
    };

    /**
     * Builds the 15-byte display frame: spaces by default, two header bytes, the display code,
     * then source-specific text in bytes 3 to 10. It is sent behind a 227 lead byte.
     */
    public static void buildDisplayFrame() {
        // Kept as ints while building, so the ASCII arithmetic below works on plain numbers.
        // Narrowing to byte happens only when the frame is copied into the packet.
        int[] frame = new int[15];
        for (int i = 0; i < frame.length; i = i + 1) {
            // 32 is an ASCII space, so any position left unset shows blank.
            frame[i] = 32;
        }
        // Bytes 0 and 1 are the same for every app. Byte 2 comes from getDisplayCode, so the
        // sHostBackcar override reaches the display frame too.
        frame[0] = 13;
        frame[1] = 145;
        frame[2] = getDisplayCode();
        // Only app 1 and apps 8 and 9 write text. Every other app sends the header, the display
        // code and 12 spaces in bytes 3 to 14, and bytes 11 to 14 are spaces in all cases.
        switch (DataMain.sAppId) {
            case 1:
                int view1;
                // Digits are written as ASCII by adding 48, and the point as 46. Example:
                // frequency 9850 gives " 98.5". The ten-thousands digit 0 becomes a space, then
                // '9', '8', '.', '5' follow, and the units digit is dropped.
                if (DataRadio.sBand - 65536 == 0) {
                    // Bytes 3 and 4 are a two-character prefix chosen by band: '0','1' here and
                    // for band 0, '1','0' for bands 65537 and 65538, and '0','3' for any other
                    // band. Byte 5 is always a space.
                    frame[3] = 48;
                    frame[4] = 49;
                    frame[5] = 32;
                    view1 = DataRadio.sFreq;
                    if (view1 / 10000 == 0) {
                        frame[6] = (view1 / 10000) + 32;
                    } else {
                        frame[6] = (view1 / 10000) + 48;
                    }
                    frame[7] = (view1 % 10000) / 1000 + 48;
                    frame[8] = (view1 % 1000) / 100 + 48;
                    frame[9] = 46;
                    frame[10] = (view1 % 100) / 10 + 48;
                } else if (1 == DataRadio.sBand - 65536 || 2 == DataRadio.sBand - 65536) {
                    frame[3] = 49;
                    frame[4] = 48;
                    frame[5] = 32;
                    view1 = DataRadio.sFreq;
                    if (view1 / 10000 == 0) {
                        frame[6] = (view1 / 10000) + 32;
                    } else {
                        frame[6] = (view1 / 10000) + 48;
                    }
                    frame[7] = (view1 % 10000) / 1000 + 48;
                    frame[8] = (view1 % 1000) / 100 + 48;
                    frame[9] = 46;
                    frame[10] = (view1 % 100) / 10 + 48;
                } else if (DataRadio.sBand - 0 == 0) {
                    frame[3] = 48;
                    frame[4] = 49;
                    frame[5] = 32;
                    view1 = DataRadio.sFreq;
                    if (view1 / 1000 == 0) {
                        frame[6] = (view1 % 1000) / 100 + 48;
                        frame[7] = (view1 % 100) / 10 + 48;
                        frame[8] = view1 % 10 + 48;
                        frame[9] = 32;
                        frame[10] = 32;
                    } else {
                        frame[6] = (view1 % 10000) / 1000 + 48;
                        frame[7] = (view1 % 1000) / 100 + 48;
                        frame[8] = (view1 % 100) / 10 + 48;
                        frame[9] = view1 % 10 + 48;
                        frame[10] = 32;
                    }
                } else {
                    // Any band not matched above falls here, including band 1 and any value
                    // outside 0 and 65536 to 65538. It uses the band-0 digit layout behind its own
                    // prefix.
                    frame[3] = 48;
                    frame[4] = 51;
                    frame[5] = 32;
                    view1 = DataRadio.sFreq;
                    if (view1 / 1000 == 0) {
                        frame[6] = (view1 % 1000) / 100 + 48;
                        frame[7] = (view1 % 100) / 10 + 48;
                        frame[8] = view1 % 10 + 48;
                        frame[9] = 32;
                        frame[10] = 32;
                    } else {
                        frame[6] = (view1 % 10000) / 1000 + 48;
                        frame[7] = (view1 % 1000) / 100 + 48;
                        frame[8] = (view1 % 100) / 10 + 48;
                        frame[9] = view1 % 10 + 48;
                        frame[10] = 32;
                    }
                }
                break;
            case 8:
            case 9:
                // Nothing is written when totalCount is 0, so those positions stay spaces. Both
                // counts are taken modulo 1000; for example, index 1234 is shown as 234.
                if (DataMain.sTrackCnt != 0) {
                    int number = DataMain.sTrack % 1000;
                    frame[3] = number / 100 + 48;
                    int tens = (number % 100) / 10;
                    frame[4] = tens == 0 ? 48 : tens + 48;
                    frame[5] = number % 10 + 48;
                    frame[6] = 32;
                    // Byte 7 is always '0', so both numbers keep their leading zeros. Example:
                    // track 5 of 12 gives '0','0','5',' ','0','0','1','2' in bytes 3 to 10.
                    frame[7] = 48;
                    number = DataMain.sTrackCnt % 1000;
                    frame[8] = number / 100 + 48;
                    tens = (number % 100) / 10;
                    frame[9] = tens == 0 ? 48 : tens + 48;
                    frame[10] = number % 10 + 48;
                }
                break;
            default:
                break;
        }
        // The copy below shifts each index by one, so the display code in frame[2] travels in
        // packet[3] and the last frame byte lands in packet[15].
        int[] packet = new int[16];
        packet[0] = 227;
        for (int i = 0; i < 15; i = i + 1) {
            // Casting to byte makes values above 127 negative; for example, 145 is passed as -111.
            packet[i + 1] = (byte) frame[i];
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Maps the current app and radio band to the display code in byte 2. 13 is the fallback for
     * apps 8 to 10 and for app 4 outside mode 1. specialState 1 overrides every case with 16.
     */
    public static int getDisplayCode() {
        int code2 = 13;

        switch (DataMain.sAppId) {
            case 1:
                // Bands 65536 to 65538 give 1 to 3, bands 0 and 1 give 4 and 5, and any other band
                // gives 0.
                if (DataRadio.sBand - 65536 == 0) {
                    code2 = 1;
                } else if (1 == DataRadio.sBand - 65536) {
                    code2 = 2;
                } else if (2 == DataRadio.sBand - 65536) {
                    code2 = 3;
                } else if (DataRadio.sBand + 0 == 0) {
                    code2 = 4;
                } else if (1 == DataRadio.sBand - 0) {
                    code2 = 5;
                } else {
                    code2 = 0;
                }
                break;
            case 2:
                code2 = 10;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    code2 = 6;
                }
                break;
            case 5:
                code2 = 12;
                break;
            case 6:
                code2 = 8;
                break;
            case 7:
                code2 = 11;
                break;
            case 8:
            case 9:
            case 10:
                break;
            case 13:
                code2 = 12;
                break;
            // Apps not listed in this switch, for example 3, 11 or 12, get 23 unless the override
            // below replaces it.
            default:
                code2 = 23;
                break;
        }
        // Checked after the switch, so the override wins over every app and band. Example: app 2
        // gives 10 normally, but 16 while DataMain.sHostBackcar is 1.
        return DataMain.sHostBackcar == 1 ? 16 : code2;
    }

    @Override
    public void onInit() {
        // Reset before the source switch, and no case changes it, so every source starts with
        // startMode 0.
        this.settings.startMode = 0;
        // Keyed on CanBusState.lastSource as it stands at init. The settings chosen here stay
        // until onInit runs again, while countdownRunnable reads lastSource anew on every run.
        switch (CanBusState.lastSource) {
            case 1507771:
                // Every case sets packages to the one canbus package, except 6095291 and 7143867,
                // which set it to null.
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 0;

                // Orientation 1 is portrait in Android's Configuration, so any other orientation
                // selects layout 1.
                if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                    this.settings.layoutMode = 1;
                    break;
                }
                break;
            case 4063675:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 1;
                EventMain.NE_ACC_ON.addNotify(this.refreshRunnable, 1);
                EventMain.NE_APP_ID.addNotify(this.refreshRunnable, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(this.refreshRunnable, 1);
                EventRadio.NE_RADIO_BAND.addNotify(this.refreshRunnable, 1);
                break;
            case 4129211:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 0;

                break;
            case 4194747:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 0;

                break;
            case 4194748:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 0;

                break;
            case 4260283:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 1;
                this.settings.panelMode = 0;
                break;
            case 4325819:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 0;
                break;
            case 4587963:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 1;
                break;
            case 5308859:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 1;
                this.settings.panelMode = 0;
                // Only this source and 8651195 queue the time sync; onRelease removes it for every
                // source.
                CanbusFactory.addToQueueJ(this.syncTimeRunnable);
                break;
            case 6095291:
                this.settings.packages = null;
                this.settings.layoutMode = 1;
                this.settings.panelMode = 0;
                break;
            case 7143867:
                this.settings.packages = null;
                this.settings.layoutMode = 1;
                this.settings.panelMode = 0;
                break;
            case 7209403:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 0;

            // 7209403 has no break, so it runs into this label, which only breaks; it ends just
            // like the cases that break themselves. Any unlisted source leaves packages and
            // layoutMode as they were.
            default:
                break;
            case 8651195:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 1;
                this.settings.panelMode = 0;
                CanbusFactory.addToQueueJ(this.syncTimeRunnable);
                break;
            case 15204795: {
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.layoutMode = 0;
            }
            break;
        }

        // Runs after the switch, so any panelMode chosen for a source above is always replaced by
        // the orientation.
        if (App.getInstance().getResources().getConfiguration().orientation != 1) {
            this.settings.landscape = 1;
            this.settings.panelMode = 1;
        } else {
            this.settings.landscape = 0;
            this.settings.panelMode = 0;
        }

        // These flags are the same for every source and are set after both the source switch and
        // the orientation check, so no source can override them.
        this.settings.enabled = 1;
        this.settings.pageIndex = 0;
        this.settings.styleFlags = 0;
        this.settings.themeFlags = 0;
        this.settings.layoutFlags = 0;
        this.settings.active = 1;
        // resetRunnable is tied only to ACC-on, so the knob positions and the source countdown
        // restart at each ACC-on and at no other event.
        EventMain.NE_ACC_ON.addNotify(this.resetRunnable, 1);
        EventMain.NE_ACC_ON.addNotify(this.refreshRunnable, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.refreshRunnable, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.refreshRunnable, 1);
        EventMain.NE_APP_ID.addNotify(this.refreshRunnable, 1);
        // Only source 4587963 enables extraPage. Every other source, including those with no case
        // above, gets 0.
        if (CanBusState.lastSource == 4587963) {
            this.settings.extraPage = 1;
        } else {
            this.settings.extraPage = 0;
        }
    }

    /**
     * No query is answered here; every serial returns null whatever arrays are passed.
     */
    @Override
    public ModuleObject get(int serial, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int serial, int[] ints, float[] floats, String[] strings) {
        // Each serial forwards caller values after 227, a count and a command byte. The count
        // matches the number of ints passed on: 2 for two values, 4 for serials 2 and 6, which
        // forward four.
        switch (serial) {
            case 0:
                // Only serials 0 and 3 guard with hasMinLength(ints, 2) and silently do nothing on
                // short input. The other serials index ints directly, so they need at least two
                // values, or four for serials 2 and 6, or they throw.
                if (CanbusFactory.hasMinLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                    return;
                }
                return;
            case 1:
                // Serial 1 uses the same 253 command as the fixed short press of 1003, but with
                // caller values and no automatic release.
                ToolkitDev.writeMcu(227, 2, 253, ints[0], ints[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 4, 111, ints[0], ints[1], ints[2], ints[3]);
                return;
            case 3:
                if (CanbusFactory.hasMinLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 2, 59, ints[0], ints[1]);
                    return;
                }
                return;
            case 4:
                ToolkitDev.writeMcu(227, 2, 42, ints[0], ints[1]);
                return;
            case 5:
                ToolkitDev.writeMcu(227, 2, 173, ints[0], ints[1]);
                return;
            case 6:
                ToolkitDev.writeMcu(227, 4, 110, ints[0], ints[1], ints[2], ints[3]);
                return;
            case 7:
                ToolkitDev.writeMcu(227, 2, 154, ints[0], ints[1]);
                return;
            case 1003:
                // Only needs a non-empty array; the values sent are fixed.
                if (ints != null && ints.length > 0) {
                    // Short press: send the key down, wait, then release
                    ToolkitDev.writeMcu(227, 2, 253, 1, 1);
                    // The wait happens on the calling thread, so cmd returns only after the press,
                    // the pause and the release have all been written.
                    ToolkitApp.threadSleep(100);
                    ToolkitDev.writeMcu(227, 2, 253, 1, 0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps raw sensor levels 1 to 4 onto 0, 3, 6 and 9. Anything else, including 0, becomes 15,
     * which parseFrame treats as nothing detected when all four rear sensors report it.
     */
    public static int convertSensorLevel(int level) {
        // The initial 3 is always overwritten by the switch.
        int myLevel = 3;

        switch (level) {
            case 1:
                myLevel = 0;
                break;
            case 2:
                myLevel = 3;
                break;
            case 3:
                myLevel = 6;
                break;
            case 4:
                myLevel = 9;
                break;
            default:
                myLevel = 15;
                break;
        }

        return myLevel;
    }

    @Override
    public void parseFrame(byte[] data, int pos, int length) {
        // Dispatches on the byte after pos; payload fields start at pos + 2. The byte is signed,
        // so types 166, 169, 232 and 240 appear as -90, -87, -24 and -16. Each case reads fixed
        // offsets with no length check, so the caller must supply every byte up to the highest
        // offset that case reads, for example pos + 21 for case 23.
        switch (data[pos + 1]) {
            case -90:
                // Raw signed bytes are passed here, so a byte of 200 arrives as -56.
                CanbusFactory.sendParam(145, data[pos + 2]);
                CanbusFactory.sendParam(146, data[pos + 3]);
                CanbusFactory.sendParam(147, data[pos + 4]);
                CanbusFactory.sendParam(148, data[pos + 5]);
                CanbusFactory.sendParam(149, data[pos + 6]);
                CanbusFactory.sendParam(150, data[pos + 7]);
                // Byte 8 is split into bit 4, bit 3 and the low three bits. Example: 0x1A gives 1,
                // 1 and 2.
                CanbusFactory.sendParams(151, new int[]{(data[pos + 8] >> 4) & 1});
                CanbusFactory.sendParam(152, (data[pos + 8] >> 3) & 1);
                CanbusFactory.sendParam(153, (data[pos + 8] >> 0) & 7);
                CanbusFactory.sendParam(154, data[pos + 9]);
                return;
            case -87:
                // Each shift of the signed byte is masked, so sign bits never leak into the
                // fields. Example: -96 (0xA0) gives 1 for bit 7 and 2 for bits 4 to 6.
                CanbusFactory.sendParams(155, new int[]{(data[pos + 2] >> 7) & 1});
                CanbusFactory.sendParam(156, (data[pos + 2] >> 4) & 7);
                // Gear actions fire only when the 3-bit field changes, not on every repeat of the
                // same value.
                if (this.lastGearMode != ((data[pos + 2] >> 4) & 7)) {
                    this.lastGearMode = (data[pos + 2] >> 4) & 7;
                    // Gear 3 while app 13 or 11 is current sends key 5 with 0 and then 1, and sets
                    // the app handler state to 0.
                    if (this.lastGearMode == 3) {
                        if (DataMain.sAppId == 13 || DataMain.sAppId == 11) {
                            ControlHub.CanbusKeys.sendKey(5, 0);
                            ControlHub.CanbusKeys.sendKey(5, 1);
                            DataMain.sCmd.appId(0);
                        }
                    } else if (this.lastGearMode == 5 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        // Gear 5 opens the car video screen unless an activity with the
                        // DataApp.sAppCarVideoPrefix prefix is already on top. Any other new gear
                        // only updates lastGearMode.
                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                    }
                }
                // Runs on every frame with the stored gear, so gears 1, 4 and 2 resend their
                // values even when the gear did not change. Other gears send nothing here.
                switch (this.lastGearMode) {
                    case 1:
                    case 4:
                        // Two bytes combine big-endian, and the masks stop sign extension.
                        // Example: 0x01 and -56 (0xC8) give 256 + 200 = 456.
                        CanbusFactory.sendParams(157, new int[]{((data[pos + 3] << 8) & 65280) | (data[pos + 4] & 255)});
                        break;
                    case 2:
                        // Gear 2 reads a different span from gears 1 and 4: bytes 6 and 7 as one
                        // 16-bit value, and bytes 8 and 9 as unsigned single values.
                        CanbusFactory.sendParam(158, ((data[pos + 6] << 8) & 65280) | (data[pos + 7] & 255));
                        CanbusFactory.sendParam(159, data[pos + 8] & 255);
                        CanbusFactory.sendParam(160, data[pos + 9] & 255);
                        break;
                }
                return;
            case -24:
                // The fields stay signed bytes, and lightText is compared as signed. Any code of
                // 128 or more therefore arrives negative, matches no case and leaves no tip.
                byte funcLight = data[pos + 2];
                byte lightText = data[pos + 3];
                byte soundtype = data[pos + 4];
                byte tipCode = data[pos + 6];
                byte distance = data[pos + 8];
                // Reset on each frame, so an unlisted lightText leaves it null and nothing is
                // spoken.
                this.tipText = null;
                switch (lightText) {
                    case 17:
                        this.tipText = "请在预定停车位旁边横向暂时停车，选择停车方法";
                        break;
                    case 18:
                        this.tipText = "请使用方向键和旋转键调节蓝色线框到预定停车位，请确定红色线没有与障碍物重叠后按决定键";
                        break;
                    case 19:
                        this.tipText = "请按开始键启动引擎";
                        break;
                    case 20:
                        this.tipText = "开始进库引导，请直接确认车辆周围的安全";
                        break;
                    case 21:
                        this.tipText = "请选择方向盘直到线框颜色变绿为止";
                        break;
                    case 22:
                        this.tipText = "进入线框后请挂倒车档";
                        break;
                    case 23:
                        this.tipText = "请旋转方向盘直至橙色线与蓝色线重合为止";
                        break;
                    case 24:
                        this.tipText = "倒车退入蓝色线框";
                        break;
                    case 25:
                        this.tipText = "请选择方向盘到直行方向为止";
                        break;
                    case 26:
                        this.tipText = "倒车退入预定停车位";
                        break;
                    case 27:
                        this.tipText = "结束引导";
                        break;
                    case 28:
                        this.tipText = "开始纵向停车引导，请直接确认车辆周围的安全";
                        break;
                    case 29:
                        this.tipText = "请旋转方向盘直至橙色线与绿色线重合为止";
                        break;
                    case 30:
                        this.tipText = "倒车退入绿色线框";
                        break;
                    case 31:
                        this.tipText = "倒车退入绿色线框后，请反向旋转方向盘";
                        break;
                    case 33:
                        this.tipText = "请直接确认车辆周围的安全";
                        break;
                    case 34:
                        this.tipText = "请右转方向盘，直到线框延时变蓝为止";
                        break;
                    case 35:
                        this.tipText = "请左转方向盘，直到线框延时变蓝为止";
                        break;
                    case 36:
                        this.tipText = "请保持方向盘方向，前进进入蓝色线框";
                        break;
                    case 37:
                        this.tipText = "请使用方向键和旋转键，调节蓝色线框到预定停车位";
                        break;
                    case 38:
                        this.tipText = "请确认红色线没有与障碍物重叠后，按下开始键";
                        break;
                    case 39:
                        this.tipText = "请向右转方向盘，直至橙色线与蓝色线重合为止";
                        break;
                    case 40:
                        this.tipText = "请向左转方向盘，直至橙色线与蓝色线重合为止";
                        break;
                    case 41:
                        this.tipText = "请确认线框变蓝后，保存方向盘前进进入蓝色线框";
                        break;
                    case 42:
                        this.tipText = "请保持方向盘方向，倒车退入蓝色线框";
                        break;
                    case 43:
                        this.tipText = "请右转方向盘回到直行方向";
                        break;
                    case 44:
                        this.tipText = "请左转方向盘回到直行方向";
                        break;
                    case 45:
                        this.tipText = "请向右转方向盘直到框线颜色变绿为止";
                        break;
                    case 46:
                        this.tipText = "请向左转方向盘直到框线颜色变绿为止";
                        break;
                    case 47:
                        this.tipText = "请保持方向盘方向，进入绿色线框";
                        break;
                    case 48:
                        this.tipText = "请向右转方向盘，直至橙色线与绿色线重合为止";
                        break;
                    case 49:
                        this.tipText = "请向左转方向盘，直至橙色线与绿色线重合为止";
                        break;
                    case 50:
                        this.tipText = "请确认线框变绿后，包车方向盘前进进入绿色线框";
                        break;
                    case 51:
                        this.tipText = "请保持方向盘方向，倒车退入绿色线框";
                        break;
                    case 52:
                        this.tipText = "请保持方向盘方向，前进进入黄色线框";
                        break;
                    case 53:
                        this.tipText = "不能引导";
                        // Codes 53 to 61 also show a toast with the reason, alongside the spoken
                        // tip.
                        showToast("因车辆向前移动了");
                        break;
                    case 54:
                        this.tipText = "不能引导";
                        showToast("因车辆向后移动了");
                        break;
                    case 55:
                        this.tipText = "不能引导";
                        showToast("红色线框状态下车辆已经移动");
                        break;
                    case 56:
                        this.tipText = "不能引导";
                        showToast("方向盘动作过大");
                        break;
                    case 57:
                        this.tipText = "不能引导";
                        showToast("车辆移动超过线框范围");
                        break;
                    case 58:
                        this.tipText = "不能引导";
                        showToast("线框重合前车辆已经移动");
                        break;
                    case 59:
                        this.tipText = "不能引导";
                        showToast("距离目标线框过远");
                        break;
                    case 60:
                        this.tipText = "不能引导";
                        showToast("车辆速度过快");
                        break;
                    case 61:
                        this.tipText = "不能引导";
                        showToast("车辆已到线框前但向后移动了");
                        break;
                    case 62:
                        this.tipText = "不能引导";
                        break;
                    case 63:
                        this.tipText = "请微调方向盘使蓝色线与预定停车位相合，并随之倒车进入橙色线框";
                        break;
                    case 64:
                        this.tipText = "请向右转方向盘直至预定停车位相合为止";
                        break;
                    case 65:
                        this.tipText = "请向左转方向盘直至预定停车位相合为止";
                        break;
                    case 66:
                        this.tipText = "请保持方向盘方向倒车";
                        break;
                    case 67:
                        this.tipText = "请将车辆摆直后停车";
                        break;
                    case 68:
                        this.tipText = "请选择绿色预备线框或使用方向键旋转键调节蓝色线框到预定停车位置";
                        break;
                    case 80:
                        this.tipText = "进入线框后请挂前进挡";
                        break;
                    case 81:
                        this.tipText = "请挂倒车档";
                        break;
                    case 82:
                        this.tipText = "请挂前进挡";
                        break;
                    case 83:
                        this.tipText = "反向旋转方向盘";
                        break;
                    case 84:
                        this.tipText = "请旋转方向盘，直到线框变绿为止，保持方向盘方向前进进入绿色线框";
                        break;
                    // Codes 96 to 99 use short texts made of repeated characters and spaces. They
                    // go through the same showTip path and duplicate check as every other tip.
                    case 96:
                        this.tipText = "咚        咚         咚";
                        break;
                    case 97:
                        this.tipText = "咚  咚   咚";
                        break;
                    case 98:
                        this.tipText = "咚咚咚";
                        break;
                    case 99:
                        this.tipText = "叮咚";
                        break;
                    default:
                        break;
                }
                // Only speak when the tip is not the one already queued
                if (!(this.tipText == null || ttsText == this.tipText)) {
                    // The == check works because the tip strings are literals, which Java interns,
                    // so the same lightText always yields the same reference.
                    showTip(this.tipText);
                }
                // These four params are sent on every frame, whether or not a tip was chosen or
                // spoken.
                CanbusFactory.sendParam(141, funcLight & 255);
                // Only the low four bits of the tip code are passed on.
                CanbusFactory.sendParam(142, tipCode & 15);
                CanbusFactory.sendParam(143, soundtype & 255);
                CanbusFactory.sendParam(144, distance & 255);
                return;
            case -16:
                // The text runs from data[pos + 2] for length - 2 bytes and is decoded with the
                // default charset, which on Android is UTF-8. length must be at least 2, or the
                // constructor throws.
                CanbusFactory.sendText(new String(data, pos + 2, length - 2));
                return;
            case 17:
                // The code comes from byte 4 and the key state from byte 5. Bytes 8 and 9 carry
                // the steering value sent at the end of this case.
                byte para1 = data[pos + 4];
                byte para2 = data[pos + 5];
                this.lastCode = para1 & 255;

                // After the loop, i equals codeTable.length when no entry matched.
                int i = 0;
                while (i < this.codeTable.length) {
                    if (this.lastCode == this.codeTable[i][0]) {
                        // codeIndex changes only when the code is found in the table, so a release
                        // frame carrying an unlisted code still releases the entry pressed last.
                        // Example: a press with code 4 sends key 13 with 0, and a release frame
                        // with code 0 then sends key 13 with 1.
                        if (this.lastCode != 0) {
                            this.codeIndex = i;
                        }
                        break;
                    }
                    i++;
                }
                // para2 1 sends the matched key with 0. para2 0 sends the remembered key with 1,
                // then sets codeIndex to 255, which the check treats as no key held. Any other
                // para2 only updates the steering angle below.
                if ((para2 & 255) == 1) {
                    if (i < this.codeTable.length) {
                        ControlHub.CanbusKeys.sendKey(this.codeTable[i][1], 0);
                    }
                } else if ((para2 & 255) == 0) {
                    if (this.codeIndex < this.codeTable.length && this.codeIndex != 255) {
                        ControlHub.CanbusKeys.sendKey(this.codeTable[this.codeIndex][1], 1);
                    }
                    this.codeIndex = 255;
                }

                // Runs for every frame 17, whatever key state the frame carried.
                CanbusFactory.sendSteerAngleSigned16(data[pos + 9], data[pos + 8], true, 540);
                return;
            case 18:
                // Masked to 0 to 255, so the right shifts below read plain bits. Example: 0xC8
                // with reverseFlag 0 sets params 1, 2 and 5 to 1 and params 3 and 4 to 0.
                int videoTb = data[pos + 4] & 255;
                // reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (videoTb >> 7) & 1);
                    CanbusFactory.sendParam(2, (videoTb >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (videoTb >> 6) & 1);
                    CanbusFactory.sendParam(2, (videoTb >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (videoTb >> 5) & 1);
                CanbusFactory.sendParam(4, (videoTb >> 4) & 1);
                CanbusFactory.sendParam(5, (videoTb >> 3) & 1);
                return;
            case 22:
                // Two 16-bit values come from bytes 2-3 and 4-5, a 24-bit value from bytes 6 to 8,
                // and a 16-bit value from bytes 12-13. Bytes 9 to 11 are not read.
                CanbusFactory.sendParam(99, ((data[pos + 2] << 8) & 65280) | (data[pos + 3] & 255));
                CanbusFactory.sendParam(100, ((data[pos + 4] << 8) & 65280) | (data[pos + 5] & 255));
                // Three bytes combine big-endian into a 24-bit value. Example: 1, 0, 2 gives 65536
                // + 2 = 65538.
                CanbusFactory.sendParam(101, ((((data[pos + 6] << 16) & 16711680) | ((data[pos + 7] << 8) & 65280)) | (data[pos + 8] & 255)));
                CanbusFactory.sendParams(102, new int[]{((data[pos + 12] << 8) & 65280) | (data[pos + 13] & 255)});
                return;
            case 23:
                // Ten big-endian 16-bit values from byte pairs 2-3 through 20-21 go in order to
                // params 103 to 112. Example: bytes 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(103, ((data[pos + 2] << 8) & 65280) | (data[pos + 3] & 255));
                CanbusFactory.sendParam(104, ((data[pos + 4] << 8) & 65280) | (data[pos + 5] & 255));
                CanbusFactory.sendParam(105, ((data[pos + 6] << 8) & 65280) | (data[pos + 7] & 255));
                CanbusFactory.sendParam(106, ((data[pos + 8] << 8) & 65280) | (data[pos + 9] & 255));
                CanbusFactory.sendParam(107, ((data[pos + 10] << 8) & 65280) | (data[pos + 11] & 255));
                CanbusFactory.sendParam(108, ((data[pos + 12] << 8) & 65280) | (data[pos + 13] & 255));
                CanbusFactory.sendParam(109, ((data[pos + 14] << 8) & 65280) | (data[pos + 15] & 255));
                CanbusFactory.sendParam(110, ((data[pos + 16] << 8) & 65280) | (data[pos + 17] & 255));
                CanbusFactory.sendParam(111, ((data[pos + 18] << 8) & 65280) | (data[pos + 19] & 255));
                CanbusFactory.sendParams(112, new int[]{((data[pos + 20] << 8) & 65280) | (data[pos + 21] & 255)});
                return;
            case 33:
                // Uses the same press and release scheme as frame 17, but with subCodeTable, the
                // code in byte 2 and the state in byte 3. tableIndex carries the pressed entry
                // from the press frame to the release frame.
                byte keyCode = data[pos + 2];
                byte keyState = data[pos + 3];
                this.lastSubCode = keyCode & 255;
                int index = 0;
                // When nothing matches, index ends at subCodeTable.length, and the press branch
                // checks for that before indexing. A code of 0 matches no row, so tableIndex keeps
                // its earlier value.
                while (index < this.subCodeTable.length) {
                    if (this.lastSubCode == this.subCodeTable[index][0]) {
                        if (this.lastSubCode != 0) {
                            this.tableIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // The launch codes return before any key handling, on press and release alike. By
                // then the lookup has already moved tableIndex to their entry.
                switch (this.lastSubCode) {
                    case 18:
                        launchCarSetActivity();
                        return;
                    case 55:
                        launchTireActivity();
                        return;
                    case 57:
                        launchCarInfoActivity();
                        return;
                    default:
                        // State 1 sends the matched key with 0. State 0 sends the remembered key
                        // with 1 and sets tableIndex to 255. Any other state sends nothing.
                        // Example: code 25 with state 1 sends 32 with 0, and a later state-0 frame
                        // sends 32 with 1.
                        if ((keyState & 255) == 1) {
                            if (index < this.subCodeTable.length) {
                                ControlHub.CanbusKeys.sendKey(this.subCodeTable[index][1], 0);
                                return;
                            }
                            return;
                        } else if ((keyState & 255) != 0) {
                            return;
                        } else {
                            if (this.tableIndex < this.subCodeTable.length && this.tableIndex != 255) {
                                ControlHub.CanbusKeys.sendKey(this.subCodeTable[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                            return;
                        }
                }
            // Every path of case 33 returns, so control never falls into this case from above.
            case 34:
                // knob 1 updates the left count and knob 2 the right count. Any other knob value
                // changes nothing.
                byte knob = data[pos + 2];
                byte position = data[pos + 3];
                // Replay the knob steps as repeated key presses
                if (knob == 1) {
                    // The difference between the new and previous position is replayed as presses,
                    // then one release. Example: leftCount 3 and position 5 send key 7 twice with 0
                    // and once with 1; position 1 would send key 8 twice instead.
                    if (position != this.leftCount) {
                        // The difference is cast to byte, so it wraps into -128 to 127. Example:
                        // position -128 (0x80) after leftCount 127 gives -255, which wraps to 1. A
                        // step across that boundary therefore counts as one step up rather than
                        // 255 steps down.
                        int delta = (byte) (position - this.leftCount);
                        if (delta > 0) {
                            for (int j = 0; j < delta; j++) {
                                ControlHub.CanbusKeys.sendKey(7, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(7, 1);
                        } else if (delta < 0) {
                            for (int j = 0; j < -delta; j++) {
                                ControlHub.CanbusKeys.sendKey(8, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(8, 1);
                        }
                        this.leftCount = position;
                    }
                } else if (knob == 2 && position != this.rightCount) {
                    // The right side works the same way with keys 31 and 30: 31 for a rise and 30
                    // for a fall, each followed by a single release.
                    int delta = (byte) (position - this.rightCount);
                    if (delta > 0) {
                        for (int j = 0; j < delta; j++) {
                            ControlHub.CanbusKeys.sendKey(31, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(31, 1);
                    } else if (delta < 0) {
                        for (int j = 0; j < -delta; j++) {
                            ControlHub.CanbusKeys.sendKey(30, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(30, 1);
                    }
                    // Stored as the signed byte value, which is the form position has when it is
                    // compared on the next frame.
                    this.rightCount = position;
                }
                return;
            case 49:
                byte nReverseCamera = data[pos + 2];
                byte nUltrasoundF = data[pos + 3];
                byte nUltraDataF = data[pos + 4];
                byte nUltrasoundL1 = data[pos + 6];
                byte nUltrasoundL2 = data[pos + 7];
                byte nUltrasoundR1 = data[pos + 8];
                byte nUltrasoundR2 = data[pos + 9];
                // Byte 2 gives bits 7, 6 and 3 and its low three bits to params 37, 10, 13 and 30.
                // Example: 0xC9 gives 1, 1, 1 and 1.
                CanbusFactory.sendParam(37, (nReverseCamera >> 7) & 1);
                CanbusFactory.sendParam(10, (nReverseCamera >> 6) & 1);
                CanbusFactory.sendParam(13, (nReverseCamera >> 3) & 1);
                CanbusFactory.sendParam(30, (nReverseCamera >> 0) & 7);
                CanbusFactory.sendParam(72, (nUltrasoundF >> 7) & 1);
                CanbusFactory.sendParam(11, (nUltrasoundF >> 6) & 1);
                // Param 12 takes a two-bit field from bits 3 and 4 of byte 3. The other params
                // from bytes 3 and 4 here are single bits, apart from param 29, which takes three
                // bits.
                CanbusFactory.sendParam(12, (nUltrasoundF >> 3) & 3);
                CanbusFactory.sendParam(14, (nUltrasoundF >> 2) & 1);
                CanbusFactory.sendParam(67, (nUltrasoundF >> 1) & 1);
                CanbusFactory.sendParam(79, (nUltraDataF >> 7) & 1);
                CanbusFactory.sendParam(33, (nUltraDataF >> 6) & 1);
                CanbusFactory.sendParam(16, (nUltraDataF >> 5) & 1);
                CanbusFactory.sendParam(65, (nUltraDataF >> 4) & 1);
                CanbusFactory.sendParam(29, 7 & (nUltraDataF >> 0));
                // Byte 5 equal to 1 sends key 62 with 0 and then 1.
                if (data[pos + 5] == 1) {
                    ControlHub.CanbusKeys.sendKey(62, 0);
                    ControlHub.CanbusKeys.sendKey(62, 1);
                }
                // Patterns 3, 5, 6 and 12 in each nibble set three flags; any other value clears
                // all three. The raw nibble is also passed on after each switch.
                switch ((nUltrasoundL1 >> 0) & 15) {
                    case 3:
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(18, 0);
                        break;
                    case 5:
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(18, 0);
                        break;
                    case 6:
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(18, 0);
                        break;
                    // 12 is the only pattern that sets the third flag, param 18; patterns 3 and 12
                    // differ only in that flag.
                    case 12:
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(18, 1);
                        break;
                    default:
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(18, 0);
                        break;
                }
                CanbusFactory.sendParam(77, (nUltrasoundL1 >> 0) & 15);
                // The high nibble uses the same patterns for params 23, 24 and 22. Example: byte
                // 0x53 has 5 high and 3 low, so params 23 and 24 get 1, and params 19 and 20 get 0
                // and 1.
                switch ((nUltrasoundL1 >> 4) & 15) {
                    case 3:
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 1);
                        CanbusFactory.sendParam(22, 0);
                        break;
                    case 5:
                        CanbusFactory.sendParam(23, 1);
                        CanbusFactory.sendParam(24, 1);
                        CanbusFactory.sendParam(22, 0);
                        break;
                    case 6:
                        CanbusFactory.sendParam(23, 1);
                        CanbusFactory.sendParam(24, 0);
                        CanbusFactory.sendParam(22, 0);
                        break;
                    case 12:
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 1);
                        CanbusFactory.sendParam(22, 1);
                        break;
                    default:
                        CanbusFactory.sendParam(23, 0);
                        CanbusFactory.sendParam(24, 0);
                        CanbusFactory.sendParam(22, 0);
                        break;
                }
                CanbusFactory.sendParam(87, (nUltrasoundL1 >> 4) & 15);
                // Byte 7 passes through unsigned to param 21, with no special values.
                CanbusFactory.sendParam(21, nUltrasoundL2 & 255);
                // Some units report the two temperatures swapped
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // The system property is read again on every frame, so changing it takes
                    // effect from the next frame. It swaps which of bytes 8 and 9 feeds params 27
                    // and 28.
                    nUltrasoundR1 = data[pos + 9];
                    nUltrasoundR2 = data[pos + 8];
                }
                // 254 and 255 are passed as -2 and -3 instead of their byte values; all other
                // values pass unsigned, from 0 to 253.
                if ((nUltrasoundR1 & 255) == 254) {
                    CanbusFactory.sendParam(27, -2);
                } else if ((nUltrasoundR1 & 255) == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, nUltrasoundR1 & 255);
                }
                if ((nUltrasoundR2 & 255) == 254) {
                    CanbusFactory.sendParam(28, -2);
                } else if ((nUltrasoundR2 & 255) == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, nUltrasoundR2 & 255);
                }
                // Values 1 to 4 each set their own flag pattern; anything else clears all three
                // flags.
                switch (data[pos + 10]) {
                    case 1:
                        CanbusFactory.sendParam(47, 0);
                        CanbusFactory.sendParam(46, 0);
                        CanbusFactory.sendParam(43, 1);
                        break;
                    case 2:
                        CanbusFactory.sendParam(47, 1);
                        CanbusFactory.sendParam(46, 0);
                        CanbusFactory.sendParam(43, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(47, 1);
                        CanbusFactory.sendParam(46, 1);
                        CanbusFactory.sendParam(43, 0);
                        break;
                    case 4:
                        CanbusFactory.sendParam(47, 0);
                        CanbusFactory.sendParam(46, 1);
                        CanbusFactory.sendParam(43, 0);
                        break;
                    default:
                        CanbusFactory.sendParam(47, 0);
                        CanbusFactory.sendParam(46, 0);
                        CanbusFactory.sendParam(43, 0);
                        break;
                }
                // Byte 11 passes through unsigned to param 44, with no special values.
                CanbusFactory.sendParam(44, data[pos + 11] & 255);
                // Uses the same 254 and 255 mapping as the two values above.
                if ((data[pos + 12] & 255) == 254) {
                    CanbusFactory.sendParam(40, -2);
                    return;
                } else if ((data[pos + 12] & 255) == 255) {
                    CanbusFactory.sendParam(40, -3);
                    return;
                } else {
                    CanbusFactory.sendParam(40, data[pos + 12] & 255);
                    return;
                }
            case 53:
                // Bytes 2 to 6 are not read. Byte 7 splits into two nibbles and byte 8 gives its
                // top three bits. Example: byte 7 equal to 0x3A gives 3 and 10.
                CanbusFactory.sendParams(113, new int[]{(data[pos + 7] >> 4) & 15});
                CanbusFactory.sendParam(114, (data[pos + 7] >> 0) & 15);
                CanbusFactory.sendParams(115, new int[]{(data[pos + 8] >> 7) & 1});
                CanbusFactory.sendParam(116, (data[pos + 8] >> 6) & 1);
                CanbusFactory.sendParam(117, (data[pos + 8] >> 5) & 1);
                return;
            case 65:
                // Front levels are only converted and stored; only the rear sensors drive the show
                // and hide logic below.
                HandlerMain.radarRl(convertSensorLevel(data[pos + 2] & 255));
                HandlerMain.radarRml(convertSensorLevel(data[pos + 3] & 255));
                HandlerMain.radarRmr(convertSensorLevel(data[pos + 4] & 255));
                HandlerMain.radarRr(convertSensorLevel(data[pos + 5] & 255));
                // Bytes 6 to 9 are kept as raw unsigned values, not converted levels, because the
                // change test below compares raw values with those stored from the previous frame.
                int radarFl = data[pos + 6] & 255;
                int radarFml = data[pos + 7] & 255;
                int radarFmr = data[pos + 8] & 255;
                int radarFr = data[pos + 9] & 255;
                // Level 15 on all four sensors means nothing detected
                if (convertSensorLevel(radarFl) == 15 && convertSensorLevel(radarFml) == 15 && convertSensorLevel(radarFmr) == 15 && convertSensorLevel(radarFr) == 15) {
                    // radar(0) is called on every frame in which all four convert to 15, with no
                    // change test, unlike the show path below.
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != radarFl || CommandPackets.RadarFml != radarFml || CommandPackets.RadarFmr != radarFmr || CommandPackets.RadarFr != radarFr) && DataMain.sHostBackcar == 0) {
                    // Reached only when at least one raw value differs from the previous frame and
                    // DataMain.sHostBackcar is 0. An unchanged frame neither shows the radar nor
                    // restarts the countdown, so the radar stays as it was.
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    ControlHub.CanbusKeys.postRunnable(CommandPackets.countdownTask);
                }
                // Stored after the comparison on every frame, including frames that hide the
                // radar. Storing first would make every frame look unchanged. The previous values
                // live in shared CommandPackets fields.
                CommandPackets.RadarFl = radarFl;
                CommandPackets.RadarFml = radarFml;
                CommandPackets.RadarFmr = radarFmr;
                CommandPackets.RadarFr = radarFr;
                // The converted levels of bytes 6 to 9 are passed on for every frame, after the
                // change test, including frames that just called radar(0).
                HandlerMain.radarFl(convertSensorLevel(data[pos + 6] & 255));
                HandlerMain.radarFml(convertSensorLevel(data[pos + 7] & 255));
                HandlerMain.radarFmr(convertSensorLevel(data[pos + 8] & 255));
                HandlerMain.radarFr(convertSensorLevel(data[pos + 9] & 255));
                return;
            case 72:
                // Bytes 4 to 7 pass through unsigned to params 137 to 140; bytes 2 and 3 are not
                // read.
                CanbusFactory.sendParam(137, data[pos + 4] & 255);
                CanbusFactory.sendParam(138, data[pos + 5] & 255);
                CanbusFactory.sendParam(139, data[pos + 6] & 255);
                CanbusFactory.sendParam(140, data[pos + 7] & 255);
                return;
            case 97:
                // Byte 2 splits into bit 7, bits 4 to 6, bits 1 to 3 and bit 0. Example: 0xB5
                // gives 1, 3, 2 and 1.
                CanbusFactory.sendParams(118, new int[]{(data[pos + 2] >> 7) & 1});
                CanbusFactory.sendParam(119, (data[pos + 2] >> 4) & 7);
                CanbusFactory.sendParam(120, (data[pos + 2] >> 1) & 7);
                CanbusFactory.sendParam(177, (data[pos + 2] >> 0) & 1);
                CanbusFactory.sendParams(121, new int[]{(data[pos + 3] >> 7) & 1});
                CanbusFactory.sendParam(122, (data[pos + 3] >> 4) & 7);
                CanbusFactory.sendParam(123, (data[pos + 3] >> 1) & 7);
                CanbusFactory.sendParam(123, (data[pos + 3] >> 1) & 7);
                CanbusFactory.sendParam(124, (data[pos + 3] >> 0) & 1);
                CanbusFactory.sendParams(125, new int[]{(data[pos + 4] >> 7) & 1});
                CanbusFactory.sendParam(127, (data[pos + 4] >> 6) & 1);
                CanbusFactory.sendParam(128, (data[pos + 4] >> 5) & 1);
                CanbusFactory.sendParam(129, (data[pos + 4] >> 4) & 1);
                CanbusFactory.sendParam(128, (data[pos + 4] >> 5) & 1);
                CanbusFactory.sendParam(129, (data[pos + 4] >> 3) & 3);
                CanbusFactory.sendParam(130, (data[pos + 4] >> 2) & 1);
                CanbusFactory.sendParam(131, (data[pos + 4] >> 1) & 1);
                CanbusFactory.sendParam(132, (data[pos + 4] >> 0) & 1);
                // Byte 5 holds four two-bit fields, top to bottom, for params 133 to 136. Example:
                // 0x1B gives 0, 1, 2 and 3.
                CanbusFactory.sendParams(133, new int[]{(data[pos + 5] >> 6) & 3});
                CanbusFactory.sendParam(134, (data[pos + 5] >> 4) & 3);
                CanbusFactory.sendParam(135, (data[pos + 5] >> 2) & 3);
                CanbusFactory.sendParam(136, (data[pos + 5] >> 0) & 3);
                // Byte 6 gives bit 7, two-bit fields at bits 5-6 and 3-4, and then bits 2, 1 and 0
                // singly.
                CanbusFactory.sendParams(161, new int[]{(data[pos + 6] >> 7) & 1});
                CanbusFactory.sendParam(162, (data[pos + 6] >> 5) & 3);
                CanbusFactory.sendParam(163, (data[pos + 6] >> 3) & 3);
                CanbusFactory.sendParam(164, (data[pos + 6] >> 2) & 1);
                CanbusFactory.sendParam(165, (data[pos + 6] >> 1) & 1);
                CanbusFactory.sendParam(166, (data[pos + 6] >> 0) & 1);
                CanbusFactory.sendParams(167, new int[]{(data[pos + 7] >> 7) & 1});
                CanbusFactory.sendParam(168, (data[pos + 7] >> 6) & 1);
                CanbusFactory.sendParam(169, (data[pos + 7] >> 5) & 1);
                CanbusFactory.sendParam(170, (data[pos + 7] >> 4) & 1);
                CanbusFactory.sendParam(171, (data[pos + 7] >> 2) & 3);
                CanbusFactory.sendParam(172, (data[pos + 7] >> 0) & 3);
                // Only bits 0 to 4 of byte 8 are read, and bits 0 and 1 form one two-bit field.
                CanbusFactory.sendParams(173, new int[]{(data[pos + 8] >> 4) & 1});
                CanbusFactory.sendParam(174, (data[pos + 8] >> 3) & 1);
                CanbusFactory.sendParam(175, (data[pos + 8] >> 2) & 1);
                CanbusFactory.sendParam(176, (data[pos + 8] >> 0) & 3);
                return;
            case 98:
                // From byte 3 only bit 4 is read; bytes 7 and 8 are skipped, and byte 9 gives only
                // its top two bits.
                CanbusFactory.sendParams(178, new int[]{(data[pos + 2] >> 6) & 3});
                CanbusFactory.sendParam(179, (data[pos + 2] >> 5) & 1);
                CanbusFactory.sendParam(180, (data[pos + 2] >> 4) & 1);
                CanbusFactory.sendParam(181, (data[pos + 3] >> 4) & 1);
                CanbusFactory.sendParams(182, new int[]{(data[pos + 4] >> 4) & 15});
                CanbusFactory.sendParam(183, (data[pos + 4] >> 0) & 15);
                CanbusFactory.sendParams(184, new int[]{(data[pos + 5] >> 7) & 1});
                CanbusFactory.sendParam(185, (data[pos + 5] >> 6) & 1);
                CanbusFactory.sendParam(186, (data[pos + 5] >> 5) & 1);
                CanbusFactory.sendParam(187, (data[pos + 5] >> 4) & 1);
                CanbusFactory.sendParam(188, (data[pos + 5] >> 3) & 1);
                CanbusFactory.sendParam(189, (data[pos + 5] >> 2) & 1);
                CanbusFactory.sendParam(190, (data[pos + 5] >> 1) & 1);
                CanbusFactory.sendParam(191, (data[pos + 5] >> 0) & 1);
                CanbusFactory.sendParams(192, new int[]{(data[pos + 6] >> 7) & 1});
                CanbusFactory.sendParam(193, (data[pos + 6] >> 6) & 1);
                CanbusFactory.sendParam(194, (data[pos + 6] >> 5) & 1);
                CanbusFactory.sendParams(195, new int[]{(data[pos + 9] >> 7) & 1});
                CanbusFactory.sendParam(196, (data[pos + 9] >> 6) & 1);
                return;
            default:
                return;
        }
    }

    /**
     * Each call removes the pending send and reposts it 500 ms later, so a burst of tips speaks
     * only the last one.
     */
    public final void showTip(String string) {
        // ttsText is written at once, so the duplicate check in parseFrame already sees this tip
        // while its send is still waiting.
        this.ttsText = string;
        HandlerRemove.getInstance().removeCallbacks(this.sendTtsRunnable);
        HandlerRemove.getInstance().postDelayed(this.sendTtsRunnable, 500);
    }

    /**
     * Returns the class of the top activity, or null if no task is reported or reading it throws.
     */
    public String getTopActivityName() {
        ActivityManager m = ObjApp.getActivityManager();
        // Asks for at most two running tasks, and only the first entry in the returned list is
        // read.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = m.getRunningTasks(2);
        if (runningTaskInfos == null || runningTaskInfos.size() <= 0) {
            return null;
        }
        try {
            // topActivity may be null, in which case getClassName throws and the catch returns
            // null, just like an empty list.
            return runningTaskInfos.get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the car settings screen unless it is already on top. If getTopActivityName returns
     * null, equals throws, the catch swallows it, and nothing opens.
     */
    public final void launchCarSetActivity() {
        try {
            if (!getTopActivityName().equals("com.valdetra.carinfo.wc.infeinidi.WcInfeinidiCarSet")) {
                Intent intent = new Intent();
                // Package and class are set explicitly, so the intent targets that one activity
                // instead of being resolved by action.
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.infeinidi.WcInfeinidiCarSet");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is required to start an activity from
                // the application context.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like launchCarSetActivity, for the car info screen.
     */
    public final void launchCarInfoActivity() {
        try {
            if (!getTopActivityName().equals("com.valdetra.carinfo.wc.infeinidi.WcInfinitCarInfo")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.infeinidi.WcInfinitCarInfo");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like launchCarSetActivity, for the tire screen.
     */
    public final void launchTireActivity() {
        try {
            if (!getTopActivityName().equals("com.valdetra.carinfo.wc.infeinidi.WcInfinitCarTire")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.infeinidi.WcInfinitCarTire");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the voice service to stop speaking; sendTtsRunnable calls this before each new tip.
     */
    public void cancelTts() {
        // Goes to the same voice package as the speak intent, under its own action and with no
        // extras.
        Intent intent = new Intent("com.valdetra.cancle_tts");
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    @Override
    public void onRelease() {
        // Removes what onInit added: refreshRunnable from four events and resetRunnable from
        // ACC-on. syncTimeRunnable is also taken off the queue, even for sources that never queued
        // it.
        NotifyEvent m = EventMain.NE_ACC_ON;
        m.removeNotify(this.refreshRunnable);
        EventMain.NE_APP_ID.removeNotify(this.refreshRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshRunnable);
        EventRadio.NE_RADIO_BAND.removeNotify(this.refreshRunnable);
        m.removeNotify(this.resetRunnable);
        CanbusFactory.removeFromQueueJ(this.syncTimeRunnable);
    }

    /**
     * The toast is created on first use and then reused, so a newer message replaces the text of
     * the one showing instead of stacking. The text is read when this runs, so the last showToast
     * call before it runs wins.
     */
    public static Runnable showToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (getToast() == null) {
                setToast(Toast.makeText(App.getInstance(), "", Toast.LENGTH_LONG));
            }
            getToast().setText(getToastText());
            getToast().show();
        }
    };

    public static Toast getToast() {
        return toast;
    }

    /**
     * Replaces the static toast shared by all instances and returns the argument it was given.
     */
    public static Toast setToast(Toast toast) {
        CAR_0443_WC2_YingFeiNiDi_GX50.toast = toast;
        return toast;
    }

    public static String getToastText() {
        return toastText;
    }

    public static void showToast(String str) {
        CAR_0443_WC2_YingFeiNiDi_GX50.toastText = str;
        // The toast is created and changed inside the posted runnable on HandlerUI, not in the
        // caller. That lets parseFrame call this directly while handling a frame.
        HandlerUI.getInstance().post(showToastRunnable);
    }

    /**
     * Sends the current time on each queue run. Example: 15:07 sends hour 15, minute 7 and flag 1;
     * 12:30 keeps the flag at 0.
     */
    public Runnable syncTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // A new Time set to now in the current time zone on every run, so a zone change shows
            // up on the next run.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // 1 when the system uses 24-hour time.
            byte hour_type = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            byte hour = (byte) t.hour;
            byte min = (byte) t.minute;
            byte hour_s = (byte) 0;
            // Only hours 13 to 23 set the flag; the hour byte keeps the 24-hour value captured
            // above.
            if (t.hour > 12) {
                hour_s = (byte) 1;
                t.hour -= 12;
            }

            // hour, min, hour_type and hour_s sit after three zero values, and 0xE3 and 0xa equal
            // 227 and 10. Example: 09:05 with 24-hour format on sends 9, 5, 1 and 0.
            ToolkitDev.writeMcu(0xE3, 0xa, -53, 0, 0, 0, hour, min, hour_type, hour_s, 0, 0, 0);
        }
    };

    /**
     * Runs on each EventBus event. It zeroes the knob positions so the next knob frame counts from
     * 0, then starts the source countdown.
     */
    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            leftCount = 0;
            rightCount = 0;

            Runnable task = getCountdownRunnable(CAR_0443_WC2_YingFeiNiDi_GX50.this);
            ControlHub.CanbusKeys.postRunnable(task);
            // Set after posting; countdownRunnable decrements before it checks the value.
            countdown = 5;
        }
    };

    /**
     * Starting at 5, each run decrements first. Runs that leave 4, 3, 2 and 1 send this source's
     * frame, and the run that reaches 0 removes itself and restores 5. Sources missing from the
     * switch send nothing but still count down.
     */
    public Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdown = countdown - 1;

            // Every listed source sends 227, 2, 36, a source value and 49; only the fourth value
            // differs between sources.
            if (countdown > 0) {
                switch (CanBusState.lastSource) {
                    case 1507771:
                        ToolkitDev.writeMcu(227, 2, 36, 9, 49);
                        break;
                    // 3146172 has no case in onInit, so its packages and layoutMode stay as they
                    // were. It still sends its own value here.
                    case 3146172:
                        ToolkitDev.writeMcu(227, 2, 36, 8, 49);
                        break;
                    case 4063675:
                        ToolkitDev.writeMcu(227, 2, 36, 2, 49);
                        break;
                    case 4129211:
                        ToolkitDev.writeMcu(227, 2, 36, 3, 49);
                        break;
                    case 4194747:
                        ToolkitDev.writeMcu(227, 2, 36, 4, 49);
                        break;
                    case 4194748:
                        ToolkitDev.writeMcu(227, 2, 36, 23, 49);
                        break;
                    case 4260283:
                        ToolkitDev.writeMcu(227, 2, 36, 5, 49);
                        break;
                    case 4325819:
                        ToolkitDev.writeMcu(227, 2, 36, 6, 49);
                        break;
                    case 4587963:
                        ToolkitDev.writeMcu(227, 2, 36, 14, 49);
                        break;
                    case 5308859:
                        ToolkitDev.writeMcu(227, 2, 36, 7, 49);
                        break;
                    case 6095291:
                        ToolkitDev.writeMcu(227, 2, 36, 13, 49);
                        break;
                    case 7143867:
                        ToolkitDev.writeMcu(227, 2, 36, 11, 49);
                        break;
                    case 7209403:
                        ToolkitDev.writeMcu(227, 2, 36, 12, 49);
                        break;
                    case 8651195:
                        ToolkitDev.writeMcu(227, 2, 36, 16, 49);
                        break;
                    case 15204795: {
                        // Source 15204795 sends a different value in portrait than in landscape.
                        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                            ToolkitDev.writeMcu(227, 2, 36, 20, 49);
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 19, 49);
                        }
                    }
                    break;
                    default:
                        break;
                }
            } else {
                // getCountdownRunnable returns this same instance, so the removal matches what
                // resetRunnable posted.
                ControlHub.CanbusKeys.remove(getCountdownRunnable(CAR_0443_WC2_YingFeiNiDi_GX50.this));
                countdown = 5;
            }
        }
    };

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes 0 to 196 cover every param number this class sends, the highest being 196. A code
        // outside that range gets no reply.
        if (updateCode >= 0 && updateCode < 197) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Always returns the controller's single countdownRunnable, so posts and removals refer to the
     * same object.
     */
    public static Runnable getCountdownRunnable(CAR_0443_WC2_YingFeiNiDi_GX50 controller) {
        return controller.countdownRunnable;
    }
}
