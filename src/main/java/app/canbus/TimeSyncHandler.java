/*
 * Sends the local clock over the bus and decodes CAN frames, choosing each by the byte at offset
 * itself. onInit queues timeSyncTask, which sends the date and time as an MCU command, and
 * onRelease removes it. Frames carry key events through levelTable, climate flags and two
 * temperatures as numbered parameters, a cabin temperature, eight zone levels shifted by
 * previousIndex, a second flag byte, and a display name.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import bus.BusSender;
import context.AirControl;
import mcu.CommandSender;
import remote.BusBuffer;
import remote.CanResult;
import util.CanProtocol;

public class TimeSyncHandler extends BaseModule {

    public int currentValue = 0;
    public int selectedIndex;

    // Level table: [code, keyCode] pairs
    public int[][] levelTable = new int[][]{
        {1, 7}, {2, 8}, {3, 27}, {4, 28}, {5, 22}, {6, 12},
        {14, 34}, {15, 35}, {17, 32}, {18, 33}, {19, 29}
    };

    // Sends the current local date and time to the bus
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The year is sent as an offset from 2000, and the 0-based Time.month becomes 1-based;
            // the other fields are sent as Time holds them.
            CommandSender.sendMcuData(227, -116, 6,
                time.year - 2000,
                (byte) (time.month + 1),
                time.monthDay,
                time.hour,
                time.minute,
                time.second);
        }
    };

    /**
     * Shifts a zone code down by one, wrapping 0 to 10: 3 gives 2 and 0 gives 10.
     */
    public final int previousIndex(int index) {
        return index == 0 ? 10 : index - 1;
    }

    public TimeSyncHandler() {
    }

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.type = 0;
        this.settings.level = 1;
        this.settings.enabled = 0;
        this.settings.flags = 0;
        // Queued at init and removed in onRelease, so the clock is sent only while the module is
        // active.
        CanbusFactory.addToQueueJ(timeSyncTask);
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // Dispatch reads the byte at offset, not offset+1.
        switch (frame[offset]) {
            case 32:
                if (CanBusState.isEnabled()) {
                    int handledValue0 = frame[offset + 2];
                    int handledValue1 = frame[offset + 3];
                    currentValue = handledValue0 & 255;

                    int i = 0;
                    while (i < this.levelTable.length) {
                        if (currentValue != this.levelTable[i][0]) {
                            i++;
                        } else {
                            if (currentValue != 0) {
                                selectedIndex = i;
                            }
                            break;
                        }
                    }

                    // The byte at offset+3 is the press flag. For example, code 4 with flag 1
                    // sends key 28 with 0, and a later flag 0 sends key 28 with 1.
                    if ((handledValue1 & 255) != 0) {
                        if (i < this.levelTable.length) {
                            BusSender.sendKey(this.levelTable[i][1], 0);
                        }
                    } else {
                        if (selectedIndex < this.levelTable.length && selectedIndex != 255) {
                            BusSender.sendKey(this.levelTable[selectedIndex][1], 1);
                        }
                        // After each release the index is 255, so repeated releases send nothing
                        // more.
                        selectedIndex = 255;
                    }
                    return;
                }
                return;
            case 33:
                int byte2 = frame[offset + 2];
                CanbusFactory.sendParam(10, (byte2 >> 7) & 1);
                CanbusFactory.sendParam(11, (byte2 >> 6) & 1);
                // Bit 5 is tested with a mask, giving the same 0 or 1 as a shift would.
                CanbusFactory.sendParam(12, (byte2 & 32) == 0 ? 0 : 1);
                CanbusFactory.sendParam(13, (byte2 >> 3) & 1);
                CanbusFactory.sendParam(65, (byte2 >> 1) & 1);
                CanbusFactory.sendParam(16, byte2 & 1);
                int byte3 = frame[offset + 3];
                CanbusFactory.sendParam(18, (byte3 >> 7) & 1);
                CanbusFactory.sendParam(19, (byte3 >> 6) & 1);
                CanbusFactory.sendParam(20, (byte3 >> 5) & 1);
                // The fan level is the low four bits, capped at 7, so 12 is sent as 7.
                int fanByte = byte3 & 15;
                CanbusFactory.sendParam(21, fanByte > 7 ? 7 : fanByte);
                int byte4 = frame[offset + 4] & 255;
                int byte5 = frame[offset + 5] & 255;
                // When the property is true, the bytes feeding params 27 and 28 are swapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte4 = frame[offset + 5] & 255;
                    byte5 = frame[offset + 4] & 255;
                }
                // 0 sends -2, 63 sends -3, and 1 to 59 pass through raw; 60 to 62 and values above
                // 63 send nothing.
                if (byte4 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (byte4 == 63) {
                    CanbusFactory.sendParam(27, -3);
                } else if (byte4 > 0 && byte4 < 60) {
                    CanbusFactory.sendParam(27, byte4);
                }
                if (byte5 == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (byte5 == 63) {
                    CanbusFactory.sendParam(28, -3);
                } else if (byte5 > 0 && byte5 < 60) {
                    CanbusFactory.sendParam(28, byte5);
                }
                int byte6 = frame[offset + 6];
                CanbusFactory.sendParam(37, (byte6 >> 6) & 1);
                CanbusFactory.sendParam(53, (byte6 >> 2) & 1);
                if (CanBusState.isEnabled()) {
                    // Both branches equal 600 + 5 × tempByte, since tempByte * 10 / 2 is exact: 20
                    // gives 700 and 100 gives 1100. No value is filtered before it is sent.
                    int tempByte = frame[offset + 7] & 255;
                    int tempValue = tempByte < 80
                        ? 1000 - (400 - tempByte * 10 / 2)
                        : tempByte * 10 / 2 - 400 + 1000;
                    AirControl.setTemperature(tempValue);
                    return;
                }
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    int val0 = frame[offset + 2];
                    int val1 = frame[offset + 3];
                    int val2 = frame[offset + 4];
                    int val3 = frame[offset + 5];
                    int val4 = frame[offset + 6];
                    int val5 = frame[offset + 7];
                    int val6 = frame[offset + 8];
                    int val7 = frame[offset + 9];
                    // Each zone byte, read unsigned, is shifted by previousIndex: 1 becomes 0 and
                    // 0 becomes 10.
                    AirControl.setZone1(previousIndex(val0 & 255));
                    AirControl.setZone2(previousIndex(val1 & 255));
                    AirControl.setZone3(previousIndex(val2 & 255));
                    AirControl.setZone4(previousIndex(val3 & 255));
                    AirControl.setZone5(previousIndex(val4 & 255));
                    AirControl.setZone6(previousIndex(val5 & 255));
                    AirControl.setZone7(previousIndex(val6 & 255));
                    AirControl.setZone8(previousIndex(val7 & 255));
                    return;
                }
                return;
            case 40:
                int byteA = frame[offset + 2];
                // reverseFlag swaps bits 7 and 5 between params 1 and 2; bits 6, 4 and 3 always go
                // to params 3, 4 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (byteA >> 7) & 1);
                    CanbusFactory.sendParam(2, (byteA >> 5) & 1);
                } else {
                    CanbusFactory.sendParam(1, (byteA >> 5) & 1);
                    CanbusFactory.sendParam(2, (byteA >> 7) & 1);
                }
                CanbusFactory.sendParam(5, (byteA >> 3) & 1);
                CanbusFactory.sendParam(4, (byteA >> 4) & 1);
                CanbusFactory.sendParam(3, (byteA >> 6) & 1);
                return;
            case 48:
                // The bytes after the two header bytes become the display name in the default
                // charset; a length below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void sendValues(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    @Override
    public CanResult queryState(int flags, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer callback, int mask, int flags) {
        // Only masks 0 to 97 are answered with the stored slot value for that mask; others are
        // ignored.
        if (mask >= 0 && mask < 98) {
            CanProtocol.sendInts(callback, mask, CanBusState.slotValues[mask]);
        }
    }
}
