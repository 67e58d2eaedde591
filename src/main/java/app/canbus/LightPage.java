/*
 * Handles a second frame layout: status bits, two key maps, light bits, up/down counters and a
 * display name, along with a clock and display timers. onInit adds timeTask and
 * DisplayController.tickG to the CanbusFactory queue and registers them with the event buses;
 * onRelease removes the same objects, so the two must stay paired. A channel event runs resetTask,
 * which zeroes the counters and starts tickTask, and tickTask sends a fixed MCU packet a few times
 * before stopping itself.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import app.settings.ChannelTable;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.canbus2.DisplayController;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import radio.EventBus;
import app.util.ModuleCallbackList;

public class LightPage extends BaseModule {

    /**
     * Row of levelTable last seen pressed in a 0x11 frame; the release branch resets it to 255,
     * which means none.
     */
    public int selectedIndex = 0;
    /**
     * Row of gearTable last seen pressed in a 0x21 frame, or 255 when none is held.
     */
    public int lastLevel = 255;
    public int rawValue = 0;
    public int levelValue = 0;

    /**
     * Rows map the key byte of frame 0x11 (first column) to the key code sent (second column).
     */
    public int[][] levelTable = {
            {0x01, 0x07}, {0x02, 0x08}, {0x03, 0x0C},
            {0x04, 0x0D}, {0x05, 0x12}, {0x06, 0x1A},
            {0x08, 0x03}, {0x09, 0x04}, {0x0A, 0x02},
            {0x0B, 0x02}, {0x18, 0x01}
    };

    /**
     * The same kind of mapping for the key byte of frame 0x21.
     */
    public int[][] gearTable = {
            {0x01, 0x00}, {0x02, 0x03}, {0x03, 0x04},
            {0x06, 0x06}, {0x09, 0x0C}, {0x1F, 0x35},
            {0x20, 0x01}, {0x2B, 0x05}, {0x2C, 0x02},
            {0x2D, 0x36}, {0x2F, 0x05}, {0x37, 0x37},
            {0x45, 0x07}, {0x46, 0x08}
    };

    /**
     * Last counter values seen on channels 1 and 2 of frame 0x22; key events are sent only for the
     * difference from these.
     */
    public int frontCount = 0;
    public int rearCount = 0;
    public int countdown = 0;

    /**
     * Zeroing the counters means the next 0x22 frame is counted up from 0.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            frontCount = 0;
            rearCount = 0;
            CanbusKeys.startTimer(tickTask);
            countdown = 5;
        }
    };

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, the first four runs send the packet (countdown 4, 3, 2, 1), and the
            // fifth run reaches 0, stops the timer and restores 5.
            countdown = countdown - 1;
            if (countdown > 0) {
                SerialDeviceSetup.sendMcuData(0xE3, 2, 0x24, 0x1A, 0x0D);
            } else {
                CanbusKeys.stopTimer(tickTask);
                countdown = 5;
            }
        }
    };

    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Sends the local hour, minute and second as three bytes under sub-command 0xB5.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            byte[] p = new byte[3];
            p[0] = (byte) now.hour;
            p[1] = (byte) now.minute;
            p[2] = (byte) now.second;
            SerialDeviceSetup.sendMcuData(0xE3, 3, (byte) 0xB5, p[0], p[1], p[2]);
        }
    };

    @Override
    public void onInit() {
        // The same five objects are removed and unregistered in onRelease.
        CanbusFactory.addToQueueJ(timeTask);
        CanbusFactory.addToQueueJ(DisplayController.tickG);
        EventBus.changeEvents.register(DisplayController.tickG, 1);
        EventBus.stateEvents.register(DisplayController.tickG, 1);
        ChannelTable.channelEvents.register(resetTask, 1);
        settings.packageNames = null;
        settings.modeValue = 1;
        settings.priority = 0;
        settings.flagValue = 0;
        settings.resetFlag = 0;
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(timeTask);
        CanbusFactory.removeFromQueueJ(DisplayController.tickG);
        EventBus.changeEvents.unregister(DisplayController.tickG);
        EventBus.stateEvents.unregister(DisplayController.tickG);
        ChannelTable.channelEvents.unregister(resetTask);
    }

    @Override
    public void sendValues(int mode, int[] intValues, float[] floatValues, String[] strValues) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (!hasBytes(data, offset, length, 2)) {
            return;
        }
        // Sign-extended like in CarStatusPage, hence the byte cast on the 0xF0 case.
        int cmdId = data[1 + offset];
        switch (cmdId) {
            case 0x12:
                if (!hasBytes(data, offset, length, 5)) {
                    return;
                }
                byte status = data[4 + offset];
                // Same bit layout as frame 0x12 in CarStatusPage, without the bit-2 slot.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (status >> 7) & 1);
                    CanbusFactory.sendParam(2, (status >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (status >> 6) & 1);
                    CanbusFactory.sendParam(2, (status >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (status >> 5) & 1);
                CanbusFactory.sendParam(4, (status >> 4) & 1);
                CanbusFactory.sendParam(5, (status >> 3) & 1);
                return;

            case 0x11:
                if (!hasBytes(data, offset, length, 10)) {
                    return;
                }
                byte disableControl = data[2 + offset];
                if (CanBusState.isEnabled()) {
                    byte level = data[4 + offset];
                    byte mode = data[5 + offset];
                    levelValue = level & 0xFF;
                    int scanIdx = 0;
                    // No match leaves scanIdx at the table length, which the press branch checks.
                    for (scanIdx = 0; scanIdx < levelTable.length; scanIdx++) {
                        if (levelValue == levelTable[scanIdx][0]) {
                            if (levelValue != 0) {
                                selectedIndex = scanIdx;
                            }
                            break;
                        }
                    }
                    // Any non-zero mode counts as a press, and unlike CarStatusPage there is no
                    // repeat task and no gating, so each press frame sends the key again.
                    if ((mode & 0xFF) != 0) {
                        if (scanIdx < levelTable.length) {
                            CanbusKeys.sendKey(levelTable[scanIdx][1], 0);
                        }
                    } else {
                        // A release sends action 1 for the remembered row only if one is set, then
                        // clears it to 255.
                        if (selectedIndex < levelTable.length && selectedIndex != 255) {
                            CanbusKeys.sendKey(levelTable[selectedIndex][1], 1);
                        }
                        selectedIndex = 255;
                    }
                    int steer = data[9 + offset] & 0xFF;
                    int cal = data[8 + offset] & 0xFF;
                    CanbusFactory.sendSteerAngleSigned16(steer, cal, true, 540);
                }
                return;

            case 0x1A:
                if (!hasBytes(data, offset, length, 5)) {
                    return;
                }
                // The property chooses which of the two handlers receives bits 1, 0 and 2 of byte
                // 4, in that order.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers(
                            (data[4 + offset] >> 1) & 1,
                            (data[4 + offset] >> 0) & 1,
                            (data[4 + offset] >> 2) & 1
                    );
                } else {
                    CommandPackets.applyLightStates(
                            (data[4 + offset] >> 1) & 1,
                            (data[4 + offset] >> 0) & 1,
                            (data[4 + offset] >> 2) & 1
                    );
                }
                return;

            case 0x21:
                if (!hasBytes(data, offset, length, 4)) {
                    return;
                }
                // Unlike frame 0x11, a disabled state returns before any key state is touched.
                if (!CanBusState.isEnabled()) {
                    return;
                }
                rawValue = data[2 + offset] & 0xFF;
                byte driven = data[3 + offset];
                int gearIdx = 0;
                for (gearIdx = 0; gearIdx < gearTable.length; gearIdx++) {
                    if (rawValue == gearTable[gearIdx][0]) {
                        if (rawValue != 0) {
                            lastLevel = gearIdx;
                        }
                        break;
                    }
                }
                // Byte 3 non-zero presses the matched row's key; zero releases the key remembered
                // in lastLevel and then clears it.
                if ((driven & 0xFF) != 0) {
                    if (gearIdx < gearTable.length) {
                        CanbusKeys.sendKey(gearTable[gearIdx][1], 0);
                    }
                } else {
                    if (lastLevel < gearTable.length && lastLevel != 255) {
                        CanbusKeys.sendKey(gearTable[lastLevel][1], 1);
                    }
                    lastLevel = 255;
                }
                return;

            case 0x22: {
                if (!hasBytes(data, offset, length, 4)) {
                    return;
                }
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Neither byte is masked, so values 0x80–0xFF are read as negative.
                int channel = data[2 + offset];
                int warning = data[3 + offset];
                if (channel == 1) {
                    // If frontCount is 2 and warning is 5, key 7 is pressed three times and
                    // released once, and frontCount becomes 5; a drop uses key 8 in the same way.
                    if (warning != frontCount) {
                        if (warning > frontCount) {
                            int diff = warning - frontCount;
                            for (int i = 0; i < diff; i++) {
                                CanbusKeys.sendKey(7, 0);
                            }
                            CanbusKeys.sendKey(7, 1);
                        } else if (warning < frontCount) {
                            int diff = frontCount - warning;
                            for (int i = 0; i < diff; i++) {
                                CanbusKeys.sendKey(8, 0);
                            }
                            CanbusKeys.sendKey(8, 1);
                        }
                        frontCount = warning;
                    }
                    return;
                }
                // Channel 2 uses key 31 for a rise and 30 for a drop; any other channel is
                // ignored.
                if (channel == 2) {
                    if (warning != rearCount) {
                        if (warning > rearCount) {
                            int diff = warning - rearCount;
                            for (int i = 0; i < diff; i++) {
                                CanbusKeys.sendKey(31, 0);
                            }
                            CanbusKeys.sendKey(31, 1);
                        } else if (warning < rearCount) {
                            int diff = rearCount - warning;
                            for (int i = 0; i < diff; i++) {
                                CanbusKeys.sendKey(30, 0);
                            }
                            CanbusKeys.sendKey(30, 1);
                        }
                        rearCount = warning;
                    }
                }
                return;
            }

            case (byte) 0xF0:
                // As in CarStatusPage, the whole frame must fit in the array, and the text after
                // the first two bytes becomes the display name.
                if (!hasBytes(data, offset, length, length)) {
                    return;
                }
                String name = new String(data, 2 + offset, length - 2);
                CanbusFactory.setDisplayName(name);
                return;

            default:
                return;
        }
    }

    private static boolean hasBytes(byte[] data, int offset, int length, int count) {
        // Same bounds rule as CarStatusPage.hasBytes.
        return data != null && offset >= 0 && count <= length && count <= data.length - offset;
    }

    @Override
    public void registerCallbackWithMask(Request request, int dataIndex, int flags) {
        // Only indices 0–5 get their current slot value pushed on registration.
        if (dataIndex >= 0 && dataIndex < 6) {
            ModuleCallbackList.sendInts(request, dataIndex, CanBusState.slotValues[dataIndex]);
        }
    }

    @Override
    public ModuleData queryState(int mode, int[] intValues, float[] floatValues, String[] strValues) {
        return null;
    }
}
