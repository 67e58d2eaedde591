/*
 * Bridges a vehicle CAN bus adapter and the head unit in both directions, with two frame layouts
 * chosen by whether CanBusState.lastSource equals 0x00010199. onInit registers Runnables on radio,
 * app, playback, source and volume events and queues a clock task; each task writes an outgoing
 * frame that starts with 0xE3 through ToolkitDev.writeMcu. parseFrame takes incoming frames by
 * their command byte and turns them into parameters, key events, radar distances, reverse and
 * radar state, steering angle, display name and outside temperature. Key decoding keeps statusCode
 * and matchedIndex from one frame to the next, and the clock task keeps lastMinute and
 * lastFormatFlag between runs. onRelease removes every registration made in onInit.
 */
package module.canbus;

import app.canbus.*;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.sound.DataSound;
import module.canbus.analysis.HandlerAnalysis;

public class CAR_0409_HeChi_RuiHu5 extends BaseModule {
    /**
     * Queued with CanbusFactory.addToQueueJ in onInit and taken off the queue in onRelease; it
     * writes a frame only when the minute or the 12/24-hour setting changed since its last send.
     */
    public Runnable clockSyncTask;
    /**
     * Epoch minute of the last time frame sent; -1 until the first send.
     */
    public long lastMinute;
    /**
     * 1 when the last send saw the 24-hour setting, 0 for 12-hour, -1 before any send.
     */
    public int lastFormatFlag;
    /**
     * Registered on EventSound.NE_VOL_SRC, so each change of the source volume sends the current
     * level.
     */
    public Runnable sendLevelTask;
    /**
     * Registered on EventMain.sourceEvent, so each change of source resends the AC power state.
     */
    public Runnable sendStatusTask;
    /**
     * Row of the last nonzero code found in a map; a frame whose data byte is 0 applies this row's
     * key, not the row of its own code, so it stays meaningful when that frame's code is 0 or
     * unknown. It starts at 0, so such a frame before any match uses row 0.
     */
    public int matchedIndex;
    /**
     * Rows are {received code, key value}; codeMapA serves command 0x01 in both modes, codeMapB
     * serves command 0x20 in the 0x00010199 mode.
     */
    public int[][] codeMapA;
    /**
     * Registered on radio frequency and band, app id, track and play-time events only while
     * CanBusState.isEnabled() holds at onInit.
     */
    public Runnable refreshTask;
    public int[][] codeMapB;
    /**
     * Raw code byte (0 to 255) of the last 0x20 or 0x01 key frame; it stays 0 until the first such
     * frame.
     */
    public int statusCode;

