/*
 * Decodes incoming CAN frames in parseFrame into steering-key events, radar levels, light and
 * steering-angle commands, and numbered values passed to CanbusFactory.sendParam. It also writes
 * clock and mode commands to the MCU through ToolkitDev.writeMcu. onInit restores the mode saved
 * in prefs key 1, queues timeSyncTask, and, only when CanBusState is enabled, hooks refreshTask
 * and countdownTask to sound, radio and playback events; onRelease removes these hooks. Key
 * handling spans frames: a press frame remembers its pairs row in hIndex and starts retryTask, and
 * a later frame with a zero count releases that remembered key.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;

import module.sound.EventSound;

import module.bt.DataBt;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.radio.EventRadio;
import app.canbus2.ControlHub;

/**
 * CAN bus module: parses incoming frames, forwards keys and values, and keeps
 * the MCU's clock and mode setting in sync.
 */
public class CanBusSettings extends BaseModule {

    public final int type = 1;
    /**
     * Only decremented in this class, by countdownTask; each run that finds it at 0 sends time
     * info.
     */
    public int countdown = 0;
    /**
     * Last status byte from a 0x20 frame, read unsigned as 0..255.
     */
    public int status = 0;
    /**
     * Row in pairs of the key awaiting release; 0xFF marks none after a release, but it starts at
     * 0, which is row {1, 7}.
     */
    public int hIndex;

    /**
     * Each row maps a status code from a 0x20 frame (column 0) to the key code given to
     * HandlerAnalysis.keyEvent (column 1); for example, status 8 gives key 13.
     */
    public int[][] pairs = new int[][]{
            {1, 7}, {2, 8}, {3, 4}, {4, 3},
            {7, 2}, {8, 13}, {9, 18}, {10, 26},
            {23, 5}, {48, 12}
    };

    /**
     * Set to 1 by a press and advanced by retryTask; while it is nonzero, further press frames
     * send no new key-down.
     */
    public byte counter = 0;
    /**
     * Static, so every instance shares it; setMode writes values 0, 1 and 2 to the MCU.
     */
    public static int mode;
    /**
     * Set once a 0x7D sub-command 8 steering angle arrives, after which 0x29 angles are dropped;
     * nothing in this class clears it.
     */
    public boolean suppressed;

