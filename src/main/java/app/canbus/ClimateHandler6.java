/*
 * Decodes frames by their first byte into key states, the four rear and four front radar calls,
 * door and vehicle bits, climate values, a name string, a steering angle and two 16-bit values,
 * forwarding the fields through CanbusFactory.sendParam, HandlerMain and BusSender. Frames 32, 34
 * and 35 and the temperature hand-off run only while CanBusState.isEnabled() is true; the other
 * frames are always decoded. onInit hooks three runnables to sound, radio, playback and language
 * events and sets the module config, onRelease removes those hooks, and register replays stored
 * slot values to a new callback.
 */
package app.canbus;

import android.os.SystemProperties;

import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import dev.ToolkitDev;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.canbus.analysis.TypeTemperture;

/**
 * Decodes climate and vehicle frames received from the CAN bus.
 */
public class ClimateHandler6 extends BaseModule {
    /** Mode code state. */
    public int mode = 0;
    /** Mode code table. */
    public int[][] codeTable = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {7, 2},
            {14, 34},
            {15, 35},
            {16, 32},
            {17, 33},
            {18, 29},
            {20, 2},
            {30, 2},
            {240, 7},
            {241, 8},
            {52, 21},
            {51, 1},
            {63, 0},
            {84, 11},
            {87, 1},
            {90, 12},
            {91, 25},
            {86, 39}
    };
    /** Matched index. */
    public int matchIndex;

    public int state = 0;

    /**
     * Runs on radio frequency, band, play time, track and app-id notifications, which onInit adds
     * only when the bus is enabled; each run asks CanbusState to send its display state.
     */
    public Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.sendDisplayState();
        }
    };

    /**
     * Hooked to volume and mute source changes; each run sends CanbusState's limit frame.
     */
    public Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.sendLimitFrame();
        }
    };

    /**
     * Hooked to language changes in every case, not only when enabled; passes the current
     * DataMain.sLanguage to sendFanMode.
     */
    public Runnable restoreTask = new Runnable() {
        @Override
        public void run() {
            sendFanMode(DataMain.sLanguage);
        }
    };

    @Override
    public void onInit() {
        // These event hooks are added only when the bus is enabled, while the config values and
        // the language hook below are set in every case.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(resumeTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(resumeTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(releaseTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(releaseTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(releaseTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(releaseTask, 1);
            EventMain.NE_APP_ID.addNotify(releaseTask, 1);
        }
        // cfg aliases settings, so the assignments below change the shared settings object
        // directly.
        ModuleConfig cfg = settings;
        cfg.owner = null;
        cfg.mExistDoor = 1;
        cfg.mExistAir = 1;
        cfg.zone = 0;
        cfg.level = 1;
        cfg.mExistAirControl = 1;

        EventMain.NE_LANGUAGE.addNotify(restoreTask, 1);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int i = offset;
        // The first byte selects the decoder; data[i + 1] is not read here, and payload fields
        // start at i + 2.
        switch (data[offset]) {
            case 32:
                if (CanBusState.isEnabled()) {
                    // Lookup example: modeCode 17 stops the scan at idx 9 (key 33), while an
                    // unknown code leaves idx equal to codeTable.length (22); matchIndex changes
                    // only for nonzero codes found in the table.
                    int modeCode = data[i + 2] & 255;
                    int ctrlByte = data[i + 3];
                    mode = modeCode;
                    int idx = 0;
                    while (true) {
                        int[][] tbl = codeTable;
                        if (idx >= tbl.length || tbl[idx][0] == mode) {
                            break;
                        }
                        idx++;
                    }
                    if (mode != 0 && idx < codeTable.length) {
                        matchIndex = idx;
                    }
                    // A nonzero control byte sends the found key with state 0; a zero control byte
                    // sends the key at the stored matchIndex with state 1, so a code of 0 reports
                    // the last matched key.
                    if ((ctrlByte & 255) != 0) {
                        if (idx < codeTable.length) {
                            BusSender.setKeyState(codeTable[idx][1], 0);
                        }
                    } else if (idx <= codeTable.length) {
                        BusSender.setKeyState(codeTable[matchIndex][1], 1);
                    }
                }
                break;
            default:
                break;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Each distance byte goes through scaleValue before it reaches HandlerMain.
                    HandlerMain.radarRl(scaleValue(data[i + 2] & 255));
                    HandlerMain.radarRml(scaleValue(data[i + 3] & 255));
                    HandlerMain.radarRmr(scaleValue(data[i + 4] & 255));
                    HandlerMain.radarRr(scaleValue(data[i + 5] & 255));
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarFl(scaleValue(data[i + 2] & 255));
                    HandlerMain.radarFml(scaleValue(data[i + 3] & 255));
                    HandlerMain.radarFmr(scaleValue(data[i + 4] & 255));
                    HandlerMain.radarFr(scaleValue(data[i + 5] & 255));
                }
                break;
            case 36:
                byte b1 = data[i + 2];
                byte b2 = data[i + 4];
                byte b3 = data[i + 5];
                byte b4 = data[i + 7];
                int status13;
                // reverseFlag 1 swaps which of bits 7 and 6 of b1 feed params 1 and 2.
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(1, (b1 >> 7) & 1);
                    status13 = (b1 >> 6) & 1;
                    CanbusFactory.sendParam(2, status13);
                } else {
                    CanbusFactory.sendParam(1, (b1 >> 6) & 1);
                    status13 = (b1 >> 7) & 1;
                    CanbusFactory.sendParam(2, status13);
                }
                CanbusFactory.sendParam(4, (b1 >> 5) & 1);
                CanbusFactory.sendParam(3, (b1 >> 4) & 1);
                CanbusFactory.sendParam(5, (b1 >> 3) & 1);
                CanbusFactory.sendParam(0, (b1 >> 2) & 1);
                CanbusFactory.sendParam(119, (b2 >> 7) & 1);
                // Bits 4 to 6 of b2 form one 0 to 7 field for param 120.
                CanbusFactory.sendParam(120, (b2 >> 4) & 7);
                CanbusFactory.sendParam(117, (b2 >> 3) & 1);
                CanbusFactory.sendParam(116, (b2 >> 2) & 1);
                CanbusFactory.sendParam(121, (b2 >> 1) & 1);
                CanbusFactory.sendParam(115, (b2 >> 0) & 1);
                CanbusFactory.sendParam(118, (b3 >> 7) & 1);
                int status14 = (b3 >> 6) & 1;
                // Bit 6 of b3 is pushed straight to the widget callbacks under id 123 instead of
                // through sendParam.
                ModuleCallbackList.update(CanBusState.widgetSlots, 123, new int[]{status14});
                CanbusFactory.sendParam(124, (b4 >> 0) & 1);
                CanbusFactory.sendParam(122, (b4 >> 1) & 1);
                break;
            case 33:
            // Frame ids 33 and 41 share one decoder.
            case 41:
                byte b5 = data[i + 2];
                byte b6 = data[i + 3];
                byte b7 = data[i + 4];
                byte b8 = data[i + 5];
                byte b9 = data[i + 6];
                byte b10 = data[i + 7];
                byte b11 = data[i + 8];
                byte b12 = data[i + 9];
                CanbusFactory.sendParam(10, (b5 & 128) == 0 ? 0 : 1);
                CanbusFactory.sendParam(11, (b5 & 64) == 0 ? 0 : 1);
                CanbusFactory.sendParam(12, (b5 & 32) == 0 ? 0 : 1);
                CanbusFactory.sendParam(13, (b5 & 8) == 0 ? 0 : 1);
                CanbusFactory.sendParam(14, (b5 & 4) == 0 ? 0 : 1);
                CanbusFactory.sendParam(15, (b5 & 2) == 0 ? 0 : 1);
                CanbusFactory.sendParam(16, (b5 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(18, (b6 & 128) == 0 ? 0 : 1);
                CanbusFactory.sendParam(19, (b6 & 64) == 0 ? 0 : 1);
                CanbusFactory.sendParam(20, (b6 & 32) == 0 ? 0 : 1);
                // The low nibble of b6 is capped at 7, so 12 is sent as 7.
                int tempVal9 = b6 & 15;
                CanbusFactory.sendParam(21, tempVal9 > 7 ? 7 : tempVal9);
                // When the reverse-temperature system property is true, b7 and b8 trade places
                // between params 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, b8 & 255);
                    CanbusFactory.sendParam(28, b7 & 255);
                } else {
                    CanbusFactory.sendParam(27, b7 & 255);
                    CanbusFactory.sendParam(28, b8 & 255);
                }
                CanbusFactory.sendParam(53, (b9 >> 2) & 1);
                CanbusFactory.sendParam(37, (b9 >> 6) & 1);
                if (CanBusState.isEnabled()) {
                    // Only this temperature hand-off depends on the enabled state; the params
                    // above are sent regardless.
                    TypeTemperture.temperture2(data[i + 6], data[i + 7]);
                    break;
                }
                break;
            case 48:
                // The text runs from i + 2 for length - 2 bytes and is decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, i + 2, length - 2));
                break;
            case 53:
                CanbusFactory.sendSteerAngleSigned16(data[i + 2], data[i + 3], true, 12600);
                return;
            case 101:
                int[] paramValue2 = new int[1];
                // Little-endian 16-bit read: bytes 52 and 18 give 52 + 4608 = 4660, sent as a
                // one-element array under 114 and as an int under 1032.
                int val2 = (data[i + 2] & 255) + ((data[i + 3] << 8) & 65280);
                paramValue2[0] = val2;
                CanbusFactory.sendParam(114, paramValue2);
                CanbusFactory.sendParam(1032, (data[i + 2] & 255) + ((data[i + 3] << 8) & 65280));
                return;
            case 103:
                CanbusFactory.sendParam(17, data[i + 2] & 1);
                // Bits 0 to 1 go out as a one-element array under 29; bits 2 to 3, 4 to 5 and 6 to
                // 7 go out as plain ints under 30, 31 and 32.
                CanbusFactory.sendParam(29, new int[]{data[i + 3] & 3});
                CanbusFactory.sendParam(30, (data[i + 3] >> 2) & 3);
                CanbusFactory.sendParam(31, (data[i + 3] >> 4) & 3);
                CanbusFactory.sendParam(32, (data[i + 3] >> 6) & 3);
                return;
            case 22:
                int[] paramValue3 = new int[1];
                // Same little-endian read divided by 100 with integer division, so 4660 becomes
                // 46.
                int val3 = ((data[i + 2] & 255) + ((data[i + 3] << 8) & 65280)) / 100;
                paramValue3[0] = val3;
                CanbusFactory.sendParam(113, paramValue3);
                CanbusFactory.sendParam(1031, ((data[i + 2] & 255) + ((data[i + 3] << 8) & 65280)) / 100);
                break;
        }
    }

    @Override
    public void onRelease() {
        // Removes all eight hooks from onInit without checking the enabled state, including the
        // ones added only when the bus is enabled.
        EventMain.NE_LANGUAGE.removeNotify(restoreTask);
        EventSound.NE_VOL_SRC.removeNotify(resumeTask);
        EventSound.NE_MUTE_SRC.removeNotify(resumeTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(releaseTask);
        EventRadio.NE_RADIO_BAND.removeNotify(releaseTask);
        EventMain.NE_PLAY_TIME.removeNotify(releaseTask);
        EventMain.NE_PLAY_TRACK.removeNotify(releaseTask);
        EventMain.NE_APP_ID.removeNotify(releaseTask);
    }

    /**
     * Computes value * 10 / 30 with integer division (45 gives 15, 30 gives 10, 7 gives 2), except
     * that 0 maps to 15.
     */
    public final int scaleValue(int value) {
        return value == 0 ? 15 : (value * 10) / 30;
    }

    /**
     * Picks the fourth argument of the MCU write from the code passed in: 27 for codes 1 and 2, 4
     * for code 6, and 2 for any other code.
     */
    public final void sendFanMode(int mode) {
        if (mode == 1 || mode == 2) {
            ToolkitDev.writeMcu(227, 39, 2, 27, 0);
        } else if (mode == 6) {
            ToolkitDev.writeMcu(227, 39, 2, 4, 0);
        } else {
            ToolkitDev.writeMcu(227, 39, 2, 2, 0);
        }
    }

    @Override
    public void register(IModuleCallback dest, int id, int variant) {
        // Only ids 0 to 131 are answered with the stored slot value; other ids are ignored.
        if (id >= 0 && id < 132) {
            ModuleCallbackList.update(dest, id, CanBusState.slotValues[id]);
        }
    }

    /**
     * Commands are not handled: cmd ignores its input, and get below always returns null.
     */
    @Override
    public void cmd(int cmd, int[] args, float[] flts, String[] strs) {
    }

    @Override
    public ModuleObject get(int cmd, int[] args, float[] flts, String[] strs) {
        return null;
    }

}