    /**
     * Only builds the code tables and the task objects; nothing is registered or sent until onInit
     * runs.
     */
    public CAR_0409_HeChi_RuiHu5() {
        statusCode = 0x00;
        codeMapA = new int[][] {
                {0x03, 0x02}, {0x04, 0x07}, {0x05, 0x08},
                {0x06, 0x03}, {0x07, 0x04}, {0x10, 0x12}
        };
        codeMapB = new int[][] {
                {0x03, 0x04}, {0x04, 0x03}, {0x05, 0x12},
                {0x06, 0x03}, {0x07, 0x02}, {0x10, 0x12},
                {0x01, 0x07}, {0x02, 0x08}
        };
        refreshTask = new Runnable() {
            public void run() {
                // One Runnable serves all five refresh events, so each of them sends the same
                // frame.
                CommandPackets.sendTimerFrame3();
            }
        };
        sendLevelTask = new Runnable() {
            public void run() {
                int volume;
                int[] params = new int[4];
                // The frame is 0xE3, 0x86, 0x01 and then the level.
                params[0x00] = 0xE3;
                params[0x01] = 0x86;
                params[0x02] = 0x01;
                // Read when the task runs, not at registration, so the frame carries the volume
                // current at the time of the event.
                volume = DataSound.sVolSrc;
                // Clamped to 0x1F, so a volume of 40 is sent as 31.
                params[0x03] = volume > 0x1F ? 0x1F : volume;

                ToolkitDev.writeMcu(params);
            }
        };
        sendStatusTask = new Runnable() {
            public void run() {
                sendAcPower(DataMain.acPower);
            }
        };
        clockSyncTask = new Runnable() {
            public void run() {
                // Built on the current timezone, so hour and minute are local wall-clock values.
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();

                // Whole minutes since the epoch, used only to detect that the minute changed.
                long minute = time.toMillis(false) / 60000;
                // Read on every run, so changing the 12/24-hour setting alone is enough to trigger
                // a send.
                boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
                int formatFlag = is24Hour ? 1 : 0;

                // Only send the time when the minute or the 12/24-hour setting changed
                if (lastMinute == minute && lastFormatFlag == formatFlag) {
                    return;
                }

                // Stored before the write, so any later run within the same minute under the same
                // setting returns early.
                lastMinute = minute;
                lastFormatFlag = formatFlag;
                // Time.hour is always 0 to 23, and neither frame carries the format flag; a change
                // of the 12/24-hour setting only causes a resend.
                byte hour = (byte) time.hour;
                byte minuteVal = (byte) time.minute;

                // The 0x00010199 mode takes a 10-byte frame with the hour at index 6 and the
                // minute at index 7; the other mode takes a 6-value frame.
                if (CanBusState.lastSource == 0x00010199) {
                    int[] msg = new int[0x0A];
                    msg[0x00] = 0xE3;
                    msg[0x01] = 0xA6;
                    msg[0x02] = 0x07;
                    msg[0x03] = 0x00;
                    msg[0x04] = 0x00;
                    msg[0x05] = 0x00;
                    msg[0x06] = hour;
                    msg[0x07] = minuteVal;
                    msg[0x08] = 0x00;
                    msg[0x09] = 0x00;
                    ToolkitDev.writeMcu(msg);
                } else {
                    // Six values: 0xE3, 0x85, 0x03, 0x01, then hour and minute; 14:05 sends hour
                    // 14 and minute 5.
                    ToolkitDev.writeMcu(0xE3, 0x85, 0x03, 0x01, hour, minuteVal);
                }
            }
        };
        // -1 never equals an epoch minute or a format flag, so the first run of clockSyncTask
        // always sends the time.
        lastMinute = -1;
        lastFormatFlag = -1;
    }

    @Override
    public void onInit() {
        // The refresh listeners and sendMode(0x01) depend on isEnabled; onRelease unregisters them
        // and sends sendMode(0x00) in every case.
        if (CanBusState.isEnabled()) {
            EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 0x01);
            EventRadio.NE_RADIO_BAND.addNotify(refreshTask, 0x01);
            EventMain.NE_APP_ID.addNotify(refreshTask, 0x01);
            EventMain.NE_PLAY_TRACK.addNotify(refreshTask, 0x01);
            EventMain.NE_PLAY_TIME.addNotify(refreshTask, 0x01);
            sendMode(0x01);
        }

        // These settings fields are filled in on every init, whatever CanBusState.isEnabled()
        // returns.
        ModuleConfig config = settings;
        config.mAppShow = null;
        config.mExistDoor = 0x01;
        config.mExistAir = 0x01;
        config.mExistTempOut = 0x01;
        config.mExistRotating = 0x00;

