/*
 * Turns key and status frames from a vehicle bus into local key events, parameter updates and
 * steering angle reports. parseFrame dispatches on the first byte. A command 1 press looks up
 * keyTable, sends a key-down and posts releaseTask as a repeating task, and the matching release
 * frame sends the key-up and cancels it. Command 3 unpacks climate bits and two temperature bytes,
 * 38 converts a two-byte steering angle, and 48 sets the display name. pressCount and matchedIndex
 * are shared between press and release frames, so a new press is accepted only after a release or
 * after releaseTask has reset the count.
 */
package app.canbus;

import android.content.res.Configuration;
import android.os.SystemProperties;

import app.App;
import command.CommandSender;
import control.BusSender;
import control.CanbusController;
import protocol.CanProtocol;
import remote.BusBuffer;
import remote.CanResult;
import state.EventBus;

public class KeyMappingHandler extends BaseModule {
    public int keyId = 0;
    /**
     * keyTable row of the held key, or 255 when no key is held.
     */
    public int matchedIndex;
    /**
     * 0 means no press is pending; a press sets it to 1, and releaseTask then counts it up.
     */
    public byte pressCount = 0;
    // pairs of {bus key code, local key code}
    public int[][] keyTable = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 2},
            {6, 26},
            {7, 12},
            {8, 5},
            {36, 18}
    };

    /**
     * Each run adds one. After a press sets the count to 1, the fifth run takes it past 5, cancels
     * itself and resets it to 0, which reopens presses even if no release frame arrives.
     */
    public Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            pressCount += 1;
            if (pressCount > 5) {
                BusSender.removeRepeating(releaseTask);
                pressCount = 0;
            }
        }
    };

    @Override
    public void onInit() {
        EventBus.canbusEvents.addListener(CanbusController.repeatStartTask, 1);
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.settings.foregroundPackages = new String[]{"com.valdetra.canbus"};
        } else {
            this.settings.foregroundPackages = null;
        }

        this.settings.modeFlag = 0;
        this.settings.styleFlag = 0;
        this.settings.layoutFlag = 0;
        this.settings.alertFlag = 0;
        this.settings.syncFlag = 0;
        this.settings.panelFlag = 0;
        this.settings.inputFlag = 1;
    }

    @Override
    public void onRelease() {
        EventBus.canbusEvents.removeListener(CanbusController.repeatStartTask);
        BusSender.removeTask(CanbusController.repeatTask);
    }

    @Override
    public void sendValues(int id, int[] data_int, float[] data_float, String[] data_string) {
        // Only id 0 is handled; data_int needs at least two values.
        if (id == 0) {
            CommandSender.send(227, 113, 2, data_int[0], data_int[1]);
        }
    }

    @Override
    public CanResult queryState(int id, int[] data_int, float[] data_float, String[] data_string) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte command = data[offset];
        if (command == 1) {
            byte keyState = data[offset + 2];
            byte keyAction = data[offset + 3];
            keyId = keyState & 255;
            int i;
            for (i = 0; i < keyTable.length; ++i) {
                if (keyId != keyTable[i][0]) continue;
                if (keyId != 0) {
                    matchedIndex = i;
                }
                break;
            }
            // A press is sent only for a known key while no press is pending, so repeated press
            // frames do not send extra key-downs; for example, bus key 36 sends key 18.
            if ((keyAction & 255) == 1) {
                if (i < keyTable.length && pressCount == 0) {
                    ++pressCount;
                    BusSender.sendKey(keyTable[i][1], 0);
                    BusSender.postRepeating(releaseTask);
                }
            } else if ((keyAction & 255) == 0) {
                // 255 marks that no key is held
                if (matchedIndex < keyTable.length && matchedIndex != 255) {
                    BusSender.sendKey(keyTable[matchedIndex][1], 1);
                    BusSender.removeRepeating(releaseTask);
                    pressCount = 0;
                }
                matchedIndex = 255;
            }
        } else if (command != 3) {
            if (command != 38) {
                if (command == 48) {
                    String name = new String(data, offset + 2, length - 2);
                    CanbusFactory.setDisplayName(name);
                }
            } else if ((data[offset + 3] & 128) != 0) {
                CanbusFactory.sendSteerAngleDelta(data[offset + 2], data[offset + 3], '\u8000', false, 11820);
            } else {
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 11820);
            }
        } else {
            byte steering = data[offset + 2];
            byte status = data[offset + 3];
            int temperature1 = data[offset + 4];
            int temperature2 = data[offset + 5];
            byte airCondition = data[offset + 6];
            byte mappedIndicators = data[offset + 8];
            // Byte 2 and byte 3 are split into single bits, plus a 4-bit field from the low nibble
            // of byte 2; status bit 0 feeds both param 18 and param 77.
            CanbusFactory.sendParam(21, steering >> 0 & 15);
            CanbusFactory.sendParam(16, steering >> 4 & 1);
            CanbusFactory.sendParam(65, steering >> 5 & 1);
            CanbusFactory.sendParam(10, steering >> 7 & 1);
            CanbusFactory.sendParam(18, new int[]{status >> 0 & 1});
            CanbusFactory.sendParam(19, status >> 1 & 1);
            CanbusFactory.sendParam(20, status >> 2 & 1);
            CanbusFactory.sendParam(77, status >> 0 & 1);
            CanbusFactory.sendParam(52, status >> 6 & 1);
            CanbusFactory.sendParam(55, status >> 7 & 1);
            // the system property swaps the left and right temperature bytes
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                int tmp = temperature1;
                temperature1 = temperature2;
                temperature2 = tmp;
            }

            // The optional swap works on the raw bytes, which are masked to 0 to 255 only
            // afterwards. 0 and 31 are sent as -2 and -3, and any other value is sent as is, so 20
            // stays 20.
            temperature1 &= 255;
            if (temperature1 == 0) {
                CanbusFactory.sendParam(27, -2);
            } else if (temperature1 == 31) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, temperature1);
            }

            temperature2 &= 255;
            if (temperature2 == 0) {
                CanbusFactory.sendParam(28, -2);
            } else if (temperature2 == 31) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, temperature2);
            }

            // Sends the low two bits of byte 6 and bit 2 of byte 8.
            CanbusFactory.sendParam(12, 3 & airCondition >> 0);
            CanbusFactory.sendParam(13, mappedIndicators >> 2 & 1);
        }

    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int masterCode, int slaveCode) {
        // Accepts only masterCode 0 to 97 before indexing slotValues.
        if (masterCode >= 0 && masterCode < 98) {
            CanProtocol.updateCallback(buffer, masterCode, CanBusState.slotValues[masterCode]);
        }
    }
}