    @Override
    public void onInit() {
        prefs.addTick();

        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.priority = 1;

        // setMode both reapplies the saved mode to the MCU and reports it as param 1013; the value
        // matches prefs, so nothing is written back.
        setMode(prefs.get(1, 0));

        CanbusFactory.addToQueueJ(timeSyncTask);

        // These hooks are added only when enabled, while onRelease removes them either way.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(refreshTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(refreshTask, 1);

            EventRadio.NE_RADIO_FREQ.addNotify(countdownTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(countdownTask, 1);
            EventMain.NE_APP_ID.addNotify(countdownTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(countdownTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(countdownTask, 1);
        }
    }

    @Override
    public void cmd(int slotId, int[] ints, float[] floats, String[] strings) {
        switch (slotId) {
            case 100:
                if (ints != null && ints.length > 0) {
                    // The byte cast keeps the low 8 bits, so 300 is sent as 44.
                    ToolkitDev.writeMcu(0xe3, -112, 2, 0x33, (byte) ints[0]);
                }
                break;
            case 1005:
                if (hasLength(ints, 1)) {
                    setMode(ints[0]);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        byte cmd = frame[offset];
        switch (cmd) {
            case 0x20:
                byte phoneAction = frame[offset + 2];
                byte phoneType = frame[offset + 3];

                // Runs before the enabled check, so action 0x18 with type 1 toggles the canbus app
                // even when disabled: it is sent back if on top and opened otherwise.
                if (phoneAction == 0x18 && phoneType == 1) {
                    if (JumpPage.topApp().equals("com.valdetra.canbus")) {
                        JumpPage.bringFrontToBack();
                    } else {
                        JumpPage.canbus();
                    }
                }

                if (!CanBusState.isEnabled()) break;

                // The same two bytes are reread here as the key status and the press count.
                byte status = frame[offset + 2];
                byte count = frame[offset + 3];
                this.status = status & 0xFF;

                // Linear search; idx ends at pairs.length when no row matches, which the press
                // branch checks before indexing.
                int idx = 0;
                while (idx < pairs.length) {
                    if (this.status == pairs[idx][0]) {
                        if (this.status != 0) hIndex = idx;
                        break;
                    }
                    idx++;
                }

                // Status 0xA is a one-shot click; every other status uses press and release
                // frames.
                if (this.status != 0xA) {
                    // A nonzero count is a press; for example, status 3 with count 1 finds row 2
                    // and sends key 4 down, then starts retryTask.
                    if ((count & 0xFF) != 0) {
                        if (idx < pairs.length && counter == 0) {
                            counter++;
                            HandlerAnalysis.keyEvent(pairs[idx][1], 0);
                            HandlerAnalysis.add1STick(retryTask);
                        }
                    } else if (hIndex >= pairs.length || hIndex == 0xFF) {
                        hIndex = 0xFF;
                    } else {
                        // The release uses the row remembered at press time, not the current
                        // status, then stops retryTask and clears both counter and hIndex.
                        HandlerAnalysis.keyEvent(pairs[hIndex][1], 1);
                        HandlerAnalysis.remove1STick(retryTask);
                        counter = 0;
                        hIndex = 0xFF;
                    }
                } else {
                    // Only a count of 1 sends a down and an up together: key 0x1A when sPhoneState
                    // is 3, 4 or 5, and key 6 otherwise.
                    if ((count & 0xFF) == 1) {
                        if (DataBt.sPhoneState == 3 ||
                                DataBt.sPhoneState == 4 ||
                                DataBt.sPhoneState == 5) {
                            HandlerAnalysis.keyEvent(0x1A, 0);
                            HandlerAnalysis.keyEvent(0x1A, 1);
                        } else {
                            HandlerAnalysis.keyEvent(6, 0);
                            HandlerAnalysis.keyEvent(6, 1);
                        }
                    }
                }
                break;

            case 0x22:
                if (!CanBusState.isEnabled()) break;

                // The four bytes at offset + 2 to + 5 go, after mapLevel, to the rear radar
                // handlers in the order Rl, Rml, Rmr, Rr.
                int v0 = frame[offset + 2] & 0xFF;
                v0 = mapLevel(v0);
                HandlerMain.radarRl(v0);

                int v1 = frame[offset + 3] & 0xFF;
                v1 = mapLevel(v1);
                HandlerMain.radarRml(v1);

                int v2 = frame[offset + 4] & 0xFF;
                v2 = mapLevel(v2);
                HandlerMain.radarRmr(v2);

                int v3 = frame[offset + 5] & 0xFF;
                v3 = mapLevel(v3);
                HandlerMain.radarRr(v3);
                break;

            case 0x23:
                if (!CanBusState.isEnabled()) break;

                // Same layout as 0x22, for the front handlers.
                int w0 = frame[offset + 2] & 0xFF;
                w0 = mapLevel(w0);
                HandlerMain.radarFl(w0);

                int w1 = frame[offset + 3] & 0xFF;
                w1 = mapLevel(w1);
                HandlerMain.radarFml(w1);

                int w2 = frame[offset + 4] & 0xFF;
                w2 = mapLevel(w2);
                HandlerMain.radarFmr(w2);

                int w3 = frame[offset + 5] & 0xFF;
                w3 = mapLevel(w3);
                HandlerMain.radarFr(w3);
                break;

            case 0x7D:
                // The byte at offset + 2 picks the sub-command; unknown values are ignored.
                switch (frame[offset + 2] & 0xFF) {
                    case 1:
                        byte light = frame[offset + 3];
                        // Bits 3 and 4 of the light byte are passed as two flags; with the
                        // property unset (0), updateLightTimers is used.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            ControlHub.CommandPackets.updateLightTimers(light >> 3 & 1, light >> 4 & 1, 0);
                        } else {
                            ControlHub.CommandPackets.applyLightStates(light >> 3 & 1, light >> 4 & 1, 0);
                        }
                        break;
                    case 3:
                        // A little-endian 16-bit value (low byte at + 3) divided by 100 with
                        // integer division: bytes 0x10, 0x27 give 10000, so 100.
                        int volume = (frame[offset + 4] << 8 & 0xFF00 | frame[offset + 3] & 0xFF) / 100;
                        CanbusFactory.sendParam(1031, volume);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, volume}, null, null);
                        break;
                    case 0x08:
                        CanbusFactory.sendSteerAngleSigned16(frame[offset + 3], frame[offset + 4], true, 0x21C);
                        suppressed = true;
                        break;
                }
                break;

            case 0x33:
            // The cast is needed because cmd is a signed byte, so 0xD0 arrives as -48.
            case (byte) 0xD0:
                byte type = frame[offset + 2];
                // In layout 2, 24-bit fields are big-endian and 16-bit fields follow them.
                if (type == 2) {
                    byte sub3 = frame[offset + 3];
                    // sub4 and sub5 are read crosswise, so param 110 is byte 3, byte 4, byte 5
                    // high to low: bytes 0x01, 0x02, 0x03 give 0x010203.
                    byte sub4 = frame[offset + 5];
                    byte sub5 = frame[offset + 4];
                    CanbusFactory.sendParam(110, sub3 << 16 & 0xFF0000 | sub5 << 8 & 0xFF00 | sub4 & 0xFF);
                    CanbusFactory.sendParam(111, frame[offset + 6] << 8 & 0xFF00 | frame[offset + 7] & 0xFF);
                    CanbusFactory.sendParam(112, frame[offset + 8] << 16 & 0xFF0000 | frame[offset + 9] << 8 & 0xFF00 | frame[offset + 10] & 0xFF);
                    CanbusFactory.sendParam(113, frame[offset + 11] << 8 & 0xFF00 | frame[offset + 12] & 0xFF);
                    CanbusFactory.sendParam(114, frame[offset + 13] << 16 & 0xFF0000 | frame[offset + 14] << 8 & 0xFF00 | frame[offset + 15] & 0xFF);
                    CanbusFactory.sendParam(115, frame[offset + 16] << 8 & 0xFF00 | frame[offset + 17] & 0xFF);
                    // Three 2-bit fields at bits 0, 2 and 4, then single bits 6 and 7.
                    byte bits = frame[offset + 18];
                    CanbusFactory.sendParam(104, bits & 3);
                    CanbusFactory.sendParam(105, bits >> 2 & 3);
                    CanbusFactory.sendParam(106, bits >> 4 & 3);
                    CanbusFactory.sendParam(107, bits >> 6 & 1);
                    CanbusFactory.sendParam(108, bits >> 7 & 1);
                    // Clamped to 11 so levels is never overrun: a raw 12 reads levels[11], which
                    // is 1000.
                    int idx1 = frame[offset + 19] & 0xFF;
                    if (idx1 < 0) idx1 = 0;
                    else if (idx1 > 11) idx1 = 11;
                    CanbusFactory.sendParam(109, levels[idx1]);
                } else if (type == 1) {
                    // Layout 1 has the same fields three bytes earlier, and param 98 is a single
                    // byte.
                    CanbusFactory.sendParam(98, frame[offset + 3] & 0xFF);
                    CanbusFactory.sendParam(99, frame[offset + 4] << 8 & 0xFF00 | frame[offset + 5] & 0xFF);
                    CanbusFactory.sendParam(100, frame[offset + 6] << 8 & 0xFF00 | frame[offset + 7] & 0xFF);
                    CanbusFactory.sendParam(101, frame[offset + 8] << 8 & 0xFF00 | frame[offset + 9] & 0xFF);
                    CanbusFactory.sendParam(102, frame[offset + 10] << 16 & 0xFF0000 | frame[offset + 11] << 8 & 0xFF00 | frame[offset + 12] & 0xFF);
                    CanbusFactory.sendParam(103, frame[offset + 13] << 8 & 0xFF00 | frame[offset + 14] & 0xFF);
                    byte bits = frame[offset + 15];
                    CanbusFactory.sendParam(104, bits & 3);
                    CanbusFactory.sendParam(105, bits >> 2 & 3);
                    CanbusFactory.sendParam(106, bits >> 4 & 3);
                    CanbusFactory.sendParam(107, bits >> 6 & 1);
                    CanbusFactory.sendParam(108, bits >> 7 & 1);
                    int idx0 = frame[offset + 16] & 0xFF;
                    if (idx0 < 0) idx0 = 0;
                    else if (idx0 > 11) idx0 = 11;
                    CanbusFactory.sendParam(109, levels[idx0]);
                }
                break;

            case 0x24:
                byte bits = frame[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2; the remaining bits
                // map the same either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, bits >> 6 & 1);
                    CanbusFactory.sendParam(2, bits >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, bits >> 7 & 1);
                    CanbusFactory.sendParam(2, bits >> 6 & 1);
                }
                CanbusFactory.sendParam(3, bits >> 4 & 1);
                CanbusFactory.sendParam(4, bits >> 5 & 1);
                CanbusFactory.sendParam(5, bits >> 3 & 1);
                CanbusFactory.sendParam(0, bits >> 2 & 1);
                break;

            case 0x29:
                // 0x29 angles are forwarded only until a 0x7D sub-command 8 angle has been seen.
                if (!suppressed) {
                    CanbusFactory.sendSteerAngleSigned16(frame[offset + 2], frame[offset + 3], true, 0x1200);
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        prefs.removeTick();
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventSound.NE_VOL_SRC.removeNotify(refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(refreshTask);

        EventRadio.NE_RADIO_FREQ.removeNotify(countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(countdownTask);
        EventMain.NE_APP_ID.removeNotify(countdownTask);
        EventMain.NE_PLAY_TRACK.removeNotify(countdownTask);
        EventMain.NE_PLAY_TIME.removeNotify(countdownTask);
    }

    public final void setMode(int mixMode) {
        // Values 0, 1 and 2 are sent to the MCU as 1, 0 and 2; any other value writes nothing to
        // the MCU, but is still stored, reported as param 1013 and saved.
        mode = mixMode;
        if (mode == 0) {
            ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0x40, 1);
        } else if (mode == 1) {
            ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0x40, 0);
        } else if (mode == 2) {
            ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0x40, 2);
        }

        CanbusFactory.sendParam(1013, mode);

        // Writes prefs only on a change.
        if (prefs.get(1, 0) != mode) {
            prefs.put(1, mode);
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes below 0x76 (118) are answered. Any other updateCode gets no reply.
        if (updateCode >= 0 && updateCode < 0x76) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * @return always null; this module reports no state.
     */
    @Override
    public ModuleObject get(int slotId, int[] ints, float[] floats, String[] strings) {
        return null;
    }


    /**
     * After a press sets counter to 1, five runs take it to 6, which removes the task and resets
     * counter to 0 so the next press can fire.
     */
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            counter++;
            if (counter > 5) {
                HandlerAnalysis.remove1STick(retryTask);
                counter = 0;
            }
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) countdown--;
            if (countdown == 0) {
                ControlHub.CommandPackets.sendTimeInfo();
            }
        }
    };

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CommandPackets.sendVolumeLevel();
        }
    };

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // The MCU gets the year minus 2000, a 1-based month (Time.month is 0-based), day,
            // time, and a final flag of 1 when the device uses 12-hour format.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            boolean is12Hour = !DateFormat.is24HourFormat(App.getInstance());
            int twoDigitYear = time.year - 2000;
            ToolkitDev.writeMcu(0xe3, -124, 7,
                    (byte) twoDigitYear,
                    (byte) (time.month + 1),
                    (byte) time.monthDay,
                    (byte) time.hour,
                    (byte) time.minute,
                    (byte) time.second,
                    is12Hour ? 1 : 0);
        }
    };

    /**
     * Raw radar codes 0 and 4 give 15, 3 gives 8, 2 gives 4, and 1 or any unknown code gives 0.
     */
    public final int mapLevel(int code) {
        switch (code) {
            case 1:
                return 0;
            case 0:
                return 15;
            case 3:
                return 8;
            case 2:
                return 4;
            case 4:
                return 15;
        }
        return 0;
    }

    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    /**
     * Indexed by the clamped byte of a 0x33 or 0xD0 frame; index 0 holds 600.
     */
    public final int[] levels = new int[]{
            600, 100, 120, 200, 300,
            400, 500, 600, 700, 800,
            900, 1000
    };
}