        // The clock task and the source, volume and 0xF1 frame setup below do not depend on
        // isEnabled.
        CanbusFactory.addToQueueJ(clockSyncTask);
        EventMain.sourceEvent.addNotify(sendStatusTask, 0x01);
        // A fixed four-value frame written once at each init.
        ToolkitDev.writeMcu(0xE3, 0xF1, 0x01, 0x01);
        EventSound.NE_VOL_SRC.addNotify(sendLevelTask, 0x01);
    }

    /**
     * The mode-specific switch runs first and the shared switch after it, so a command in both
     * (0x07 outside the 0x00010199 mode) is handled twice; 0x04 and 0x05 appear in both mode
     * switches with the same enable and reverse logic.
     */
    @Override
    public void parseFrame(byte[] frame, int idLength, int offset) {
        // frame[idLength] is the command and data starts two bytes later; the frame layout and
        // command numbers differ between the 0x00010199 mode and the other mode.
        if (CanBusState.lastSource == 0x00010199) {
            switch (frame[idLength]) {
                case 0x20:
                    if (CanBusState.isEnabled()) {
                        // Masked with 0xFF so codes from 0x80 up compare as 128 to 255, not as
                        // negative bytes.
                        statusCode = frame[idLength + 0x02] & 0xFF;
                        int index;
                        // The loop ends with index equal to codeMapB.length when no row matches,
                        // which both the matchedIndex update and the nonzero branch test for.
                        for (index = 0x00; index < codeMapB.length
                                && statusCode != codeMapB[index][0x00]; index++)
                        {
                            // find the row of the received code
                        }
                        // Example: code 0x05 sits in row 2, so matchedIndex becomes 2; a later
                        // 0x20 frame with code 0 and byte 3 equal to 0 then sends key 0x12 with
                        // 0x01.
                        if (index < codeMapB.length && statusCode != 0x00) {
                            matchedIndex = index;
                        }
                        // Byte 3 equal to 0 applies the remembered row's key with 0x01; a nonzero
                        // byte 3 applies this frame's row with 0x00, and an unknown code sends
                        // nothing then.
                        if ((frame[idLength + 0x03] & 0xFF) == 0x00) {
                            if (index <= codeMapB.length)
                                HandlerAnalysis.keyEvent(codeMapB[matchedIndex][0x01], 0x01);
                        } else if (index < codeMapB.length) {
                            HandlerAnalysis.keyEvent(codeMapB[index][0x01], 0x00);
                        }
                    }
                    break;
                case 0x21:
                    byte stateByte0 = frame[idLength + 0x02];
                    byte stateByte1 = frame[idLength + 0x03];
                    byte stateByte2 = frame[idLength + 0x04];
                    byte stateByte3 = frame[idLength + 0x05];
                    byte stateByte4 = frame[idLength + 0x06];
                    // Shift then mask 1 reads one bit and ignores sign extension; byte 0xA0 gives
                    // 1 for params 0x0A and 0x0C and 0 for 0x0B, 0x0D, 0x0E and 0x41, and bits 4
                    // and 0 are not read.
                    CanbusFactory.sendParam(0x0A, (stateByte0 >> 0x07) & 0x01);
                    CanbusFactory.sendParam(0x0B, (stateByte0 >> 0x06) & 0x01);
                    CanbusFactory.sendParam(0x0C, (stateByte0 >> 0x05) & 0x01);
                    CanbusFactory.sendParam(0x0D, (stateByte0 >> 0x03) & 0x01);
                    CanbusFactory.sendParam(0x0E, (stateByte0 >> 0x02) & 0x01);
                    CanbusFactory.sendParam(0x41, (stateByte0 >> 0x01) & 0x01);

                    CanbusFactory.sendParam(0x12, (stateByte1 >> 0x07) & 0x01);
                    CanbusFactory.sendParam(0x13, (stateByte1 >> 0x06) & 0x01);
                    CanbusFactory.sendParam(0x14, (stateByte1 >> 0x05) & 0x01);
                    // The low four bits give 0 to 15; the high bits of byte 3 feed 0x12 to 0x14
                    // above.
                    CanbusFactory.sendParam(0x15, stateByte1 & 0x0F);

                    // Masked with 0xFF so raw values 128 to 255 stay positive for the range checks
                    // below.
                    int rawTemp1 = frame[idLength + 0x04] & 0xFF;
                    int rawTemp2 = frame[idLength + 0x05] & 0xFF;
                    // When persist.fyt.reversetemp is set, byte 5 feeds param 0x1B and byte 4
                    // feeds 0x1C.
                    boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                    if (reverseTemp) {
                        rawTemp1 = frame[idLength + 0x05] & 0xFF;
                        rawTemp2 = frame[idLength + 0x04] & 0xFF;
                    }
                    // -2 marks a low, -3 a high out-of-range temperature
                    if (rawTemp1 > 0x00) {
                        if (rawTemp1 < 0xFF) {
                            CanbusFactory.sendParam(0x1B, rawTemp1);
                        } else {
                            CanbusFactory.sendParam(0x1B, -0x03);
                        }
                    } else {
                        CanbusFactory.sendParam(0x1B, -0x02);
                    }
                    if (rawTemp2 > 0x00) {
                        if (rawTemp2 < 0xFF) {
                            CanbusFactory.sendParam(0x1C, rawTemp2);
                            break;
                        }
                        CanbusFactory.sendParam(0x1C, -0x03);
                        break;
                    }
                    CanbusFactory.sendParam(0x1C, -0x02);
                    break;
                case 0x22:
                    if (CanBusState.isEnabled()) {
                        // Each of bytes 2 to 5 feeds one radar zone through decodeButton, so 0
                        // becomes 0x0F and 4 becomes 3.
                        HandlerMain.radarRl(decodeButton(frame[idLength + 0x02] & 0xFF));
                        HandlerMain.radarRml(decodeButton(frame[idLength + 0x03] & 0xFF));
                        HandlerMain.radarRmr(decodeButton(frame[idLength + 0x04] & 0xFF));
                        HandlerMain.radarRr(decodeButton(frame[idLength + 0x05] & 0xFF));
                    }
                    break;
                case 0x29:
                    // The two data bytes go in order with true and 0x2300, unlike the shared 0x08
                    // case that passes byte 4 before byte 3.
                    CanbusFactory.sendSteerAngleSigned16(frame[idLength + 0x02], frame[idLength + 0x03], true, 0x2300);
                    break;
                case 0x04:
                    if (CanBusState.isEnabled()) {
                        // Bit 4 of byte 2 alone chooses the reverse state; 0x10 gives 1 and 0xEF
                        // gives 0.
                        if ((frame[idLength + 0x02] & 0x10) != 0x00) {
                            CanbusFactory.setArmBackCar(0x01);
                        } else {
                            CanbusFactory.setArmBackCar(0x00);
                        }
                    }
                    break;
                case 0x05:
                    if (CanBusState.isEnabled()) {
                        // Either of bits 6 and 7 turns radar state on; 0x40, 0x80 and 0xC0 all
                        // give 1.
                        if ((frame[idLength + 0x02] & 0xC0) != 0x00) {
                            CanbusFactory.setRadarState(0x01);
                        } else {
                            CanbusFactory.setRadarState(0x00);
                        }
                    }
                    break;
                case 0x24:
                    // The bit order here is the opposite of the 0x04 frame in the other mode: with
                    // reverseFlag 0, bit 6 feeds param 0x01 here but bit 7 does there.
                    byte flags = frame[idLength + 0x02];
                    // reverseFlag swaps which of bits 6 and 7 goes to params 0x01 and 0x02.
                    if (CanBusState.reverseFlag == 0x00) {
                        CanbusFactory.sendParam(0x01, (flags >> 0x06) & 0x01);
                        CanbusFactory.sendParam(0x02, (flags >> 0x07) & 0x01);
                    } else {
                        CanbusFactory.sendParam(0x02, (flags >> 0x06) & 0x01);
                        CanbusFactory.sendParam(0x01, (flags >> 0x07) & 0x01);
                    }
                    // Bits 4, 5, 3 and 2 feed params 0x03, 0x04, 0x05 and 0x00; bits 1 and 0 are
                    // not read.
                    CanbusFactory.sendParam(0x03, (flags >> 0x04) & 0x01);
                    CanbusFactory.sendParam(0x04, (flags >> 0x05) & 0x01);
                    CanbusFactory.sendParam(0x05, (flags >> 0x03) & 0x01);
                    CanbusFactory.sendParam(0x00, (flags >> 0x02) & 0x01);
                    break;
                case 0x30:
                    // offset minus 2 bytes from idLength + 2 become the name, so offset counts the
                    // command and the byte after it.
                    CanbusFactory.setDisplayName(new String(frame, idLength + 0x02, offset - 0x02));
                    break;
            }
        } else {
            switch (frame[idLength]) {
                case 0x04:
                    if (CanBusState.isEnabled()) {
                        if ((frame[idLength + 0x02] & 0x10) != 0x00) {
                            CanbusFactory.setArmBackCar(0x01);
                        } else {
                            CanbusFactory.setArmBackCar(0x00);
                        }
                    }
                    // Unlike the 0x00010199 mode, this frame also carries the door flags in byte
                    // 3, and they are sent whether or not the bus is enabled.
                    byte flags = frame[idLength + 0x03];
                    if (CanBusState.reverseFlag == 0x00) {
                        CanbusFactory.sendParam(0x01, (flags >> 0x07) & 0x01);
                        CanbusFactory.sendParam(0x02, (flags >> 0x06) & 0x01);
                    } else {
                        CanbusFactory.sendParam(0x02, (flags >> 0x07) & 0x01);
                        CanbusFactory.sendParam(0x01, (flags >> 0x06) & 0x01);
                    }
                    CanbusFactory.sendParam(0x03, (flags >> 0x05) & 0x01);
                    CanbusFactory.sendParam(0x04, (flags >> 0x04) & 0x01);
                    CanbusFactory.sendParam(0x05, (flags >> 0x03) & 0x01);
                    CanbusFactory.sendParam(0x00, (flags >> 0x02) & 0x01);
                    break;
                case 0x05:
                    if (CanBusState.isEnabled()) {
                        if ((frame[idLength + 0x02] & 0xC0) != 0x00) {
                            CanbusFactory.setRadarState(0x01);
                        } else {
                            CanbusFactory.setRadarState(0x00);
                        }
                    }
                    break;
                case 0x07:
                    byte stateByte0 = frame[idLength + 0x02];
                    byte stateByte1 = frame[idLength + 0x03];
                    byte stateByte2 = frame[idLength + 0x04];
                    byte stateByte3 = frame[idLength + 0x05];
                    byte stateByte4 = frame[idLength + 0x06];
                    // The bit-to-parameter mapping differs from the 0x21 frame: bit 5 feeds 0x0D
                    // here but 0x0C there, and bit 1 feeds 0x10, a param the 0x21 frame does not
                    // send.
                    CanbusFactory.sendParam(0x0A, (stateByte0 >> 0x07) & 0x01);
                    CanbusFactory.sendParam(0x0B, (stateByte0 >> 0x06) & 0x01);
                    CanbusFactory.sendParam(0x0D, (stateByte0 >> 0x05) & 0x01);
                    CanbusFactory.sendParam(0x0E, (stateByte0 >> 0x04) & 0x01);
                    CanbusFactory.sendParam(0x0C, (stateByte0 >> 0x03) & 0x01);
                    CanbusFactory.sendParam(0x41, (stateByte0 >> 0x02) & 0x01);
                    CanbusFactory.sendParam(0x10, (stateByte0 >> 0x01) & 0x01);
                    CanbusFactory.sendParam(0x15, stateByte1 & 0x0F);

                    int ctrlTemp1 = frame[idLength + 0x04] & 0xFF;
                    int ctrlTemp2 = frame[idLength + 0x05] & 0xFF;
                    boolean reverse = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                    if (reverse) {
                        ctrlTemp1 = frame[idLength + 0x05] & 0xFF;
                        ctrlTemp2 = frame[idLength + 0x04] & 0xFF;
                    }

                    // Raw 0 sends -2 for either side, before any offset is applied.
                    if (ctrlTemp1 > 0x00) {
                        // Raw 1 to 29 is shifted by 35, so 1 gives 36 (0x24) and 29 gives 64; 30
                        // and up sends -3 and 0 sends -2.
                        if (ctrlTemp1 < 0x1E) {
                            CanbusFactory.sendParam(0x1B, ctrlTemp1 - 1 + 0x24);
                        } else {
                            CanbusFactory.sendParam(0x1B, -0x03);
                        }
                    } else {
                        CanbusFactory.sendParam(0x1B, -0x02);
                    }

                    if (ctrlTemp2 > 0x00) {
                        if (ctrlTemp2 < 0x1E) {
                            CanbusFactory.sendParam(0x1C, ctrlTemp2 - 1 + 0x24);
                        } else {
                            CanbusFactory.sendParam(0x1C, -0x03);
                        }
                    } else {
                        CanbusFactory.sendParam(0x1C, -0x02);
                    }

                    // Bits 6, 5 and 4 of byte 6 feed params 0x12, 0x14 and 0x13, which the 0x21
                    // frame takes from byte 3.
                    CanbusFactory.sendParam(0x12, (stateByte4 >> 0x06) & 0x01);
                    CanbusFactory.sendParam(0x14, (stateByte4 >> 0x05) & 0x01);
                    CanbusFactory.sendParam(0x13, (stateByte4 >> 0x04) & 0x01);
                    break;
                case 0x71:
                    // Same name decoding as command 0x30 in the other mode, from the same offsets.
                    CanbusFactory.setDisplayName(new String(frame, idLength + 0x02, offset - 0x02));
                    break;
            }
        }

        // Frames handled in every mode
        switch (frame[idLength]) {
            case 0x08:
                // Byte 4 goes before byte 3, and the flag is 1 when bit 0 of byte 2 is clear.
                CanbusFactory.sendSteerAngleRaw(frame[idLength + 0x04], frame[idLength + 0x03], (frame[idLength + 0x02] & 0x01) != 0x01 ? 0x01 : 0x00, 0x21C);
                break;
            case 0x01:
                if (CanBusState.isEnabled()) {
                    byte eventByte = frame[idLength + 0x02];
                    byte dataByte = frame[idLength + 0x03];
                    // Byte 2 is the code looked up in codeMapA; byte 3 only chooses which branch
                    // below applies.
                    statusCode = eventByte & 0xFF;
                    int index;
                    for (index = 0x00; index < codeMapA.length
                            && statusCode != codeMapA[index][0x00]; index++) {
                        // find the row of the received code
                    }
                    // Code 0 never replaces matchedIndex, so a release frame with code 0 still
                    // refers to the last known row; before any match that is row 0, key 0x02.
                    if (index < codeMapA.length && statusCode != 0x00) {
                        matchedIndex = index;
                    }
                    // Byte 3 equal to 0 applies the remembered row's key with 0x01; a nonzero byte
                    // 3 applies this frame's row with 0x00 only when the code was found.
                    if ((dataByte & 0xFF) == 0x00) {
                        if (index <= codeMapA.length) {
                            HandlerAnalysis.keyEvent(codeMapA[matchedIndex][0x01], 0x01);
                        }
                        // Both branches break out of the switch, so the break after the isEnabled
                        // block is only reached when the bus is disabled.
                        break;
                    } else {
                        if (index < codeMapA.length) {
                            HandlerAnalysis.keyEvent(codeMapA[index][0x01], 0x00);
                        }
                        break;
                    }
                }
                break;
            case 0x06:
                if (CanBusState.isEnabled()) {
                    // The shared 0x06 frame goes through CommandPackets.encodeAngle, not through
                    // decodeButton as the 0x22 frame does.
                    HandlerMain.radarRl(CommandPackets.encodeAngle(frame[idLength + 0x02] & 0xFF));
                    HandlerMain.radarRml(CommandPackets.encodeAngle(frame[idLength + 0x03] & 0xFF));
                    HandlerMain.radarRmr(CommandPackets.encodeAngle(frame[idLength + 0x03] & 0xFF));
                    HandlerMain.radarRr(CommandPackets.encodeAngle(frame[idLength + 0x04] & 0xFF));
                }
                break;
            // In the mode other than 0x00010199, a 0x07 frame is handled twice: the switch above
            // reads flags and set temperatures, and this case reads byte 7.
            case 0x07:
                if (CanBusState.isEnabled()) {
                    // Byte 7 is masked to 0 to 255 before scaling.
                    int temp = frame[idLength + 0x07] & 0xFF;
                    int value = 0x00;
                    // Raw value * 5 is centred on 550 and mapped around 1000; above 1400 sends 0
                    temp = (temp * 0x0A) / 0x02;
                    if (temp < 0x226) {
                        value = 0x3E8 - (0x226 - temp);
                    } else if (temp >= 0x226 && temp <= 0x578) {
                        temp += 0x3E8;
                        value = temp - 0x226;
                    }
                    HandlerMain.tempOut(value);
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        // Sent first and whatever isEnabled returns, so every init is followed by a 0x00 mode
        // frame at release.
        sendMode(0x00);
        // Each removal mirrors one registration in onInit; the refresh removals run even when
        // onInit skipped those registrations.
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventRadio.NE_RADIO_BAND.removeNotify(refreshTask);
        EventMain.NE_APP_ID.removeNotify(refreshTask);
        EventMain.NE_PLAY_TRACK.removeNotify(refreshTask);
        EventMain.NE_PLAY_TIME.removeNotify(refreshTask);
        CanbusFactory.removeFromQueueJ(clockSyncTask);
        EventMain.sourceEvent.removeNotify(sendStatusTask);
        EventSound.NE_VOL_SRC.removeNotify(sendLevelTask);
    }

    public final void sendMode(int mode) {
        // Four values, with mode as the last; onInit sends 0x01 only when enabled and onRelease
        // always sends 0x00.
        ToolkitDev.writeMcu(0xE3, 0x81, 0x01, mode);
    }

    /**
     * In the 0x00010199 mode on sends 0x1B and off 0x02; otherwise the flag is inverted, on sends
     * 0x00 and off 0x01.
     */
    public final void sendAcPower(int power) {
        // The mode is checked at call time, so after a change of lastSource the next source event
        // uses the new frame.
        if (CanBusState.lastSource == 0x00010199) {
            ToolkitDev.writeMcu(0xE3, 0xC6, 0x03, 0xA4,
                    (power != 0 ? 0x1B : 0x02), 0x00);
        } else {
            ToolkitDev.writeMcu(0xE3, 0x84, 0x01, (power != 0 ? 0x00 : 0x01));
        }
    }

    @Override
    public void register(IModuleCallback buffer, int mask, int value) {
        // Only masks 0 to 0x65 index slotValues; any other mask is ignored.
        if (mask >= 0 && mask < 0x66) {
            // Sends the stored CanBusState.slotValues entry for that mask to the given callback
            // through ModuleCallbackList.update; the value argument is not passed on.
            ModuleCallbackList.update(buffer, mask, CanBusState.slotValues[mask]);
        }
    }

    /**
     * Nonzero codes shift down by one (3 gives 2); 0 gives 0x0F.
     */
    public final int decodeButton(int button) {
        // Example: 1 gives 0 and 0 gives 0x0F, so the caller never receives -1 from a zero byte.
        if (button != 0x00) {
            return button - 1;
        } else {
            return 0xF;
        }
    }

    @Override
    public ModuleObject get(int an, int[] bn, float[] cn, String[] dn) {
        // get always returns null, whatever its arguments.
        return null;
    }

    @Override
    public void cmd(int an, int[] bn, float[] cn, String[] dn) {
    }
}
