/*
 * Builds ten-slot text frames for an external display and sends them through CanSender, and turns
 * received key codes into key events. When CarConfig is enabled, onInit queues timeoutTask and
 * hooks it to the AC and volume event buses, and hooks refreshTask to timerD and timerE. onRelease
 * removes the same registrations. timeoutTask sends the source text from sendDisplayText once
 * counter reaches zero, and refreshTask sends the volume or mute text from sendMuteText.
 * parseFrame maps a received code through codeTable to a pair of key values, and counterFlag,
 * which pollTask advances, gates how often that happens.
 */
package app.canbus;

import alarmstate.TrackState;
import app.settings.DataState;
import audiosettings.EventBus;
import audiosettings.TimeState;
import app.canbus2.CanbusKeys;
import app.sound.EqState;
import eq.TimerEvents;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.tuner.TempState;
import protocol.CanSender;

public class DisplayTextPage extends BaseModule {

    // received code -> key value
    public int[][] codeTable = new int[][]{
            {0, -1},
            {1, 7}, {2, 8}, {3, 18}, {4, 12}, {5, 3}, {6, 4}, {7, 2},
            {8, 4}, {9, 3}, {10, 16}
    };

    /**
     * Row index of the last nonzero status found in codeTable. A miss leaves it unchanged.
     */
    public int currentIndex = 0;
    /**
     * Gate for key sends. parseFrame sends only while it is 0 and then sets it to 1. pollTask
     * increments it and sets it back to 0 once it passes 5.
     */
    public byte counterFlag = 0;

    public int status = 0;

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The reset at 6 keeps this byte far from its wrap at 127.
            counterFlag = (byte) (counterFlag + 1);

