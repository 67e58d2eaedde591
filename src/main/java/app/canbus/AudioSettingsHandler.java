/*
 * Turns incoming frames into car values, bit parameters, a volume level, a temperature value and a
 * display name, and sends a status payload outward through CanSender. onInit registers sendTask
 * with CanbusKeys and three notifiers, so sendSettings rebuilds the payload from current app,
 * playback and time state whenever one of them fires. onInit also queues startTask, which arms
 * tickTask for a short burst of repeated sends. onRelease removes every task that onInit and
 * startTask registered. parseFrame keeps the last matched key row in activeIndex between frames,
 * so a later zero code can be paired with the earlier one.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.media.EventBus;
import app.media.TimeState;
import app.player.PlayerState;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import protocol.CanSender;

public class AudioSettingsHandler extends BaseModule {
    /**
     * Each row pairs a code received in command-1 frames with the car value key passed to
     * CanbusKeys.setCarValue; the lookup matches on column 0 only.
     */
    public int[][] table;
    public int currentValue = 0;
    /**
     * Row of the last matched non-zero code; 255 marks that nothing is waiting to be sent with 1.
     */
    public int activeIndex;
    /**
     * Runs left before tickTask removes itself; both tasks reset it to 5.
     */
    public int countdown = 0;

    /**
     * Arms the burst by posting tickTask and restarting the countdown at 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.postTask(tickTask);
            countdown = 5;
        }
    };

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, the runs that leave 4, 3, 2 and 1 send; the run that reaches 0 ends
            // the burst.
            countdown--;
            if (countdown > 0) {
                // The second message is sent only while accOn equals 1.
                CanSender.SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accOn);
                if (DataState.accOn == 1) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 241, 1, 1);
                }
            } else {
                // Removing tickTask and resetting countdown to 5 lets a later startTask begin a
                // burst of the same length.
                CanbusKeys.removeTask(tickTask);
                countdown = 5;
            }
        }
    };

    /**
     * Wraps the static sendSettings so one instance can be posted to and removed from the
     * notifiers by identity.
     */
    public Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            sendSettings();
        }
    };

    public AudioSettingsHandler() {
        int[][] table = {
                {1, 12},
                {2, 7},
                {3, 8},
                {4, 3},
                {5, 35},
                {17, 2},
                {18, 4},
                {19, 3},
                {20, 18},
                {21, 13}
        };

        this.table = table;
    }

    /**
     * Builds an 8-int MCU message: 227, then a 7-int payload that starts 130, 5; payload index 2
     * is a selector chosen from DataState.currentAppId and is forced to 0 when accOn is 0.
     */
    public static void sendSettings() {
        int[] data1 = new int[7];
        int value = 0;
        data1[0] = 130;
        data1[1] = 5;

        int appId = DataState.currentAppId;
        // App 1 sends the time value, apps 8, 10 and 3 send modeValue, app 4 sends
        // PlayerState.timeSetting, and any other id sends selector 15 with the rest left 0.
        if (appId != 1) {
            if (appId == 8 || appId == 10 || appId == 3) {
                data1[2] = 2;
                data1[3] = 0;
                data1[4] = DataState.modeValue;
                data1[5] = 0;
                data1[6] = 0;
            } else if (appId != 4) {
                data1[2] = 15;
            } else {
                data1[2] = 2;
                data1[3] = 0;
                data1[4] = PlayerState.timeSetting;
                data1[5] = 0;
                data1[6] = 0;
            }
        } else {
            data1[2] = 1;
            value = TimeState.timeValue;
            int audioMode = TimeState.timeType;
            // Three timeType values divide timeValue by ten with integer division; types 0 and 1
            // send it unscaled with type 5; any other type leaves type 0 and the raw value.
            if (audioMode == 65536) {
                data1[3] = 0;
                value = TimeState.timeValue / 10;
            } else if (audioMode == 65537) {
                data1[3] = 1;
                value = TimeState.timeValue / 10;
            } else if (audioMode == 65538) {
                data1[3] = 6;
                value = TimeState.timeValue / 10;
            } else if (audioMode == 0) {
                data1[3] = 5;
            } else if (audioMode == 1) {
                data1[3] = 5;
            }

            data1[4] = 0;
            // Big-endian split: timeValue 3725 with type 65536 becomes 372, so index 5 is 1 and
            // index 6 is 116.
            data1[5] = (value >> 8) & 0xFF;
            data1[6] = value & 0xFF;
        }

        // This runs last, so it overrides whichever selector the app branch chose and leaves the
        // rest of the payload unchanged.
        if (DataState.accOn == 0) {
            data1[2] = 0;
        }

        int[] send_data = new int[8];
        send_data[0] = 227;

        // Copies the payload behind the leading 227 into slots 1 to 7.
        for (int i = 0; i < data1.length; i++) {
            send_data[i + 1] = data1[i];
        }

        CanSender.SerialDeviceSetup.sendMcuData(send_data);
    }

    @Override
    public void onInit() {

        // startTask goes on mainChannel, and sendTask is registered in four places so that any of
        // them triggers a resend.
        ChannelTable.mainChannel.post(startTask, 1);
        CanbusKeys.postTask(sendTask);
        EventBus.volumeChannel.post(sendTask, 1);
        EventBus.modeChannel.post(sendTask, 1);
        ChannelTable.channelA.post(sendTask, 1);

        settings.packages = null;
        settings.type = 1;
        settings.priority = 0;
        settings.level = 0;
        settings.reserved = 0;
    }

    @Override
    public void onRelease() {

        // Removes the same set that onInit registered, plus tickTask, which startTask may have
        // posted.
        ChannelTable.mainChannel.remove(startTask);
        CanbusKeys.removeTask(tickTask);
        CanbusKeys.removeTask(sendTask);
        EventBus.volumeChannel.remove(sendTask);
        EventBus.modeChannel.remove(sendTask);
        ChannelTable.channelA.remove(sendTask);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {

        // Every branch reads the command at offset and its data from offset+2 on; each guard
        // returns early when the frame is too short for the bytes it reads.
        if (!hasByte(data, offset)) {
            return;
        }

        byte command = data[offset];
        if (command == 1) {
            if (!hasByte(data, offset + 2)) {
                return;
            }
            this.currentValue = data[offset + 2] & 0xFF;

            // Linear search of column 0: index ends at table.length for an unknown code, and
            // activeIndex changes only on a non-zero match.
            int index = 0;
            while (true) {
                if (index >= this.table.length) {
                    break;
                } else if (this.currentValue != this.table[index][0]) {
                    index++;
                } else if (this.currentValue != 0) {
                    this.activeIndex = index;
                    break;
                } else {
                    break;
                }
            }

            // A known non-zero code sends its key with 0 (code 5 sends key 35 with 0); unknown
            // codes send nothing.
            if (this.currentValue != 0) {
                if (index < this.table.length) {
                    CanbusKeys.setCarValue(this.table[index][1], 0);
                }
            } else {
                // A zero code sends the remembered row's key with 1 (key 35 after code 5) and then
                // sets activeIndex to 255, so a second zero sends nothing.
                if (this.activeIndex < this.table.length && this.activeIndex != 255) {
                    CanbusKeys.setCarValue(this.table[this.activeIndex][1], 1);
                }
                this.activeIndex = 255;
            }
        } else if (command != 113) {
            if (command != 4) {
                if (command != 5) {
                    if (command == 6 && hasByte(data, offset + 3)) {
                        int value = data[offset + 2] & 0xFF;
                        // Byte 3 picks the formula, and addition binds before the OR: with value
                        // 10, a flag of 1 gives 0x10000000 | 699, and any other flag gives 10 × 5
                        // + 605 = 655.
                        MainControl.setTemperatureValue((data[offset + 3] & 0xFF) == 1 ? (0x10000000 | (value * 9) + 609) : 0 | (value * 5) + 605);
                    }
                } else {
                    if (!hasByte(data, offset + 2)) {
                        return;
                    }
                    // Multiplies by 100 and divides by 7 with integer division: 7 gives 100 and 3
                    // gives 42.
                    MainControl.setVolumeLevel(((data[offset + 2] & 0xFF) * 100) / 7);
                }
            } else {
                if (!hasByte(data, offset + 2)) {
                    return;
                }
                byte flags = data[offset + 2];
                // reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2; bits 5, 4 and
                // 3 always go to parameters 3, 4 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flags >> 7) & 1);
                    CanbusFactory.sendParam(2, (flags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flags >> 6) & 1);
                    CanbusFactory.sendParam(2, (flags >> 7) & 1);
                }

                CanbusFactory.sendParam(3, (flags >> 5) & 1);
                CanbusFactory.sendParam(4, (flags >> 4) & 1);
                CanbusFactory.sendParam(5, (flags >> 3) & 1);
            }
        } else {
            // The name is built from bytes 2 to 10: a fixed prefix, or "Null" plus signed byte 2;
            // a tag from byte 3, where other values add nothing; three BCD fields; and a version.
            if (!hasByte(data, offset + 10)) {
                return;
            }
            String displayName = "";
            if (data[offset + 2] == 23) {
                displayName = displayName + "Toyota_Alpha_";
            } else {
                displayName = displayName + "Null" + data[offset + 2] + "_";
            }

            if (data[offset + 3] == 0) {
                displayName = displayName + "All_";
            } else if (data[offset + 3] == 1) {
                displayName = displayName + "149_";
            } else if (data[offset + 3] == 2) {
                displayName = displayName + "159_";
            }

            // Date bytes are BCD encoded
            displayName = displayName + "20"
                    + (((data[offset + 4] >> 4) & 15) * 10 + (data[offset + 4] & 15)) + "_";

            // Decoded the same way as the field above: byte 0x37 gives 37. Byte 7 is never read.
            displayName = displayName + (((data[offset + 5] >> 4) & 15) * 10 + (data[offset + 5] & 15)) + "_";

            displayName = displayName + (((data[offset + 6] >> 4) & 15) * 10 + (data[offset + 6] & 15)) + "_";

            // The version bytes are appended as signed decimals with no separator, so 1, 2, 3
            // gives "V123".
            displayName = displayName + "V" + data[offset + 8] + data[offset + 9] + data[offset + 10];

            CanbusFactory.setDisplayName(displayName);
        }

    }

    @Override
    public void registerCallbackWithMask(Request request, int mask1, int mask2) {

        // Only slots 0 to 6 are answered; any other mask is ignored.
        if (mask1 >= 0 && mask1 < 7) {
            ModuleCallbackList.sendInts(request, mask1, CanBusState.slotValues[mask1]);
        }
    }

    @Override
    public void sendValues(int command, int[] intArray, float[] floatArray, String[] strArray) {

    }

    @Override
    public ModuleData queryState(int id, int[] intArray, float[] floatArray, String[] strArray) {

        return null;
    }

    /**
     * True when index lies inside data; a null array counts as too short.
     */
    private static boolean hasByte(byte[] data, int index) {
        return data != null && index >= 0 && index < data.length;
    }
}
