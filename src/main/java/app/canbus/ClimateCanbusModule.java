/*
 * Translates incoming CAN frames into key events and parameter updates, and sends a periodic clock
 * message plus a bounded burst of status requests to the MCU. parseFrame dispatches on the byte
 * after offset. Button frames look up a code in modeTable or panelTable, send a key press on state
 * 1, and send the remembered key's release on state 0, with modeIndex and panelIndex carrying the
 * pressed row between frames. Knob frames turn the change in tempLevel or fanLevel into that many
 * repeated presses. onInit registers clockSyncTask and startTask; startTask starts pollTask, which
 * counts refreshCount down and then stops itself.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import appcontext.EventBus;
import appcontext.SourceState;
import app.canbus2.CanbusKeys;
import device.DeviceConfig;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.CanSender;
import app.util.ModuleCallbackList;

public class ClimateCanbusModule extends BaseModule {

    /**
     * Each row maps a button code read from byte offset+4 of a 0x11 frame (column 0) to the key
     * code passed to CanbusKeys.sendKey (column 1); the search stops at the first match, so a
     * duplicated code would only ever hit its first row.
     */
    public int[][] modeTable = {
        {  1,  7}, 
        {  2,  8}, 
        {  3, 12},
        {  4, 13}, 
        {  6, 26}, 
        {  8,  3},
        {  9,  4}, 
        { 12,  2} 
    };
    /**
     * Same layout as modeTable, but for 0x21 frames, whose code sits at byte offset+2.
     */
    public int[][] panelTable = {
        {  1,  0}, 
        {  6,  6}, 
        { 43,  5} 
    };

    /**
     * Last code received; stays 255 until the first frame of its kind arrives.
     */
    public int mode = 255;
    /**
     * Set by the table lookup whenever the received code matches a row, and reset to 255 after a
     * release is sent, so a release whose code matches no row still releases the row found by the
     * previous match.
     */
    public int modeIndex;
    public int panelMode = 255;
    public int panelIndex;
    /**
     * Last level reported by a 0x22 frame; the difference to the next report decides how many step
     * presses are sent.
     */
    public int tempLevel = 0;
    public int fanLevel = 0;

    // Sends the current time and the 12/24 hour format to the MCU
    public Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            Time nowTime = new Time(Time.getCurrentTimezone());
            nowTime.setToNow();

            // 1 when the system uses 24-hour time, else 0.
            byte fmt24 = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Year goes out as years since 2000, and month is shifted to 1-12 because Time.month
            // counts from 0; e.g. a month field of 0 is sent as 1.
            CanSender.sendMcuData(
                        0xe3, 10, -53, 0, 
                        nowTime.hour, nowTime.minute, nowTime.second, 0, 
                        fmt24, 
                        nowTime.year - 2000, nowTime.month + 1, nowTime.monthDay, 
                        0);
        }
    };
    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};

        // Car info, door and air screens are shown; tire and radar screens are hidden.
        settings.showCarInfo = 1;
        settings.showDoor = 1;
        settings.showAir = 1;
        settings.showTire = 0;
        settings.showRadar = 0;

        // onRelease undoes both registrations and also stops pollTask, which startTask may have
        // started.
        CanbusFactory.registerTask(clockSyncTask);
        EventBus.notifier.addListener(startTask, 1);
    }

    @Override
    public void onRelease() {
        EventBus.notifier.removeListener(startTask);
        CanbusKeys.stopRepeating(pollTask);
        CanbusFactory.unregisterTask(clockSyncTask);
    }

    /**
     * Remaining poll rounds; with a start value of 7, pollTask sends at most six requests before
     * the count reaches 0 and it stops.
     */
    public int refreshCount = 0;
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Restarting the poll also clears the cached levels, so the next 0x22 report is
            // measured against 0.
            CanbusKeys.startRepeating(pollTask);
            refreshCount = 7;
            tempLevel = 0;
            fanLevel = 0;
        }
    };

    // Repeats the status request a limited number of times, then stops itself
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            refreshCount--;
            if (refreshCount > 0) {
                // The request is only sent while SourceState.status is 1, but the round is counted
                // either way.
                if (SourceState.status == 1) {
                    CanSender.sendMcuData(0xe3, 2, 36, 2, 0x25);
                }
                return;
            }

            CanbusKeys.stopRepeating(pollTask);
            // Reset so that a later start begins with a full count.
            refreshCount = 7;
        }
    };

    @Override
    public void sendValues(int type, int[] intArray, float[] floatArray, String[] stringArray) {
        switch (type) {
        case 0:
            // Type 0 forwards the first two ints as the payload, so intArray needs at least two
            // elements; other types are ignored.
            CanSender.sendMcuData(0xe3, 2, 61, intArray[0], intArray[1]);
            break;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        int a0;
        switch (frame[offset + 1]) {
        case 0x11: {
            // The loop leaves i at the matching row, or at modeTable.length when nothing matches.
            mode = (frame[offset + 4] & 255);
            int i = 0;
            for (i = 0; i < modeTable.length; i++) {
                if (mode == modeTable[i][0]) {
                    if (mode != 0) {
                        modeIndex = i;
                    }
                    break;
                }
            }
            // Code 4 bypasses the table: state 1 sends an immediate press and release, using key
            // 18 for panel modes 3 to 5 and key 13 otherwise, while state 0 does nothing.
            if (mode == 0x04) {
                a0 = (frame[offset + 5] & 255);
                if (a0 == 1) {
                    if (DeviceConfig.panelMode == 3 || DeviceConfig.panelMode == 4 || DeviceConfig.panelMode == 5) {
                        CanbusKeys.sendKey(18, 0);
                        CanbusKeys.sendKey(18, 1);
                    } else {
                        CanbusKeys.sendKey(13, 0);
                        CanbusKeys.sendKey(13, 1);
                    }
                }
            } else {
                a0 = (frame[offset + 5] & 255);
                if (a0 == 1) {
                    // Only a matched code produces a press; e.g. code 8 with state 1 matches row 5
                    // and presses key 3.
                    if (i < modeTable.length) {
                        CanbusKeys.sendKey(modeTable[i][1], 0);
                    }
                } else if (a0 == 0) {
                    // The release names the remembered row, not the row of the current code.
                    if (modeIndex < modeTable.length && modeIndex != 255) {
                        CanbusKeys.sendKey(modeTable[modeIndex][1], 1);
                    }
                    modeIndex = 255;
                }
            }

            // Bytes offset+9 and offset+8 go to sendSteerAngleSigned16 with true and 540, so every
            // 0x11 frame also updates the steering angle, whatever the button state.
            int bem = (frame[offset + 9] & 0xFF);
            int bel = (frame[offset + 8] & 0xFF);
            CanbusFactory.sendSteerAngleSigned16(bem, bel, true, 540);
            break;
        }

        case 0x21: {
            // Panel frames carry the code at offset+2 and the press state at offset+3, and
            // otherwise follow the same press and release rules as 0x11 frames.
            byte type0 = frame[offset + 2];
            byte type1 = frame[offset + 3];
            panelMode = (type0 & 255);
            int i = 0;
            for (i = 0; i < panelTable.length; i++) {
                if (panelMode == panelTable[i][0]) {
                    if (panelMode != 0) {
                        panelIndex = i;
                    }
                    break;
                }
            }
            a0 = (type1 & 255);
            if (a0 == 1) {
                if (i < panelTable.length) {
                    CanbusKeys.sendKey(panelTable[i][1], 0);
                }
            } else if (a0 == 0) {
                if (panelIndex < panelTable.length && panelIndex != 255) {
                    CanbusKeys.sendKey(panelTable[panelIndex][1], 1);
                }
                panelIndex = 255;
            }
            break;
        }

        case 0x22:
            // type2 selects temperature (1) or fan (2); type3 is the new level, compared as a
            // signed byte.
            byte type2 = frame[offset + 2];
            byte type3 = frame[offset + 3];
            switch (type2) {
            case 1:
                // Each step of difference becomes one press of the up or down key, followed by a
                // single release; e.g. tempLevel 2 and a report of 5 send three presses of key 7
                // and one release.
                if (type3 != tempLevel) {
                    if (type3 > tempLevel) {
                        for (int i = 0; i < type3 - tempLevel; i++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                    } else if (type3 < tempLevel) {
                        for (int i = 0; i < tempLevel - type3; i++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                    }
                    tempLevel = type3;
                }
                break;

            case 2:
                // The fan is stepped in the same way, using key 31 for up and key 30 for down.
                if (type3 != fanLevel) {
                    if (type3 > fanLevel) {
                        for (int i = 0; i < type3 - fanLevel; i++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                    } else if (type3 < fanLevel) {
                        for (int i = 0; i < fanLevel - type3; i++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                    }
                    fanLevel = type3;
                }
                break;
            }
            break;

        case 0x31:
            // Single bits of bytes offset+2 to offset+4 are sent as 0 or 1 parameters; some calls
            // wrap the value in an int array and others pass it alone.
            CanbusFactory.sendParam(10, new int[]{frame[offset + 2] >> 6 & 0x01});
            CanbusFactory.sendParam(13, (frame[offset + 2] >> 3) & 0x01);
            CanbusFactory.sendParam(11, (frame[offset + 2] >> 0) & 0x01);
            CanbusFactory.sendParam(12, (frame[offset + 3] >> 4) & 0x01);
            CanbusFactory.sendParam(16, new int[]{frame[offset + 4] >> 5 & 0x01});
            CanbusFactory.sendParam(65, (frame[offset + 4] >> 4) & 0x01);
            // Byte offset+6 becomes three flags e0, e1 and e2; values outside 3 to 6 send all
            // three as 0.
            int type4 = frame[offset + 6] & 0xFF;
            int e0 = 0, e1 = 0, e2 = 0;
            switch (type4) {
            case 3:
                e0 = 0;
                e1 = 0;
                e2 = 1;
                break;
            case 4:
                e0 = 1;
                e1 = 0;
                e2 = 1;
                break;
            case 5:
                e0 = 0;
                e1 = 1;
                e2 = 1;
                break;
            case 6:
                e0 = 0;
                e1 = 1;
                e2 = 0;
                break;
            }
            CanbusFactory.sendParam(18, e0);
            CanbusFactory.sendParam(19, e1);
            CanbusFactory.sendParam(20, e2);

            CanbusFactory.sendParam(21, (frame[offset + 7] & 0xFF));
            // 0xFE and 0xFF become -2 and -3 before parameter 27 is sent; any other byte is sent
            // unchanged.
            int efm = frame[offset + 8] & 0xFF;
            if (efm == 0xFE) {
                CanbusFactory.sendParam(27, -2);
            } else if (efm == 0xFF) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, efm);
            }
            break;

        case 0x12:
            // reverseFlag swaps which of bits 6 and 7 of byte offset+4 goes to parameter 1 and
            // which goes to parameter 2.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(2, new int[]{frame[offset + 4] >> 6 & 0x01});
                CanbusFactory.sendParam(1, frame[offset + 4] >> 7 & 0x01);
            } else {
                CanbusFactory.sendParam(1, new int[]{frame[offset + 4] >> 6 & 0x01});
                CanbusFactory.sendParam(2, frame[offset + 4] >> 7 & 0x01);
            }
            CanbusFactory.sendParam(3, new int[]{frame[offset + 4] >> 5 & 0x01});
            CanbusFactory.sendParam(4, frame[offset + 4] >> 4 & 0x01);
            break;

        case (byte) 0xF0:
            // The bytes from offset+2 to the end of the frame are decoded with the platform
            // default charset, so length must be at least 2.
            CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
            break;
        }
    }

    @Override
    public ModuleData queryState(int type, int[] intArray, float[] floatArray, String[] stringArray) {
        // No state is served through this query.
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int mask) {
        // Only slot indexes 0 to 97 are answered; any other index gets no callback.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }

}
