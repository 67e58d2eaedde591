/*
 * Decodes incoming car-bus frames for one vehicle profile into key events, numbered parameters and
 * display values, and sends a few outgoing commands. parseFrame switches on the first byte of each
 * frame and reads its fields from offset+2 on. Button frames hand key codes to KeyHandler, while
 * the other frames fan bits out through CanbusUtil.sendParam or into MainControl setters. onInit
 * registers a ControlHub listener and queues a clock-sync task and a refresh task, and onRelease
 * undoes those same registrations, so the two must stay paired. Alert state for frame 35 is shared
 * with ControlHub through its last* fields.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import app.util.ModuleCallbackList;
import app.canbus2.ControlHub;
import app.canbus2.KeyHandler;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import protocol.CanSender;

public class AirconReceiver extends BaseModule {

    /**
     * Last raw button code read from a type 32 frame.
     */
    public int currentValue = 0;
    /**
     * Index into levelTable of the button currently held, or 255 when none is held; as a plain int
     * it starts at 0, so it points at the first entry until a frame sets it.
     */
    public int lastIndex;
    // button code reported by the car -> key code
    public int[][] levelTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 2}, {8, 13}, {9, 18}, {10, 26}};

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Packs the clock as the year's low byte, then one byte with the 1-based month in the
            // high nibble and year bits 8–11 in the low nibble, then day, hour and minute. For
            // example 2024 (0x7E8) in March gives 232 and (3<<4)|7 = 55; Time.month is 0-based,
            // hence the +1.
            CanSender.sendMcuData(227, 200, 6, t.year & 255, ((t.month + 1) << 4 & 240) | (t.year >> 8 & 15), (byte) t.monthDay, (byte) t.hour, (byte) t.minute, 0);
        }
    };

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.refresh();
        }
    };

    @Override
    public void onInit() {
        // Paired with the remove in onRelease, as are the two tasks queued below.
        ChannelTable.listeners.add(ControlHub.updateListener, 1);
        CanbusUtil.addToQueueJ(this.timeSyncTask);
        CanbusUtil.addToQueueJ(this.refreshTask);
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.enabled = 1;
        config.visible = 1;
        config.persistent = 1;
        config.autoHide = 0;
    }

    @Override
    public void onRelease() {
        ChannelTable.listeners.remove(ControlHub.updateListener);
        // Besides undoing onInit's registrations, this cancels ControlHub's pending task on
        // KeyHandler.
        KeyHandler.cancel(ControlHub.pendingTask);
        CanbusUtil.removeFromQueueJ(this.timeSyncTask);
        CanbusUtil.removeFromQueueJ(this.refreshTask);
    }

    @Override
    public void sendValues(int which, int[] ints, float[] floats, String[] strings) {
        // Each command selects a different second code for sendMcuData and forwards ints[0] and
        // ints[1], so ints must hold at least two values; any other which value is ignored.
        switch(which) {
            case 0:
                CanSender.sendMcuData(227, 192, 2, ints[0], ints[1]);
                break;
            case 1:
                CanSender.sendMcuData(227, 144, 2, ints[0], ints[1]);
                break;
            case 2:
                CanSender.sendMcuData(227, 138, 2, ints[0], ints[1]);
                break;
        }
    }

    @Override
    public ModuleData queryState(int param, int[] ints, float[] floats, String[] strings) {
        // No state is exposed through queries; callers always get null.
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request req, int index, int mask) {
        // Pushes the current CanbusState value for the index to the new callback right away;
        // indexes outside 0–108 send nothing, and mask is not consulted.
        if (index >= 0 && index < 109) {
            ModuleCallbackList.sendInts(req, index, CanbusState.paramValues[index]);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        int status;
        // The first byte is the frame type and field bytes start at offset+2; types without a case
        // fall to default and are ignored.
        switch(frame[offset] & 255) {
            case 32:
                this.currentValue = frame[offset + 2] & 255;
                int match = 0;
                // Linear search of levelTable for the reported button; match ends equal to the
                // table length when nothing matches.
                while (match < this.levelTable.length) {
                    if (this.currentValue == this.levelTable[match][0]) {
                        if (this.currentValue != 0) {
                            this.lastIndex = match;
                        }
                        break;
                    }
                    ++match;
                }
                status = frame[offset + 3] & 255;
                // Status 1 presses the matched key with action 0, and status 0 releases the key
                // remembered in lastIndex with action 1, then clears it to 255. For example button
                // 3 maps to entry 2, so the press sends key 4 with 0 and the later release sends
                // key 4 with 1. Other status values do nothing.
                if (status == 1) {
                    if (match < this.levelTable.length) {
                        KeyHandler.sendKey(this.levelTable[match][1], 0);
                    }
                } else if (status == 0) {
                    // The 255 check keeps a repeated release frame from sending the key a second
                    // time.
                    if (this.lastIndex < this.levelTable.length && this.lastIndex != 255) {
                        KeyHandler.sendKey(this.levelTable[this.lastIndex][1], 1);
                    }
                    this.lastIndex = 255;
                }
                break;
            case 33:
                // Bytes +2 and +3 carry single-bit flags MSB first, with the low nibble of +3 as a
                // 4-bit value; the byte after them is not read.
                int steeringOffset = offset + 2;
                boolean hasSteer = false;
                CanbusUtil.sendParam(10, frame[steeringOffset] >> 7 & 1);
                CanbusUtil.sendParam(11, frame[steeringOffset] >> 6 & 1);
                CanbusUtil.sendParam(12, frame[steeringOffset] >> 5 & 1);
                CanbusUtil.sendParam(53, frame[steeringOffset] >> 4 & 1);
                CanbusUtil.sendParam(13, frame[steeringOffset] >> 3 & 1);
                CanbusUtil.sendParam(14, frame[steeringOffset] >> 2 & 1);
                CanbusUtil.sendParam(15, frame[steeringOffset] >> 1 & 1);
                CanbusUtil.sendParam(16, frame[steeringOffset] >> 0 & 1);
                CanbusUtil.sendParam(18, frame[steeringOffset + 1] >> 7 & 1);
                CanbusUtil.sendParam(19, frame[steeringOffset + 1] >> 6 & 1);
                CanbusUtil.sendParam(20, frame[steeringOffset + 1] >> 5 & 1);
                CanbusUtil.sendParam(21, frame[steeringOffset + 1] >> 0 & 15);
                // match and status are reused here for the two values at bytes +5 and +6.
                match = frame[steeringOffset + 3] & 255;
                status = frame[steeringOffset + 4] & 255;

                // When the system property is true the two values swap, so byte +6 feeds parameter
                // 27 and byte +5 feeds parameter 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    hasSteer = true;
                }

                if (hasSteer) {
                    match = frame[steeringOffset + 4] & 255;
                    status = frame[steeringOffset + 3] & 255;
                }

                // Each value maps 0 to -2, 31 to -3, 1–30 to itself and anything else to -1; for
                // example 22 stays 22 and 200 becomes -1.
                if (match != 0) {
                    if (match != 31) {
                        if (match < 1 || match > 30) {
                            CanbusUtil.sendParam(27, -1);
                        } else {
                            CanbusUtil.sendParam(27, match);
                        }
                    } else {
                        CanbusUtil.sendParam(27, -3);
                    }
                } else {
                    CanbusUtil.sendParam(27, -2);
                }

                if (status != 0) {
                    if (status != 31) {
                        if (status < 1 || status > 30) {
                            CanbusUtil.sendParam(28, -1);
                        } else {
                            CanbusUtil.sendParam(28, status);
                        }
                    } else {
                        CanbusUtil.sendParam(28, -3);
                    }
                } else {
                    CanbusUtil.sendParam(28, -2);
                }

                // Byte +7 holds two 3-bit fields, bits 4–6 and bits 0–2.
                CanbusUtil.sendParam(29, new int[]{frame[steeringOffset + 5] >> 4 & 7});
                CanbusUtil.sendParam(30, frame[steeringOffset + 5] >> 0 & 7);
                break;
            case 34:
                // All four bytes pass through ControlHub.formatValue before reaching MainControl.
                MainControl.setTempFrontLeft(ControlHub.formatValue(frame[offset + 2] & 255));
                MainControl.setTempFrontRight(ControlHub.formatValue(frame[offset + 3] & 255));
                MainControl.setTempRearLeft(ControlHub.formatValue(frame[offset + 4] & 255));
                MainControl.setTempRearRight(ControlHub.formatValue(frame[offset + 5] & 255));
                break;
            default:
                break;
            case 35:
                status = frame[offset + 2] & 255;
                int status2 = frame[offset + 3] & 255;
                int status3 = frame[offset + 4] & 255;
                int status4 = frame[offset + 5] & 255;
                // All-zero bytes clear the alert. Otherwise an alert is raised only when the
                // values differ from the previous frame and DataState.state is 0, with alertRepeat
                // set to 4 before alertTask is posted.
                if (!(status == 0 && status2 == 0 && status3 == 0 && status4 == 0)) {
                    if (!(ControlHub.lastFrontLeft == status && ControlHub.lastFrontRight == status2 && ControlHub.lastRearLeft == status3 && ControlHub.lastRearRight == status4)) {
                        if (DataState.state == 0) {
                            MainControl.setAlert(1);
                            ControlHub.alertRepeat = 4;
                            KeyHandler.post(ControlHub.alertTask);
                        }
                    }
                } else {
                    MainControl.setAlert(0);
                }
                // The values are stored whether or not an alert fired, so a repeated identical
                // frame does not raise it again.
                ControlHub.lastFrontLeft = status;
                ControlHub.lastFrontRight = status2;
                ControlHub.lastRearLeft = status3;
                ControlHub.lastRearRight = status4;
                // The same four bytes are then formatted and shown.
                MainControl.setPressureFrontLeft(ControlHub.formatValue(frame[offset + 2] & 255));
                MainControl.setPressureFrontRight(ControlHub.formatValue(frame[offset + 3] & 255));
                MainControl.setPressureRearLeft(ControlHub.formatValue(frame[offset + 4] & 255));
                MainControl.setPressureRearRight(ControlHub.formatValue(frame[offset + 5] & 255));
                break;
            case 36:
                // Only frames with bit 0 set update the flags; bits 6 and 7 go to parameters 1 and
                // 2 in an order chosen by CanbusState.doorLayout.
                if ((frame[offset + 2] & 1) == 1) {
                    if (CanbusState.doorLayout == 0) {
                        CanbusUtil.sendParam(1, frame[offset + 2] >> 6 & 1);
                        CanbusUtil.sendParam(2, frame[offset + 2] >> 7 & 1);
                    } else {
                        CanbusUtil.sendParam(1, frame[offset + 2] >> 7 & 1);
                        CanbusUtil.sendParam(2, frame[offset + 2] >> 6 & 1);
                    }

                    CanbusUtil.sendParam(4, frame[offset + 2] >> 5 & 1);
                    CanbusUtil.sendParam(3, frame[offset + 2] >> 4 & 1);
                    CanbusUtil.sendParam(5, frame[offset + 2] >> 3 & 1);
                    CanbusUtil.sendParam(0, frame[offset + 2] >> 2 & 1);
                }
                break;
            case 41:
                // The two bytes pass unchanged to CanbusUtil with the fixed arguments true and
                // 5400.
                CanbusUtil.sendSteerAngleSigned16(frame[offset + 2] & 255, frame[offset + 3] & 255, true, 5400);
                break;
            case 48:
                // The text takes the bytes after the first two, using length - 2 because length
                // counts from offset, and decodes them with the platform default charset.
                CanbusUtil.setDisplayName(new String(frame, offset + 2, length - 2));
                break;
            case 64:
                // Byte +2 packs three flags (bits 7–5), a 2-bit field (bits 3–4) and a 3-bit field
                // (bits 0–2); byte +3 is sent whole, and byte +4 gives three flags and a 2-bit
                // field.
                CanbusUtil.sendParam(98, new int[]{frame[offset + 2] >> 7 & 1});
                CanbusUtil.sendParam(99, frame[offset + 2] >> 6 & 1);
                CanbusUtil.sendParam(100, frame[offset + 2] >> 5 & 1);
                CanbusUtil.sendParam(101, frame[offset + 2] >> 3 & 3);
                CanbusUtil.sendParam(102, frame[offset + 2] >> 0 & 7);
                CanbusUtil.sendParam(103, frame[offset + 3] & 255);
                CanbusUtil.sendParam(104, new int[]{frame[offset + 4] >> 7 & 1});
                CanbusUtil.sendParam(105, frame[offset + 4] >> 6 & 1);
                CanbusUtil.sendParam(106, frame[offset + 4] >> 5 & 1);
                CanbusUtil.sendParam(107, frame[offset + 4] >> 0 & 3);
                break;
            case 65:
                // Bytes +4 and +5 form a big-endian 16-bit value, with the mask dropping the sign
                // extension of the high byte; for example 0x01, 0x2C gives 300. Bytes +2 and +3
                // are not read.
                CanbusUtil.sendParam(108, new int[]{(frame[offset + 4] << 8 & '\uff00') | (frame[offset + 5] & 255)});
                break;
            case 125:
                // Only sub-type 1 is handled: bits 3 and 4 of byte +3 update ControlHub, and the
                // whole byte is dispatched with code 1049 and tag 11 to CanbusState.callbackList.
                if ((frame[offset + 2] & 255) == 1) {
                    ControlHub.updateState(frame[offset + 3] >> 3 & 1, frame[offset + 3] >> 4 & 1, 0);
                    ModuleCallbackList.dispatchAll(CanbusState.callbackList, 1049, new int[]{11, frame[offset + 3] & 255}, null, null);
                }
                break;
        }
    }
}
