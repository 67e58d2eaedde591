/*
 * Turns incoming bus frames into key events, parameter updates, radar display calls and a display
 * name, and sends time and state data back through writeMcu. onInit hooks startTask to the
 * ignition-on event and queues timeSyncTask, and onRelease removes both and stops retryTask.
 * parseFrame switches on the frame's first byte; key frames keep the held key in currentIndex
 * between a press frame and the release frame that follows it. register pushes current slot values
 * to a caller for ids 0 to 97.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class CanBusSync extends BaseModule {

    /**
     * Last key code read from a 0x21 frame.
     */
    public int statusValue = 0;
    // Pairs of key code on the bus and local key id
    public int[][] codeTable = new int[][] {
        {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 26},
        {7, 2}, {8, 0}, {9, 12}, {10, 5}, {11, 1}, {12, 24},
        {13, 54}, {14, 68}, {15, 67}, {16, 6}, {22, 13}
    };
    /**
     * Index into codeTable of the key now held; 0xff means none.
     */
    public int currentIndex = 0xff;

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        CanbusFactory.addToQueueJ(timeSyncTask);
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.kind = 1;
        settings.group = 1;
        settings.offset = 0;
        settings.interval = 0;
        settings.repeat = 0;
        settings.option = 0;
        settings.limit = 0;
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        if (cmdCode == 0) {
            ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
        } else if (cmdCode == 1) {
            ToolkitDev.writeMcu(227, 199, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte b = data[offset];
        if (b == 0x21) {
            this.statusValue = data[offset + 2] & 0xff;
            // The search leaves idx equal to codeTable.length when the code is not in the table,
            // which the press branch uses to send nothing.
            int idx = 0;
            for (idx = 0; idx < this.codeTable.length; idx++) {
                if (this.statusValue != this.codeTable[idx][0]) continue;
                if (this.statusValue != 0) {
                    this.currentIndex = idx;
                }
                break;
            }
            int val = data[offset + 3] & 0xff;
            // A press (1) sends the table's local key with 0. For example, code 5 gives idx 4 and
            // sends key 18.
            if (val == 1) {
                if (idx < this.codeTable.length) {
                    CanbusKeys.sendKey(this.codeTable[idx][1], 0);
                    return;
                }
                return;
            }
            // A release (0) sends the key saved at press time with 1, not the code in this frame,
            // then clears currentIndex so a second release sends nothing.
            if (val == 0) {
                if (this.currentIndex < this.codeTable.length && this.currentIndex != 0xff) {
                    CanbusKeys.sendKey(this.codeTable[this.currentIndex][1], 1);
                }
                this.currentIndex = 0xff;
            }
            return;
        }
        if (b == 0x7d) {
            int type = data[offset + 2] & 0xff;
            if (type != 3) {
                if (type == 8) {
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                }
            } else {
                // The second byte is masked after shifting so its sign bit cannot spread into the
                // high bits; the value is little-endian. For example, bytes 0x10, 0x27 give 10000
                // and an angle of 100.
                int val2 = (data[offset + 3] & 0xff) | ((data[offset + 4] << 8) & 0xff00);
                int angle = val2 / 100;
                CanbusFactory.sendParam(1031, angle);
                // The same angle is also pushed to the widget callbacks under id 1049, with a
                // leading 1.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, angle}, null, null);
            }
        } else if (b == 0x7f) {
            // The text length is length - 2, so length must count from data[offset], header included. The bytes
            // are decoded with the platform default charset.
            CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
        } else if (b == 0x23) {
            // Bits 7 to 3 of byte 2 go to params 10, 11, 12, 13 and 16. Param 10 alone is sent as
            // a one-element array.
            int[] bits = new int[1];
            bits[0] = (data[offset + 2] >> 7) & 1;
            CanbusFactory.sendParam(10, bits);
            CanbusFactory.sendParam(11, (data[offset + 2] >> 6) & 1);
            CanbusFactory.sendParam(12, (data[offset + 2] >> 5) & 1);
            CanbusFactory.sendParam(13, (data[offset + 2] >> 4) & 1);
            CanbusFactory.sendParam(16, (data[offset + 2] >> 3) & 1);
            byte mode = data[offset + 3];
            int front = 0;
            int rear = 0;
            int left = 0;
            // Mode 1 sets front, 2 front and rear, 3 rear, 4 left and rear, 5 left; any other mode
            // leaves all three at 0.
            if (mode == 1) {
                front = 1;
            } else if (mode == 2) {
                front = 1;
                rear = 1;
            } else if (mode == 3) {
                rear = 1;
            } else if (mode == 4) {
                left = 1;
                rear = 1;
            } else if (mode == 5) {
                left = 1;
            }
            CanbusFactory.sendParam(18, left);
            CanbusFactory.sendParam(19, front);
            CanbusFactory.sendParam(20, rear);
            CanbusFactory.sendParam(21, data[offset + 4] & 0xff);
            int level = data[offset + 5] & 0xff;
            // Level 0 sends -2, 0xff sends -3, and 29 to 254 send -1. Levels 1 to 28 map linearly
            // to 180 to 315, for example 4 to 195.
            if (level == 0) {
                CanbusFactory.sendParam(27, -2);
            } else if (level == 0xff) {
                CanbusFactory.sendParam(27, -3);
            } else if (level < 1 || level > 0x1c) {
                CanbusFactory.sendParam(27, -1);
            } else {
                CanbusFactory.sendParam(27, (level * 5) + 0xaf);
            }
        } else if (b == 0x24) {
            byte flags = data[offset + 2];
            // When reverseFlag is set, bits 7 and 6 swap places between params 2 and 1.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(2, (flags >> 7) & 1);
                CanbusFactory.sendParam(1, (flags >> 6) & 1);
            } else {
                CanbusFactory.sendParam(2, (flags >> 6) & 1);
                CanbusFactory.sendParam(1, (flags >> 7) & 1);
            }
            CanbusFactory.sendParam(4, (flags >> 5) & 1);
            CanbusFactory.sendParam(3, (flags >> 4) & 1);
            CanbusFactory.sendParam(5, (flags >> 3) & 1);
        } else if (b == 0x28) {
            int leftVal = data[offset + 2] & 0xff;
            int rightVal = data[offset + 3] & 0xff;
            int frontVal = data[offset + 4] & 0xff;
            int rearVal = data[offset + 5] & 0xff;
            // All four readings at zero sends radar(0). Otherwise radar(1) and the countdown task
            // start only when the readings differ from the previous frame and sHostBackcar is 0.
            if (leftVal == 0 && rightVal == 0 && frontVal == 0 && rearVal == 0) {
                HandlerMain.radar(0);
            } else if (!(CommandPackets.RadarFl == leftVal && CommandPackets.RadarFml == rightVal && CommandPackets.RadarFmr == frontVal && CommandPackets.RadarFr == rearVal) && DataMain.sHostBackcar == 0) {
                HandlerMain.radar(1);
                CommandPackets.radarnum = 4;
                CanbusKeys.start(CommandPackets.countdownTask);
            }
            // The readings are stored after the comparison, so the next frame is compared with
            // this one.
            CommandPackets.RadarFl = leftVal;
            CommandPackets.RadarFml = rightVal;
            CommandPackets.RadarFmr = frontVal;
            CommandPackets.RadarFr = rearVal;
            HandlerMain.radarFl(CommandPackets.encodeDirection(data[offset + 2] & 0xff));
            HandlerMain.radarFml(CommandPackets.encodeDirection(data[offset + 3] & 0xff));
            HandlerMain.radarFmr(CommandPackets.encodeDirection(data[offset + 4] & 0xff));
            HandlerMain.radarFr(CommandPackets.encodeDirection(data[offset + 5] & 0xff));
        } else if (b == 0x27) {
            HandlerMain.radarRl(CommandPackets.encodeDirection(data[offset + 2] & 0xff));
            HandlerMain.radarRml(CommandPackets.encodeDirection(data[offset + 3] & 0xff));
            HandlerMain.radarRmr(CommandPackets.encodeDirection(data[offset + 4] & 0xff));
            HandlerMain.radarRr(CommandPackets.encodeDirection(data[offset + 5] & 0xff));
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(startTask);
        HandlerAnalysis.remove1STick(retryTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Month is sent plus one because Time counts months from 0, and year is sent as an
            // offset from 2020. The last byte is 1 for 12-hour display and 0 for 24-hour.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            byte is12Hour = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
            ToolkitDev.writeMcu(227, 132, 6, time.year - 2020, time.month + 1, time.monthDay, time.hour, time.minute, is12Hour);
        }
    };

    /**
     * Runs left for retryTask; startTask resets it to 5.
     */
    public int countdown = 0;

    /**
     * Runs on each ignition-on event.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.start(retryTask);
            countdown = 5;
        }
    };

    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // From a count of 5, the first four runs write the ACC state, and the fifth removes
            // the task and resets the count for the next start.
            countdown--;
            if (countdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                return;
            }
            HandlerAnalysis.remove1STick(retryTask);
            countdown = 5;
        }
    };

    @Override
    public void register(IModuleCallback req, int id, int mask) {
        // Only ids 0 to 97 have a slot; others are ignored and the caller gets no value.
        if (id >= 0 && id < 0x62) {
            ModuleCallbackList.update(req, id, CanBusState.slotValues[id]);
        }
    }
}
