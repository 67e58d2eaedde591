/*
 * Builds fixed-size frames for an external unit and sends them all through ToolkitDev.writeMcu,
 * and decodes frames that come back from it. The outgoing frames carry a source code with source
 * status text, a mute/volume view, the local time, and three ID3 text lines. Incoming frames reach
 * parseFrame, which publishes values through CanbusFactory.sendParam, turns key codes into key
 * press and release events, and records a source state. The static displayMode is filled from
 * incoming frames and read by mapModeCode and dispatchKeyAction. onInit registers the tasks and
 * notification hooks, and onRelease removes them.
 */
package app.canbus;

import android.text.format.Time;
import util.ModuleCallbackList;
import app.canbus2.BusSender;
import app.sound.EqState;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import dev.ToolkitDev;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.DataCanbus;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.tv.DataTv;

public class CanbusStatusPanel extends BaseModule {

    public int pendingState = 0xFF;
    public int keyCode;
    /**
     * Row in keyActionTable of the key last pressed, or 0xFF when no press is pending; parseFrame
     * uses it to report the release.
     */
    public int selectedIndex = 0xFF;

    /**
     * Stays 0xFF until parseFrame decodes the first frame whose second byte is -92; it then holds
     * the value of byte 12.
     */
    public static int displayMode = 0xFF;
    public static int levelValue = 0xFF;
    public static int sourceState = 0xFF;
    public static int lastSourceState = 0xFF;
    /**
     * Counts the runs of countdownTask that still show the volume view; once it reaches 0, each
     * later run sends the source view instead.
     */
    public static int refreshCountdown = 0;

    // Pairs of {key code from the CAN frame, key action}
    public int[][] keyActionTable = {
            {0x01, 7}, {0x02, 8}, {0x03, -1}, {0x04, -1}, {0x05, 18},
            {0x06, 26}, {0x07, -1}, {0x08, 4}, {0x09, 3}, {0x0A, 2}, {0x0B, -1}
    };

    /**
     * Because it is hooked to radio frequency and band changes, this also refreshes the source
     * view whenever the radio changes.
     */
    public static Runnable countdownTask = new Runnable() {
        public void run() {
            if (refreshCountdown > 0) {
                // The new count is saved before sendVolumeDisplay, which resets the field to 4,
                // and is written back after it. This way each run still lowers the count by one: 4
                // becomes 3, then 2, 1 and 0.
                int remaining = refreshCountdown - 1;
                sendVolumeDisplay();
                refreshCountdown = remaining;
            }
            // Also true in the same run that lowers the count from 1 to 0, so the source view
            // follows straight after the last volume view.
            if (refreshCountdown == 0) {
                sendModeDisplay();
            }
        }
    };

