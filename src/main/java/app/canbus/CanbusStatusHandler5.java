/*
 * Bridges a CAN bus adapter and the head unit in both directions. parseFrame dispatches incoming
 * frames on their first byte into key presses and releases, light bits, steering angle, numeric
 * parameters and a display name. The three Runnables are added as loop tasks in onInit and removed
 * in onRelease, so those two calls must stay paired. The loop tasks send the clock and a packed
 * audio status frame to the MCU, and keep the sound command's app id in step with the source mode.
 * canbusState and currentIndex carry a pressed key from its press frame to its release frame.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.AudioSettings;
import app.core.SystemServices;
import app.sound.CarSettingsBus;
import app.state.EventBus;
import app.state.SourceState;
import app.util.ModuleCallbackList;
import protocol.CanSender;
import util.log.LogType;

public class CanbusStatusHandler5 extends BaseModule {

    public int canbusState = 0;
    /**
     * Row of routeTable for the key held down, or 0xFF once its release has been sent; it starts
     * at 0.
     */
    public int currentIndex;
    // Event code -> key code
    public int[][] routeTable = {
        {1,7}, {2,8}, {3,4}, {4,3}, {5,18},
        {6,12}, {7,2}, {8,13}, {9,18}, {10,26}, {11, 13}
    };
    /**
     * Holds the last sourceMode seen, not an app id; starting at 0 means mode 0 triggers nothing
     * on the first run.
     */
    public int lastAppId = 0;

    // Passes the current app id to the sound command when the source mode changes.
    public Runnable appIdRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only when sourceMode differs from the last run, so a change of currentAppId
            // alone while the mode stays the same is not forwarded.
            int mode = SourceState.sourceMode;
            if (CanbusStatusHandler5.this.lastAppId == mode) return;
            CanbusStatusHandler5.this.lastAppId = mode;
            if (mode == 1) {
                SystemServices.getSettingsStore().log(LogType.CANBUS, "DataSound.sCmd.appId = APP_ID_AUX");
                CarSettingsBus.soundCommand.setAppId(5);
            } else {
                SystemServices.getSettingsStore().log(LogType.CANBUS, "DataSound.sCmd.appId = " + SourceState.currentAppId);
                CarSettingsBus.soundCommand.setAppId(SourceState.currentAppId);
            }
        }
    };

    public Runnable statusRunnable = new Runnable() {
        @Override public void run() {
            CanbusStatusHandler5.runStatusUpdate(CanbusStatusHandler5.this);
        }
    };

    // Sends the current date and time to the MCU.
    public Runnable timeRunnable = new Runnable() {
        @Override public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Month is shifted from Time's 0-based value to 1-based, and the year is sent as an
            // offset from 1985.
            CanSender.sendMcuData(227, -90,
                    6, now.year - 1985, now.month + 1, now.monthDay,
                    now.hour, now.minute, now.second);
        }
    };

    public static void runStatusUpdate(CanbusStatusHandler5 handler) {
        handler.sendAudioStatus();
    }

    @Override
    public void onInit() {
        settings.packages = null;
        settings.enabled = 1;
        settings.active = 0;
        settings.gateFlag = 0;
        settings.extraFlag = 0;
        EventBus.instance.register(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addLoopTask(timeRunnable);
        CanbusFactory.addLoopTask(statusRunnable);
        CanbusFactory.addLoopTask(appIdRunnable);

    }

    @Override
    public void sendValues(int what, int[] param_i, float[] param_f, String[] param_s) {
    }

    @Override
    public void parseFrame(byte[] payload, int offset, int len) {
        switch (payload[offset]) {
            case 32: { // key event: event code, state
                int reportedCmd = payload[offset + 2] & 0xFF;
                int reportedVal = payload[offset + 3] & 0xFF;
                canbusState = reportedCmd;

                // If the code is not in the table, i ends equal to routeTable.length and no press
                // is sent. For example, event 3 matches row 2, so key 4 is pressed with state 0.
                int i = 0;
                for (; i < routeTable.length; i++) {
                    if (canbusState == routeTable[i][0]) {
                        if (canbusState != 0) {
                            currentIndex = i;
                        }
                        break;
                    }
                }

                if (reportedVal == 1) {
                    if (i < routeTable.length) {
                        CanbusKeys.sendKey(routeTable[i][1], 0);
                    }
                } else if (reportedVal == 0) {
                    // A release sends the stored row's key with state 1, then clears the row to
                    // 0xFF so a repeated release frame sends nothing.
                    if (currentIndex < routeTable.length && currentIndex != 0xFF) {
                        CanbusKeys.sendKey(routeTable[currentIndex][1], 1);
                    }
                    currentIndex = 0xFF;
                }
                return;
            }
            case 125: {
                switch (payload[offset + 2] & 0xFF) {
                    case 0x01: {
                        // Bits 3 and 4 of the data byte are the two light flags; the system
                        // property picks which CommandPackets routine receives them.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(((payload[offset + 3] >> 3) & 0x01), ((payload[offset + 3]  >> 4) & 0x01), 0);
                        } else {
                          int lightOn = (payload[offset + 3]  >> 3) & 0x01 ;
                          int lightOff = (payload[offset + 3]  >> 4) & 0x01;
                          CommandPackets.applyLightStates(lightOn, lightOff, 0);
                        }
                        break;
                    }
                    case 0x08: {
                        CanbusFactory.sendSteerAngleSigned16( payload[offset + 3], payload[offset + 4],true,540);
                        break;
                    }
                    case 0x03: {
                        // Little-endian 16-bit value divided by 100; bytes 0x10, 0x27 give 10000 /
                        // 100 = 100.
                        int value = ((payload[offset + 3] & 0xFF) | ((payload[offset + 4] << 8 & 0xFF00))) / 100;
                        CanbusFactory.sendParam(1031, value);
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots,
                                1049, new int[]{1, value}, null, null);
                        break;
                    }
                    case 0x05: {
                        int data3 = payload[offset + 3] & 0xFF;
                        // reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2; bits 5 to
                        // 2 always feed params 4, 3, 5 and 0.
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(2, (data3 >> 7) & 0x1);
                            CanbusFactory.sendParam(1, (data3 >> 6) & 0x1);
                        } else {
                            CanbusFactory.sendParam(2, (data3 >> 6) & 0x1);
                            CanbusFactory.sendParam(1, (data3 >> 7) & 0x1);
                        }
                        CanbusFactory.sendParam(4, (data3 >> 5) & 0x1);
                        CanbusFactory.sendParam(3, (data3 >> 4) & 0x1);
                        CanbusFactory.sendParam(5, (data3 >> 3) & 0x1);
                        CanbusFactory.sendParam(0, (data3 >> 2) & 0x1);
                        break;
                    }
                }
                break;
            }
            case 36: {
                // Sign extension of the byte does not matter here, because every shift is at most
                // 7 and is masked to one bit.
                byte bits = payload[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (bits >> 6) & 0x1);
                    CanbusFactory.sendParam(2, (bits >> 7) & 0x1);
                } else {
                    CanbusFactory.sendParam(1, (bits >> 7) & 0x1);
                    CanbusFactory.sendParam(2, (bits >> 6) & 0x1);
                }
                CanbusFactory.sendParam(3, (bits >> 4) & 0x1);
                CanbusFactory.sendParam(4, (bits >> 5) & 0x1);
                CanbusFactory.sendParam(5, (bits >> 3) & 0x1);
                break;
            }
            case 127: {
                // Everything after the two header bytes is taken as the name, decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(payload, offset + 2, len - 2));
                break;
            }

        }
    }

    @Override
    public void registerCallbackWithMask(Request r, int type, int param) {
        // Only types 0 to 6 have a slot value; any other type gets no reply.
        if (type >= 0 && type < 7) {
            int val = CanBusState.slotValues[type];
            ModuleCallbackList.sendInts(r, type, val);
        }
    }

    @Override
    public ModuleData queryState(int type, int[] param_i, float[] param_f, String[] param_s) {
        return null;
    }

    @Override
    public void onRelease() {
        EventBus.instance.unregister(CommandPackets.repeatStartTask);
        // Besides undoing onInit, this also cancels the repeat task, so a key repeat still pending
        // does not outlive the module.
        CanbusKeys.cancel(CommandPackets.repeatTask);

        CanbusFactory.removeLoopTask(timeRunnable);
        CanbusFactory.removeLoopTask(statusRunnable);
        CanbusFactory.removeLoopTask(appIdRunnable);
    }

    // Builds the 10-byte audio status and sends it to the MCU after the 0xE3 header.
    public final void sendAudioStatus() {
        // Layout: byte 0 0xC0, byte 1 0x8, byte 2 source code, bytes 3 to 8 source-specific
        // fields, byte 9 always 0.
        int[] data = new int[10]; int idx = 0; data[idx++] = 0xC0;
        data[idx++] = 0x8;

        switch (SourceState.currentAppId) {
            case 1:
                data[idx++] = 1;
                // A packedHigh value outside these five leaves byte 3 at 0, the same as 0x10000.
                if (AudioSettings.packedHigh == 0x10000) {
                    data[3] = 0x00;
                } else if (AudioSettings.packedHigh == 0x10001) {
                    data[3] = 0x01;
                } else if (AudioSettings.packedHigh == 0x10002) {
                    data[3] = 0x02;
                } else if (AudioSettings.packedHigh == 0x00) {
                    data[3] = 0x10;
                } else if (AudioSettings.packedHigh == 0x01) {
                    data[3] = 0x11;
                }

                // Bytes 5 and 6 carry packedLow's bits 15 to 8 and 7 to 0 in that order.
                data[5] = (AudioSettings.packedLow >> 8) & 0xFF;
                data[6] = AudioSettings.packedLow & 0xFF;
                break;
            case 2:  data[idx++] = 0x5;  break;
            case 4:  data[idx++] = 0x0;  break;
            case 5:  data[idx++] = 0xa;  break;
            case 8:
            case 9:
                data[idx++] = 0x8;

                // Byte 4 is 0 only when playStatus is 2 and 0x80 for every other status.
                if (SourceState.playStatus == 2) {
                    data[4] = 0x0;
                } else {
                    data[4] = 0x80;
                }
                SystemServices.getSettingsStore().log(LogType.CANBUS, "DataMain.sAudioPlayStatus " + SourceState.playStatus);
                break;
            default:
                data[idx++] = 0xb;
                break;
        }

        // The value is scaled by 3 and kept to 7 bits, so 10 gives 30 but 50 gives 150 & 127 = 22.
        // Bit 7 is then set when loopIndex is 1 or the value is 0.
        data[7] = (CarSettingsBus.filteredValue * 3 & 127);
        if (CarSettingsBus.loopIndex == 1 || CarSettingsBus.filteredValue == 0) {
            data[7] |= 128;
        }

        // Power off overrides whatever source code the switch wrote into byte 2.
        if (SourceState.powerOn == 0) {
            data[2] = 0x0;
        }

        if (SourceState.sourceMode == 1) {
            data[8] = SourceState.extraValue;
        } else {
            data[8] = 0;
        }

        // The 0xE3 header plus the 10 data bytes make 11 entries.
        int[] frame = new int[11];
        int fi = 0; frame[fi++] = 0xE3;
        for (int i = 0; i < 10; i++) frame[fi++] = data[i];
        CanSender.sendMcuData(frame);
    }
}
