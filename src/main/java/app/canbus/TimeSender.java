/*
 * Sends the current local time to the MCU from a queued task, and decodes frame type 118 into
 * numbered params sent through CanbusFactory.sendParam. onInit adds timeTask to CanbusFactory's J
 * queue and onRelease removes it; parseFrame and registerCallbackWithMask work independently of
 * that task.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.util.ModuleCallbackList;

public class TimeSender extends BaseModule {

    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Hour, minute and second come from the current timezone; the last value is 1 for
            // 12-hour display and 0 for 24-hour.
            Time timeHolder = new Time(Time.getCurrentTimezone());
            timeHolder.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            SerialDeviceSetup.sendMcuData(227, 4, -103,
                    timeHolder.hour, timeHolder.minute, timeHolder.second, !is24Hour ? 1 : 0);
        }
    };

    @Override
    public void onInit() {
        ModuleConfig info = settings;
        info.packageNames = null;
        info.startMode = 0;
        info.priority = 1;
        info.enabled = 1;
        info.keepAlive = 0;
        // onRelease removes this same Runnable reference, so timeTask must not be replaced in
        // between.
        CanbusFactory.addToQueueJ(timeTask);
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(timeTask);
    }

    /**
     * Accepts no commands.
     */
    @Override
    public void sendValues(int mode, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        // Needs bytes up to off + 6 and the type byte 118; anything else is ignored. Byte off + 5
        // is never read.
        if (data == null || off < 0 || off + 6 >= data.length) return;
        if (data[off + 1] != 118) return;

        byte doors = data[off + 2];
        byte doorsExtra = data[off + 3];
        byte shiftByte = data[off + 4];
        byte speedByte = data[off + 6];

        CanbusFactory.sendParam(10, (doors >> 6) & 1);
        // Two-bit field from bits 6..5, so it shares bit 6 with param 10.
        CanbusFactory.sendParam(12, (doors >> 5) & 3);
        CanbusFactory.sendParam(16, (doorsExtra >> 7) & 1);
        CanbusFactory.sendParam(11, (doorsExtra >> 6) & 1);
        CanbusFactory.sendParam(13, (doorsExtra >> 5) & 1);

        // Bits 7..1 of byte off + 4, masked to 0..127 so that sign extension is dropped: 0x80
        // gives 64. 0 sends -1, 32 sends -2, 64 sends -3, 33..63 are sent as they are (0x50 gives
        // 40), and 1..31 or 65..127 send nothing.
        int selector = (shiftByte >> 1) & 127;
        switch (selector) {
            case 0:
                CanbusFactory.sendParam(27, -1);
                break;
            case 32:
                CanbusFactory.sendParam(27, -2);
                break;
            case 64:
                CanbusFactory.sendParam(27, -3);
                break;
            default:
                if (selector > 32 && selector < 64) {
                    CanbusFactory.sendParam(27, selector);
                }
                break;
        }

        CanbusFactory.sendParam(65, (speedByte >> 7) & 1);
        CanbusFactory.sendParam(20, (speedByte >> 6) & 1);
        CanbusFactory.sendParam(19, (speedByte >> 5) & 1);
        CanbusFactory.sendParam(18, (speedByte >> 4) & 1);
        // Low nibble, 0..15; the four bits above it feed params 18, 19, 20 and 65.
        CanbusFactory.sendParam(21, (speedByte >> 0) & 15);
    }

    @Override
    public void registerCallbackWithMask(Request callback, int index, int registerMask) {
        // Replays slot values only for indices 0..97; other indices are ignored.
        if (index >= 0 && index < 98) {
            ModuleCallbackList.sendInts(callback, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public ModuleData queryState(int id, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }
}