            if (counterFlag > 5) {
                CanbusKeys.scheduleTask(DisplayTextPage.this.pollTask);
                counterFlag = 0;
            }

        }
    };

    /**
     * Called when the module is initialized
     */
    @Override
    public void onInit() {

        // These are defaults. Car type 1 then clears the package list, so the later assignment
        // must stay after this one.
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.priority = 0;
        settings.level = 0;
        settings.delay = 0;
        settings.flags = 0;

        if (CarConfig.carType == 1) {

            settings.packages = null;
        }

        // Registration happens only when CarConfig is enabled, while onRelease removes the same
        // callbacks without this check.
        if (CarConfig.isEnabled()) {

            CanbusUtil.addToQueueJ(timeoutTask);

            TimerEvents.timerD.addCallback(refreshTask, 1);
            TimerEvents.timerE.addCallback(refreshTask, 1);

            EventBus.acEvents.addCallback(timeoutTask, 1);
            EventBus.volumeEvents.addCallback(timeoutTask, 1);
        }


    }

    @Override
    public void sendValues(int messageType, int[] intParams, float[] floatParams, String[] stringParams) {
        // Types 0, 1 and 3 send a fixed selector through sendSimple. Type 4 collapses its first
        // int to 0 or 1, so 5 gives 1 and 0 gives 0. Other types, and type 4 with a null or empty
        // intParams, send nothing.
        switch (messageType) {
            case 0:
                sendSimple(22);
                break;
            case 1:
                sendSimple(21);
                break;
            case 3:
                sendSimple(0);
                break;
            case 4:
                if (intParams != null && intParams.length > 0) {
                    int transformedValue = intParams[0] == 0 ? 0 : 1;
                    sendValue(transformedValue);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int dataOffset, int dataLength) {
        // Byte 1 after the offset selects the frame type. A type 0 frame must hold at least five
        // bytes from the offset.
        byte frameType = data[dataOffset + 1];

        switch (frameType) {
            case 0:
                if (CarConfig.isEnabled()) {
                    // The mask gives 0..255 instead of a signed byte, so 0xF0 reads as 240, not
                    // -16.
                    status = data[dataOffset + 4] & 0xFF;

                    int matchIndex = 0;
                    // matchIndex counts the rows passed, so on a hit it equals the row index
                    // (status 4 stops at 4). A miss leaves it at codeTable.length.
                    for (int i = 0; i < codeTable.length; i++) {
                        if (status == codeTable[i][0]) {
                            if (status != 0)
                                currentIndex = i;
                            break;
                        }
                        matchIndex++;
                    }
                    // no match falls back to the first entry
                    if (matchIndex >= codeTable.length) {
                        matchIndex = 0;
                    }

                    // Setting counterFlag before posting pollTask blocks further sends from
                    // repeated frames until pollTask returns it to 0.
                    if (status != 0 && counterFlag == 0) {
                        counterFlag = (byte) (counterFlag + 1);

                        // The same key goes out with value 0 and then value 1, in that order.
                        // Status 3, for example, sends key 18 twice.
                        CanbusKeys.setKeyValue(codeTable[matchIndex][1], 0);
                        CanbusKeys.setKeyValue(codeTable[matchIndex][1], 1);

                        CanbusKeys.postTask(pollTask);
                    }
                }
                break;
            case 48:
                // Everything after the first two bytes becomes the display name, decoded with the
                // platform default charset. A dataLength below 2 gives a negative length, and the
                // String constructor throws.
                String extractedText = new String(data, dataOffset + 2, dataLength - 2);
                CanbusUtil.setDisplayName(extractedText);
                break;
        }
    }

    /**
     * Called when the module is released
     */
    @Override
    public void onRelease() {
        // Removal uses the same task objects that onInit registered, so each removal matches its
        // registration.
        CanbusUtil.removeFromQueueJ(timeoutTask);

        TimerEvents.timerD.removeCallback(refreshTask);
        TimerEvents.timerE.removeCallback(refreshTask);

        EventBus.acEvents.removeCallback(timeoutTask);
        EventBus.volumeEvents.removeCallback(timeoutTask);
    }

    @Override
    public ModuleData queryState(int dataType, int[] params, float[] values, String[] strings) {
        return null;
    }

    /**
     * Runs on each callback from timerD and timerE and redraws the volume or mute text.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendMuteText();
        }
    };

    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            // Counts down by one per run without going below zero. Once counter is zero, every run
            // resends the display text.
            if (counter > 0) {
                counter--;
            }

            if (counter == 0) {
                sendDisplayText();
            }

        }
    };

    public int counter;

    /**
     * Slots 0-1 hold a fixed header, and slots 2-9 hold text chosen by DataState.currentAppId.
     * Slots a case does not write stay spaces, and unlisted app ids show WELCOME.
     */
    public void sendDisplayText() {

        int[] textBuffer = new int[10];

        // Fill with spaces (32)
        for (int i = 0; i < 10; i++) {
            textBuffer[i] = 32;
        }

        textBuffer[0] = (byte) 0x0C;
        textBuffer[1] = (byte) 0x00;

        switch (DataState.currentAppId) {
            case 0:
                textBuffer[2] = (byte) 'W';
                textBuffer[3] = (byte) 'E';
                textBuffer[4] = (byte) 'L';
                textBuffer[5] = (byte) 'C';
                textBuffer[6] = (byte) 'O';
                textBuffer[7] = (byte) 'M';
                textBuffer[8] = (byte) 'E';
                break;

            case 1:

                // Stream ids 65536-65538 print the value as three digits, a dot, two digits and M,
                // with the leading digit blanked when zero. 10170 shows "101.70M" and 8750 shows "
                // 87.50M".
                if (TimeState.streamId >= 65536 && TimeState.streamId <= 65538) {
                    int val = TimeState.streamValue;

                    textBuffer[2] = val / 10000 == 0 ? (byte) (val / 10000 + 32) : (byte) (val / 10000 + '0');
                    textBuffer[3] = (byte) ((val % 10000) / 1000 + '0');
                    textBuffer[4] = (byte) ((val % 1000) / 100 + '0');
                    textBuffer[5] = (byte) '.';
                    textBuffer[6] = (byte) ((val % 100) / 10 + '0');
                    textBuffer[7] = (byte) (val % 10 + '0');
                    textBuffer[8] = (byte) 'M';

                } else {
                    // Other streams print five digits and K. The first two digits are each blanked
                    // when zero, so 531 shows "  531K".
                    int val = TimeState.streamValue;

                    textBuffer[2] = val / 10000 == 0 ? (byte) (val / 10000 + 32) : (byte) (val / 10000 + '0');
                    textBuffer[3] = val % 10000 / 1000 == 0 ? (byte) (val % 10000 / 1000 + 32) : (byte) (val % 10000 / 1000 + '0');
                    textBuffer[4] = (byte) ((val % 1000) / 100 + '0');
                    textBuffer[5] = (byte) ((val % 100) / 10 + '0');
                    textBuffer[6] = (byte) (val % 10 + '0');
                    textBuffer[7] = (byte) 'K';
                }
                break;

            case 2:
                textBuffer[5] = (byte) 'P';
                textBuffer[6] = (byte) 'H';
                textBuffer[7] = (byte) 'O';
                textBuffer[8] = (byte) 'N';
                textBuffer[9] = (byte) 'E';
                break;

            case 4: {
                // When TrackState.active is 0, only the header and spaces are sent.
                if (TrackState.active == 0) {
                    break;
                }
                int dt = getDisplayCode();

                // getDisplayCode gives 7, 14 or 13 for TrackState.kind 1, 2 or 3. Mute forces 16,
                // and then no tag is written.
                if (dt == 7) {
                    textBuffer[2] = (byte) 'D';
                    textBuffer[3] = (byte) 'V';
                    textBuffer[4] = (byte) 'D';
                } else if (dt == 14) {
                    textBuffer[2] = (byte) 'S';
                    textBuffer[3] = (byte) 'D';
                    textBuffer[4] = (byte) ' ';
                } else if (dt == 13) {
                    textBuffer[2] = (byte) 'U';
                    textBuffer[3] = (byte) 'S';
                    textBuffer[4] = (byte) 'B';
                }

                dt = TrackState.time;
                // Only the low four decimal digits are shown, zero-padded: 12345 shows 2345 and 7
                // shows 0007.
                dt = dt % 10000;
                textBuffer[6] = (byte) (dt / 1000 + '0');
                textBuffer[7] = (byte) ((dt % 1000) / 100 + '0');
                textBuffer[8] = (byte) ((dt % 100) / 10 + '0');
                textBuffer[9] = (byte) ((dt % 10) / 1 + '0');
                break;
            }

            case 5:
                textBuffer[6] = (byte) 'A';
                textBuffer[7] = (byte) 'U';
                textBuffer[8] = (byte) 'X';
                break;

            case 6:

                // Only unit 1 draws anything. tens prints as one or two digits and a dash, then
                // value/100 prints as four digits with a dot, so value 123456 becomes 1234 and
                // shows "12.34".
                if (TempState.unit == 1) {

                    int da = TempState.tens;

                    if (da / 10 > 0) {
                        textBuffer[2] = (byte) ((da / 10) + '0');
                    }

                    textBuffer[3] = (byte) ((da % 10) + '0');
                    textBuffer[4] = (byte) '-';


                    da = TempState.value;
                    da = da / 100;

                    textBuffer[5] = (byte) ((da % 10000) / 1000 + '0');
                    textBuffer[6] = (byte) (((da % 1000) / 100) + '0');
                    textBuffer[7] = (byte) '.';
                    textBuffer[8] = (byte) (((da % 100) / 10) + '0');
                    textBuffer[9] = (byte) ((da % 10) / 1 + '0');

                }
                break;

            case 7:
                textBuffer[6] = (byte) 'I';
                textBuffer[7] = (byte) 'P';
                textBuffer[8] = (byte) 'O';
                textBuffer[9] = (byte) 'D';
                break;

            // These sources send the header followed by spaces only.
            case 3:
            case 11:
            case 12:
            case 13:
                break;

            case 8:
            case 9:
                // Nothing but spaces is shown until DataState.ready is nonzero. After that, MP3
                // and the low four digits of seconds are shown, zero-padded as in the track case.
                if (DataState.ready == 0) {
                    break;
                }
                textBuffer[2] = (byte) 'M';
                textBuffer[3] = (byte) 'P';
                textBuffer[4] = (byte) '3';

                int tent = DataState.seconds;
                tent = tent % 10000;
                textBuffer[6] = (byte) (tent / 1000 + '0');

                textBuffer[7] = (byte) ((tent % 1000) / 100 + '0');
                textBuffer[8] = (byte) ((tent % 100) / 10 + '0');
                textBuffer[9] = (byte) ((tent % 10) / 1 + '0');
                break;

            case 14:
                textBuffer[7] = (byte) 'M';
                textBuffer[8] = (byte) 'P';
                textBuffer[9] = (byte) '5';
                break;

            default:
                textBuffer[2] = (byte) 'W';
                textBuffer[3] = (byte) 'E';
                textBuffer[4] = (byte) 'L';
                textBuffer[5] = (byte) 'C';
                textBuffer[6] = (byte) 'O';
                textBuffer[7] = (byte) 'M';
                textBuffer[8] = (byte) 'E';
                break;
        }

        // The frame sent is 227 followed by the ten slots in order.
        int[] payload = new int[11];

        payload[0] = 227;

        for (int i = 0; i < 10; i++) {
            payload[i + 1] = (byte) textBuffer[i];
        }

        CanSender.sendMcuData(payload);
    }

    /**
     * Maps the current app and its sub-state to a code. A combination with no branch gives 0, and
     * muteFlag 1 overrides every result with 16. Here only the track case of sendDisplayText reads
     * it, testing for 7, 14 and 13.
     */
    public int getDisplayCode() {

        int code = 0;

        switch (DataState.currentAppId) {
            case 1:

                if (TimeState.streamId == 65536) {
                    code = 1;
                } else if (TimeState.streamId == 65537) {
                    code = 2;
                } else if (TimeState.streamId == 65538) {
                    code = 3;
                } else if (TimeState.streamId == 0) {
                    code = 4;
                } else if (TimeState.streamId == 1) {
                    code = 5;
                }
                break;

            case 4:

                if (TrackState.kind == 1) {
                    code = 7;
                } else if (TrackState.kind == 2) {
                    code = 14;
                } else if (TrackState.kind == 3) {
                    code = 13;
                }
                break;

            case 5:
                code = 12;
                break;

            case 6:
                code = 8;
                break;

            case 7:
                code = 11;
                break;

            case 2:
            case 3:
                code = 10;
                break;

            case 8:
            case 10:
                code = 13;
                break;
            default:
                break;
        }

        if (DataState.muteFlag == 1) {
            code = 16;
        }

        return code;
    }

    public void sendMuteText() {
        // Only slots 0-7 are filled with spaces, so slot 9 is always sent as 0, and slot 8 is 0
        // unless a volume digit is written there.
        int[] textBuffer = new int[10];

        // Fill with spaces (32)
        for (int i = 0; i < 8; i++) {
            textBuffer[i] = 32;
        }

        textBuffer[0] = (byte) 0x0C;
        textBuffer[1] = (byte) 0x00;

        // Shows VOL and filteredValue when loopIndex is not 1 and filteredValue is nonzero, and
        // MUTE otherwise. A value of 23 puts '2' in slot 7 and '3' in slot 8, while 7 leaves slot
        // 7 a space.
        if (EqState.loopIndex != 1 && EqState.filteredValue != 0) {
            textBuffer[3] = (byte) 'V';
            textBuffer[4] = (byte) 'O';
            textBuffer[5] = (byte) 'L';
            if (EqState.filteredValue >= 10) {
                textBuffer[7] = (byte) ((EqState.filteredValue / 10) + '0');
            }
            textBuffer[8] = (byte) ((EqState.filteredValue % 10) + '0');
        } else {
            textBuffer[3] = (byte) 'M';
            textBuffer[4] = (byte) 'U';
            textBuffer[5] = (byte) 'T';
            textBuffer[6] = (byte) 'E';
        }

        // Same framing as sendDisplayText: 227 and then the ten slots.
        int[] payload = new int[11];
        payload[0] = 227;

        for (int i = 0; i < 10; i++) {
            payload[i + 1] = (byte) textBuffer[i];
        }

        CanSender.sendMcuData(payload);
    }

    public final void sendSimple(int i) {
        CanSender.sendMcuData(227, 5, 6, (byte) i);

    }

    public void sendValue(int v) {
        CanSender.sendMcuData(0x01, 0x7C, (byte) v);
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask, int value) {
    }

}