    // Builds a 15-byte text frame (header, source code, ASCII text padded with spaces)
    public static void sendModeDisplay() {
        // Every text cell starts as an ASCII space, so cells that no source branch writes show
        // blank.
        int[] buffer = new int[15];
        for (int i = 0; i < 15; i++) {
            buffer[i] = 32;
        }
        buffer[0] = 13;
        buffer[1] = 225;
        buffer[2] = mapModeCode();

        // The branches below cover app ids 1, 4, 6, 8 and 9. For any other id, or when a branch's
        // condition fails, only the header and the source code are sent.
        int appId = DataMain.sAppId;
        if (appId != 1) {
            if (appId != 4) {
                if (appId != 6) {
                    if ((appId == 8 || appId == 9) && DataMain.sTrackCnt != 0) {
                        // Track number as four digits, then minutes and seconds. Example: track 12
                        // at 125 s gives "0012 02 05". Minutes wrap at 60.
                        int freq = DataMain.sTrack % 10000;
                        buffer[4] = (freq / 1000) + 48;
                        int low = (freq % 100) / 10;
                        int high = freq % 1000;
                        buffer[5] = ((high / 100) + 48);
                        buffer[6] = low + 48;
                        buffer[7] = (freq % 10) + 48;
                        int total = DataMain.sPlayTime;
                        int min = (total / 60) % 60;
                        buffer[8] = 32;
                        buffer[9] = (min / 10) + 48;
                        buffer[10] = (min % 10) + 48;
                        buffer[11] = 32;
                        int sec = total % 60;
                        buffer[12] = (sec / 10) + 48;
                        buffer[13] = (sec % 10) + 48;
                    }
                } else if (DataTv.sTvType == 1) {
                    // The channel's tens digit is written only when it is nonzero. After a '-',
                    // the frequency divided by 100 is shown with a point before its last two
                    // digits. Example: sFreq 4712500 gives 47125, which is shown as "471.25".
                    int temp = DataTv.sChannel;
                    if (temp / 10 > 0) {
                        buffer[3] = (temp / 10) + 48;
                    }
                    buffer[4] = (temp % 10) + 48;
                    buffer[5] = 45;
                    int decimal = DataTv.sFreq / 100;
                    if (decimal / 10000 > 0) {
                        buffer[6] = (decimal / 10000) + 48;
                    }
                    buffer[7] = (decimal % 10000 / 1000) + 48;
                    buffer[8] = (decimal % 1000 / 100) + 48;
                    buffer[9] = 46;
                    buffer[10] = (decimal % 100 / 10) + 48;
                    buffer[11] = (decimal % 10 / 1) + 48;
                }
            } else if (DataDvd.sPlayState != 0) {
                // Same layout as the track branch for app ids 8 and 9, with a leading 'T' in cell
                // 3.
                buffer[3] = 84;
                int freq = DataDvd.sPlayTrack % 10000;
                buffer[4] = (freq / 1000) + 48;
                int low = (freq % 100) / 10;
                int high = freq % 1000;
                buffer[5] = ((high / 100) + 48);
                buffer[6] = low + 48;
                buffer[7] = (freq % 10) + 48;
                int total = DataDvd.sPlayTime;
                int min = (total / 60) % 60;
                buffer[8] = 32;
                buffer[9] = (min / 10) + 48;
                buffer[10] = (min % 10) + 48;
                buffer[11] = 32;
                int sec = total % 60;
                buffer[12] = (sec / 10) + 48;
                buffer[13] = (sec % 10) + 48;
            }
        } else {
            buffer[3] = 48;
            int track = DataRadio.sChannel;
            // The preset digit comes from the channel modulo 6. A nonzero multiple of 6 shows '6'
            // instead of '0'. Examples: 6 gives '6', 8 gives '2', 0 gives '0'.
            if (track % 6 == 0 && track != 0) {
                buffer[4] = 54;
            } else {
                buffer[4] = (track & 0xFF) % 6 + 48;
            }
            buffer[5] = 32;
            int band = DataRadio.sBand;
            // Bands 65536 to 65538 take the branch that adds a decimal point. Any other band shows
            // the frequency as five plain digits, with the top two blanked when they are zero.
            // Example: 1080 shows as " 1080".
            if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                int freq = DataRadio.sFreq;
                buffer[6] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                buffer[7] = freq % 10000 / 1000 == 0 ? freq % 10000 / 1000 + 32 : freq % 10000 / 1000 + 48;
                buffer[8] = freq % 1000 / 100 + 48;
                buffer[9] = freq % 100 / 10 + 48;
                buffer[10] = freq % 10 + 48;
            } else {
                // Example: freq 8750 gives a blank cell, then '8', '7', '.', '5', '0', which reads
                // " 87.50".
                int freq = DataRadio.sFreq;
                buffer[6] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                buffer[7] = freq % 10000 / 1000 + 48;
                buffer[8] = freq % 1000 / 100 + 48;
                buffer[9] = 46;
                buffer[10] = freq % 100 / 10 + 48;
                buffer[11] = freq % 10 + 48;
            }
        }

        // Output is the header 227 followed by the 15 cells. The (byte) cast sign-extends cells
        // above 127, so 225 is written as -31.
        int[] data = new int[16];
        data[0] = 227;
        for (int i = 0; i < 15; i++) {
            data[i + 1] = (byte) buffer[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Maps the current app id, and for radio the band, to a one-byte source code. App id 9, any id
     * above 13, and radio bands outside the five listed all give 0. Ids 7 and 13 also depend on
     * displayMode and give 0 unless it is 13 or 14.
     */
    public static byte mapModeCode() {
        int appId = DataMain.sAppId;
        int result = 0;

        switch (appId) {
            case 0:
                result = 9;
                break;
            case 1:
                int band = DataRadio.sBand;
                if (band - 65536 == 0) {
                    result = 1;
                } else if (1 == band - 65536) {
                    result = 2;
                } else if (2 == band - 65536) {
                    result = 3;
                } else if (band + 0 == 0) {
                    result = 4;
                } else if (1 == band - 0) {
                    result = 5;
                }
                break;
            case 2:
                result = 10;
                break;
            case 3:
                result = 19;
                break;
            case 4:
                int mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    result = 6;
                } else if (mode == 2 || mode == 3) {
                    result = 13;
                }
                break;
            case 5:
                result = 12;
                break;
            case 6:
                result = 8;
                break;
            case 7:
                if (displayMode == 13) {
                    result = 21;
                } else if (displayMode == 14) {
                    result = 22;
                }
                break;
            case 8:
            case 10:
                result = 13;
                break;
            case 11:
                result = 1;
                break;
            case 12:
                result = -123;
                break;
            case 13:
                if (displayMode == 13) {
                    result = 21;
                } else if (displayMode == 14) {
                    result = 22;
                }
                break;
        }

        // This check runs after the switch, so when sHostBackcar is 1 it replaces every source
        // code with 16.
        if (DataMain.sHostBackcar == 1) {
            result = 16;
        }
        return (byte) result;
    }

    /**
     * Uses the same 15-cell header and source code as sendModeDisplay. Calling it starts a new
     * four-run volume period in countdownTask.
     */
    public static void sendVolumeDisplay() {
        int[] buffer = new int[15];
        refreshCountdown = 4;
        for (int i = 0; i < 15; i++) {
            buffer[i] = 32;
        }
        buffer[0] = 13;
        buffer[1] = 225;
        buffer[2] = mapModeCode();

        // A mute flag or a volume of 0 both give the four-letter mute label in place of a number.
        if (DataSound.sMuteSrc == 1 || EqState.filteredValue == 0) {
            buffer[3] = 77;
            buffer[4] = 85;
            buffer[5] = 84;
            buffer[6] = 69;
        } else {
            buffer[3] = 86;
            buffer[4] = 79;
            buffer[5] = 76;
            int vol = EqState.filteredValue;
            // A volume below 10 leaves the tens cell blank. Example: 25 shows '2' and '5', while 7
            // shows a space and '7'.
            if (vol >= 10) {
                buffer[7] = (vol / 10) + 48;
            }
            buffer[8] = (vol % 10) + 48;
        }

        int[] data = new int[16];
        data[0] = 227;
        for (int i = 0; i < 15; i++) {
            data[i + 1] = (byte) buffer[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Used by parseFrame only while app id 7 or 13 is active. Codes 3 and 4 become sendCommand(7)
     * and sendCommand(8). Codes 29 and 36 become 2 when displayMode is 2 and 1 otherwise. Code 37
     * becomes 2, and any other code sends nothing.
     */
    public static void dispatchKeyAction(int code) {
        if (code != 3) {
            if (code != 4) {
                switch (code) {
                    case 29:
                    case 36:
                        if (displayMode == 2) {
                            sendCommand(2);
                        } else {
                            sendCommand(1);
                        }
                        break;
                    case 37:
                        sendCommand(2);
                        break;
                }
            } else {
                sendCommand(8);
            }
        } else {
            sendCommand(7);
        }
    }

    /**
     * Sends the current hour, minute and second in the device's time zone, each cast to a byte.
     */
    public Runnable timeSender = new Runnable() {
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            ToolkitDev.writeMcu(227, 3, -75, (byte) time.hour, (byte) time.minute, (byte) time.second);
        }
    };

    /**
     * The three line senders differ only in the channel byte and in which ID3 string they pass to
     * sendText.
     */
    public Runnable lineOneSender = new Runnable() {
        public void run() {
            CanbusStatusPanel.forwardText(CanbusStatusPanel.this, (byte) -30, DataMain.sId3Title);
        }
    };

    public Runnable lineTwoSender = new Runnable() {
        public void run() {
            CanbusStatusPanel.forwardText(CanbusStatusPanel.this, (byte) -28, DataMain.sId3Artist);
        }
    };

    public Runnable lineThreeSender = new Runnable() {
        public void run() {
            CanbusStatusPanel.forwardText(CanbusStatusPanel.this, (byte) -29, DataMain.sId3Album);
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 0;
        this.settings.flags = 0;
        this.settings.options = 0;
        this.settings.priority = 0;
        // timeSender and the ID3 hooks are always installed. countdownTask and its radio hooks are
        // installed only when CanBusState.isEnabled() is true at init time.
        CanbusFactory.addToQueueJ(timeSender);
        EventMain.NE_ID3_TITLE.addNotify(lineOneSender, 1);
        EventMain.NE_ID3_ARTIST.addNotify(lineTwoSender, 1);
        EventMain.NE_ID3_ALBUM.addNotify(lineThreeSender, 1);
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(countdownTask);
            EventRadio.NE_RADIO_FREQ.addNotify(countdownTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(countdownTask, 1);
        }
    }

    /**
     * Only type 0 is handled, and only when hasLength accepts ints. Codes 1 to 4 each write a
     * fixed command, and other codes are ignored.
     */
    @Override
    public void cmd(int type, int[] ints, float[] flts, String[] strings) {
        if (type == 0 && hasLength(ints, 1)) {
            switch (ints[0]) {
                case 1:
                    ToolkitDev.writeMcu(227, 2, 172, 1, 0);
                    break;
                case 2:
                    ToolkitDev.writeMcu(227, 2, 172, 2, 0);
                    break;
                case 3:
                    ToolkitDev.writeMcu(227, 2, 172, 7, 0);
                    break;
                case 4:
                    ToolkitDev.writeMcu(227, 2, 172, 7, 1);
                    break;
            }
        }
    }

    /**
     * Dispatches on the second byte of the frame. The value -92 carries values that are published,
     * -79 carries the source state, and 114 carries a switch bit and a key code. Any other value
     * is ignored.
     */
    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        int subType = frame[offset + 1];
        if (subType != -92) {
            if (subType != -79) {
                if (subType == 114) {
                    CanbusFactory.sendParam(98, frame[offset + 3] & 0xFF);
                    if (CanBusState.isEnabled()) {
                        // Bit 5 (mask 32) of byte 2 sets the switch state to 1 when it is set and
                        // to 0 when it is clear.
                        if (((frame[offset + 2] & 0xFF) & 32) == 32) {
                            HandlerMain.setSwitchState(1);
                        } else {
                            HandlerMain.setSwitchState(0);
                        }
                        keyCode = frame[offset + 4] & 0xFF;
                        // After the search, i is the matching row, or the table length when the
                        // code is not in the table. Code 0 is never in the table, so a release
                        // always ends with i equal to the length.
                        int i = 0;
                        while (true) {
                            if (i >= keyActionTable.length) {
                                break;
                            } else if (keyCode == keyActionTable[i][0]) {
                                if (keyCode != 0) {
                                    selectedIndex = i;
                                }
                                break;
                            } else {
                                i++;
                            }
                        }
                        // A nonzero code that is not in the table sends nothing and leaves
                        // selectedIndex unchanged.
                        if (keyCode != 0) {
                            if (i < keyActionTable.length) {
                                // Only the dispatchKeyAction codes reach it, and only when app id
                                // 13 or 7 is active; all other cases send the table action as a
                                // press (0).
                                if (keyActionTable[i][1] == 3 || keyActionTable[i][1] == 4 || keyActionTable[i][1] == 29 || keyActionTable[i][1] == 32 || keyActionTable[i][1] == 33) {
                                    int appId = DataMain.sAppId;
                                    if (appId == 13 || appId == 7) {
                                        dispatchKeyAction(keyActionTable[i][1]);
                                    } else {
                                        BusSender.sendKey(keyActionTable[i][1], 0);
                                    }
                                } else {
                                    BusSender.sendKey(keyActionTable[i][1], 0);
                                }
                            }
                        } else if (keyCode == 0) {
                            // Key released: report the release of the last pressed key
                            if (i == keyActionTable.length && selectedIndex != 0xFF) {
                                // Example: pressing code 0x05 stores row 4. The following 0 code
                                // then sends action 18 with 1, and selectedIndex is cleared so a
                                // second release sends nothing.
                                BusSender.sendKey(keyActionTable[selectedIndex][1], 1);
                            }
                            selectedIndex = 0xFF;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if (CanBusState.isEnabled()) {
                setSourceState(frame[offset + 2] & 0xFF);
                return;
            } else {
                return;
            }
        } else {
            // Each 16-bit value combines two bytes with the first byte shown as the high byte.
            // Masking with 65280 drops the sign bits that the shift brings in. Example: high 0x01
            // and low 0x2C give 300. For parameter 100, byte 9 is the high byte and byte 10 the
            // low byte.
            CanbusFactory.sendParam(99, new int[]{frame[offset + 2] & 15});
            CanbusFactory.sendParam(103, (frame[offset + 3] >> 6) & 1);
            CanbusFactory.sendParam(101, (frame[offset + 6] << 8) & 65280 | frame[offset + 5] & 255);
            CanbusFactory.sendParam(102, (frame[offset + 8] << 8) & 65280 | frame[offset + 7] & 255);
            CanbusFactory.sendParam(100, (frame[offset + 9] << 8) & 65280 | frame[offset + 10] & 255);
            CanbusFactory.sendParam(104, frame[offset + 11] & 255);
            CanbusFactory.sendParam(105, new int[]{frame[offset + 12] & 255});
            // These are stored as well as published because mapModeCode and dispatchKeyAction read
            // displayMode.
            levelValue = frame[offset + 2] & 15;
            displayMode = frame[offset + 12] & 255;
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(timeSender);
        EventMain.NE_ID3_TITLE.removeNotify(lineOneSender);
        EventMain.NE_ID3_ARTIST.removeNotify(lineTwoSender);
        EventMain.NE_ID3_ALBUM.removeNotify(lineThreeSender);
        // countdownTask and the radio hooks are removed even when onInit did not add them.
        CanbusFactory.removeFromQueueJ(countdownTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(countdownTask);
    }

    // Sends up to 15 characters as 16-bit code points
    public final void sendText(byte channelIndex, String text) {
        // A null string is sent as an empty line, which leaves every text slot at 0.
        if (text == null) {
            text = "";
        }
        int[] buffer = new int[35];
        buffer[0] = 227;
        buffer[1] = 32;
        buffer[2] = channelIndex;
        // At most 15 characters are sent, two ints each from index 3 on. Slots not written,
        // including the unused tail of the 35-int buffer, stay 0.
        int length = text.length() <= 15 ? text.length() : 15;
        for (int i = 0; i < length; i++) {
            // Each character goes out as a high byte and then a low byte, and only the low 16 bits
            // of the code point are kept. Example: 'A' is sent as 0x00 and then 0x41.
            int codePoint = text.codePointAt(i);
            buffer[(i << 1) + 3] = (codePoint >> 8) & 255;
            buffer[(i << 1) + 4] = codePoint & 255;
        }
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * Gives the anonymous Runnables above a static route to the panel instance's sendText.
     */
    public static void forwardText(CanbusStatusPanel panel, byte channelIndex, String text) {
        panel.sendText(channelIndex, text);
    }

    /**
     * Sends parameter 1015 only when the state differs from the previous call: 1 for states 1 and
     * 2, and 0 for any other state. lastSourceState starts at 0xFF, so the first call sends unless
     * the state is 255. Example: 0 followed by 2 sends 1, and a repeated 2 sends nothing.
     */
    public static void setSourceState(int state) {
        sourceState = state;
        boolean shouldNotify = (state == 1 || state == 2);
        if (lastSourceState != state) {
            if (shouldNotify) {
                CanbusFactory.sendParam(1015, 1);
            } else {
                CanbusFactory.sendParam(1015, 0);
            }
        }
        lastSourceState = sourceState;
    }

    public static void sendCommand(int arg) {
        int[] params = new int[4];
        params[2] = arg;
        // Values above 7 are capped at 7 with the flag set to 1. Example: 8 is sent as (7, 1) and
        // 2 as (2, 0).
        if (arg > 7) {
            params[2] = 7;
            params[3] = 1;
        } else {
            params[3] = 0;
        }
        ToolkitDev.writeMcu(227, 2, -84, params[2], params[3]);
    }

    /**
     * Pushes the current DataCanbus.DATA value at once for indexes 0 to 106. An out-of-range index
     * registers nothing.
     */
    @Override
    public void register(IModuleCallback req, int index, int mask) {
        if (index >= 0 && index < 107) {
            ModuleCallbackList.update(req, index, DataCanbus.DATA[index]);
        }
    }

    /**
     * No get codes are handled; every request returns null.
     */
    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

}
