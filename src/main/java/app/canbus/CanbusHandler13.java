/*
 * Decodes vehicle bus frames by their first byte and turns them into key events, steering angle,
 * lights, temperatures, radar distances, door, gear and setting values, passed on through
 * CanbusFactory, HandlerMain and the widget callbacks. Outgoing traffic goes to the MCU: a
 * registered time-sync task writes the local clock, sendValues writes two-value commands, and an
 * ACC-on listener starts a poll task that reports the ACC state a few times. Key press and release
 * arrive in separate frames, and they share matchIndex so that a release sends the code of the key
 * that was pressed. onRelease removes what onInit registered.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.bt.DataBt;
import module.canbus.analysis.Type1Xp1Data;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import module.main.HandlerMain;
import module.main.DataMain;
import module.main.EventMain;

public class CanbusHandler13 extends BaseModule {
    /**
     * Index into commandTable of the key whose press is still pending, or 255 when there is none.
     * A key-frame lookup sets it, and a release frame reads it and resets it.
     */
    public int matchIndex = 255;
    /**
     * Bus key code from the most recent 0x20 frame.
     */
    public int lastCommand = 0;

    // bus key code -> system key code
    public int[][] commandTable = {
            {0x01, 7}, {0x02, 8}, {0x06, 12}, {0x07, 2}, {0x08, 13},
            {0x52, 3}, {0x53, 4}, {0x30, 6}, {0x31, 2}, {0x32, 54},
            {0x33, 3}, {0x34, 4}, {0x35, 5}, {0x36, 18}, {0x37, 12},
            {0x41, 7}, {0x42, 8}
    };

    /**
     * Becomes true after the first 0x7D/8 steering frame is handled, and from then on 0x29
     * steering frames are ignored.
     */
    public boolean wasSent = false;

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(startPollTask, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.keyFlag = 1;
        this.settings.timeFlag = 1;
        this.settings.carInfoFlag = 1;
        this.settings.radarFlag = 0;
        this.settings.doorFlag = 0;
        this.settings.tireFlag = 0;
        this.settings.lightFlag = 0;

        // Unregistered again in onRelease, so onInit and onRelease must stay paired.
        CanbusFactory.registerTask(timeSyncTask);

    }

    /**
     * Writes 7 data bytes: the year minus 2000, the month made 1-based (Time.month counts from 0,
     * so index 0 is sent as 1), the day, hour, minute and second, then 1 if the system uses
     * 24-hour format and 0 otherwise.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            boolean is24h = DateFormat.is24HourFormat(App.getInstance());
            ToolkitDev.writeMcu(
                    227, 166, 7,
                    (byte) (t.year - 2000),
                    (byte) (t.month + 1),
                    (byte) t.monthDay,
                    (byte) t.hour, (byte) t.minute, (byte) t.second,
                    (is24h ? 1 : 0)
            );
        }
    };


    /**
     * Action 0 sends intArgs[0] and intArgs[1] with sub-command 128, and action 1 sends them with
     * 144. Both actions require intArgs to hold at least two values, and every other action is
     * ignored.
     */
    @Override
    public void sendValues(int action, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        switch (action) {
            case 0:
                ToolkitDev.writeMcu(227, 128, 2, intArgs[0], intArgs[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 144, 2, intArgs[0], intArgs[1]);
                return;
            default:
        }
    }


    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        // The first byte stays signed, but every command value it is compared with is below 128,
        // so no mask is needed.
        int b0 = frame[offset];

        // Key frame: byte 2 holds the bus key code and byte 3 the state.
        if (b0 == 32) {
            int b1 = frame[offset + 2] & 255;
            int b2 = frame[offset + 3] & 255;
            lastCommand = b1;
            // Linear search. When no entry matches, i is left equal to commandTable.length, which
            // the default branch checks. matchIndex changes only on a match with a nonzero code,
            // so an unmatched code keeps the earlier pending index.
            int i = 0;
            while (true) {
                if (i >= commandTable.length) {
                    break;
                }
                if (lastCommand == commandTable[i][0]) {
                    if (lastCommand != 0) {
                        matchIndex = i;
                    }
                    break;
                } else {
                    i++;
                }
            }

            // Codes 6, 8, 65, 66, 82 and 83 are translated here with full press-release pairs, and
            // none of them touches the pending release in matchIndex.
            switch (lastCommand) {
                case 6:
                    if (b2 != 1) {
                        return;
                    }
                    // Phone states 3, 4 and 5 map to key 26, and any other state maps to key 12.
                    // Sending state 0 and then state 1 makes one complete press.
                    int carMode = DataBt.sPhoneState;
                    if (carMode == 3 || carMode == 4 || carMode == 5) {
                        CanbusKeys.sendKey(26, 0);
                        CanbusKeys.sendKey(26, 1);
                    } else {
                        CanbusKeys.sendKey(12, 0);
                        CanbusKeys.sendKey(12, 1);
                    }

                    return;
                case 8:
                    if (b2 != 1) {
                        return;
                    }
                    // Phone state 4 maps to key 18, and any other state maps to key 12.
                    if (DataBt.sPhoneState != 4) {
                        CanbusKeys.sendKey(12, 0);
                        CanbusKeys.sendKey(12, 1);
                    } else {
                        CanbusKeys.sendKey(18, 0);
                        CanbusKeys.sendKey(18, 1);
                    }
                    return;
                // Byte 3 is a step count here, not a state. For example, b2 = 3 gives three
                // presses of key 7 followed by one release, and b2 = 0 gives only the release.
                case 65:
                    // one press per step, then release
                    for (int step = 0; step < (b2 & 255); step++) {
                        CanbusKeys.sendKey(7, 0);
                    }
                    CanbusKeys.sendKey(7, 1);
                    return;
                case 66:
                    for (int step = 0; step < (b2 & 255); step++) {
                        CanbusKeys.sendKey(8, 0);
                    }
                    CanbusKeys.sendKey(8, 1);
                    return;
                // Phone state 4 maps to key 18, and any other state maps to key 3.
                case 82:
                    if (b2 != 1) {
                        return;
                    }
                    if (DataBt.sPhoneState != 4) {
                        CanbusKeys.sendKey(3, 0);
                        CanbusKeys.sendKey(3, 1);
                        return;
                    }
                    CanbusKeys.sendKey(18, 0);
                    CanbusKeys.sendKey(18, 1);
                    return;
                // Phone states 3, 4 and 5 map to key 26, and any other state maps to key 4.
                case 83:
                    if (b2 != 1) {
                        return;
                    } else {
                        int mode = DataBt.sPhoneState;
                        if (mode != 3 && mode != 4 && mode != 5) {
                            CanbusKeys.sendKey(4, 0);
                            CanbusKeys.sendKey(4, 1);
                            return;
                        }
                        CanbusKeys.sendKey(26, 0);
                        CanbusKeys.sendKey(26, 1);
                        return;
                    }


                // A press sends the mapped key down using i from this frame's lookup. A release
                // uses matchIndex from the earlier press. For example, a press frame with code
                // 0x30 (table index 7) sends key 6 down, and a following release frame with code 0
                // still finds index 7 and sends key 6 up. Resetting matchIndex to 255 means a
                // duplicate release sends nothing.
                default:
                    // 1 = pressed, 0 = released
                    if (b2 == 1) {
                        if (i < this.commandTable.length) {
                            CanbusKeys.sendKey(commandTable[i][1], 0);
                            return;
                        }
                        return;
                    }
                    if (b2 == 0) {
                        int pressed = this.matchIndex;
                        if (pressed < this.commandTable.length && pressed != 255) {
                            CanbusKeys.sendKey(this.commandTable[pressed][1], 1);
                        }
                        this.matchIndex = 255;
                        return;
                    }
                    return;
            }
        }
        // Steering frame with byte 2 as the high byte and byte 3 as the low byte. It is skipped
        // once the 0x7D/8 steering source has been seen.
        if (b0 == 41) {
            int low = frame[offset + 3] & 255;
            int high = frame[offset + 2] & 255;
            if (!wasSent) {
                CanbusFactory.updateSteeringAngle(low, high, true, 540);
            }
            return;
        }

        if (b0 == 125) {
            // Byte 2 selects the kind of 0x7D sub-frame.
            switch (frame[offset + 2] & 255) {
                case 1:
                    int raw = frame[offset + 3];
                    int di = raw & 255;
                    // A system property chooses which of two light helpers receives bits 3 and 4
                    // of byte 3.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        CommandPackets.updateLightTimers((di >> 3) & 1, (di >> 4) & 1, 0);
                    } else {
                        CommandPackets.applyLightStates((di >> 3) & 1, (di >> 4) & 1, 0);
                    }
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, frame[offset + 3] & 255}, null, null);
                    return;
                case 3:
                    // Little-endian, with byte 3 low and byte 4 high, then divided by 100 with
                    // truncation. For example, bytes 0xE8 and 0x03 give 1000, which becomes 10.
                    int tempx = (((frame[offset + 4] << 8) & 0xFF00) | (frame[offset + 3] & 0xFF)) / 100;

                    CanbusFactory.updateValues(1031, tempx);

                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, tempx}, null, null);
                    return;
                case 4:
                    // Bytes 6 (low) and 7 (high) divided by 10. For example, 0x2C and 0x01 give
                    // 300, which becomes 30.
                    int tempz = (((frame[offset + 7] << 8) & 0xFF00) | (frame[offset + 6] & 0xFF)) / 10;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{5, tempz}, null, null);
                    return;
                case 6:
                    byte flags = frame[offset + 3];

                    int hehx = 12;
                    // Bit 6 of byte 3 goes to widget tag 12, bit 0 goes to tag 3, and the low
                    // nibble of byte 4 goes to tag 4.
                    int heh = (flags >> 6) & 1;

                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{hehx, heh}, null, null);

                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{3, (flags >> 0) & 1}, null, null);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{4, (frame[offset + 4] >> 0) & 0x0f}, null, null);
                    return;
                case 8:
                    // Bytes 3 and 4 are passed as signed bytes. Setting wasSent hands steering
                    // updates over to this sub-frame from then on.
                    CanbusFactory.updateSteeringAngle(frame[offset + 3], frame[offset + 4], true, 540);
                    wasSent = true;
                    return;


                default:
                    return;
            }
        }
        if (b0 == 127) {
            // Everything after the two leading bytes is decoded with the platform default charset
            // into the version string, so len counts those two bytes.
            String str = new String(frame, offset + 2, len - 2);
            CanbusFactory.updateVersion(str);
        } else if (b0 == 34) {
            int a1 = frame[offset + 2] & 255;
            int a2 = frame[offset + 3] & 255;
            int a3 = frame[offset + 4] & 255;
            int a4 = frame[offset + 5] & 255;
            // Rear radar: bytes 2 to 5 are each converted through CarGetRadarDistance.
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(a1));
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(a2));
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(a3));
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(a4));
        } else if (b0 == 35) {
            int a1 = frame[offset + 2] & 255;
            int a2 = frame[offset + 3] & 255;
            int a3 = frame[offset + 4] & 255;
            int a4 = frame[offset + 5] & 255;
            // Front radar. When all four readings are zero, the radar display is cleared.
            // Otherwise the popup and its scheduled task fire only if a reading differs from the
            // stored one while sHostBackcar is 0. The stored readings are overwritten afterwards,
            // so the next frame is compared with this one.
            if (a1 == 0 && a2 == 0 && a3 == 0 && a4 == 0) {
                HandlerMain.radar(0);
            } else if ((Type1Xp1Data.RadarFl != a1 || Type1Xp1Data.RadarFml != a2
                    || Type1Xp1Data.RadarFmr != a3 || Type1Xp1Data.RadarFr != a4)
                    && DataMain.sHostBackcar == 0) {
                // show the popup only when a value changed
                HandlerMain.radar(1);
                Type1Xp1Data.radarnum = 4;
                CanbusKeys.schedule(Type1Xp1Data.CONTROL_CAR_RADAR);
            }
            Type1Xp1Data.RadarFl = a1;
            Type1Xp1Data.RadarFml = a2;
            Type1Xp1Data.RadarFmr = a3;
            Type1Xp1Data.RadarFr = a4;
            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(a1));
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(a2));
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(a3));
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(a4));
        } else if (b0 == 36) {
            int a5 = frame[offset + 2] & 255;
            // reverseFlag swaps whether bit 7 or bit 6 of byte 2 feeds code 2 and which feeds code
            // 1. Bits 5, 4 and 3 always go to codes 4, 3 and 5.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.updateValues(2, (a5 >> 7) & 1);
                CanbusFactory.updateValues(1, (a5 >> 6) & 1);
            } else {
                CanbusFactory.updateValues(2, (a5 >> 6) & 1);
                CanbusFactory.updateValues(1, (a5 >> 7) & 1);
            }
            CanbusFactory.updateValues(4, (a5 >> 5) & 1);
            CanbusFactory.updateValues(3, (a5 >> 4) & 1);
            CanbusFactory.updateValues(5, (a5 >> 3) & 1);
        } else if (b0 == 37) {
            int a5 = frame[offset + 2] & 255;
            int a6 = frame[offset + 3] & 255;
            int a9 = frame[offset + 5] & 255;
            // Bits 7, 6, 5, 3, 2, 1 and 0 of byte 2 each become a separate 0/1 value, and bit 4 is
            // not read.
            CanbusFactory.updateValues(10, (a5 >> 7) & 1);
            CanbusFactory.updateValues(11, (a5 >> 6) & 1);
            CanbusFactory.updateValues(12, (a5 >> 5) & 1);
            CanbusFactory.updateValues(13, (a5 >> 3) & 1);
            CanbusFactory.updateValues(52, (a5 >> 2) & 1);
            CanbusFactory.updateValues(16, (a5 >> 1) & 1);
            CanbusFactory.updateValues(65, (a5 >> 0) & 1);


            boolean isSetReverse = false;
            boolean isSetNeutral = false;
            boolean isSetDrive = false;
            // Byte 3 sets up to two of the three flags for codes 18, 19 and 20. Values 1 to 5
            // select the combinations below, and any other value leaves all three at 0.
            if (a6 == 1) {
                isSetNeutral = true;
            } else if (a6 == 2) {
                isSetNeutral = true;
                isSetDrive = true;
            } else if (a6 == 3) {
                isSetDrive = true;
            } else if (a6 == 4) {
                isSetReverse = true;
                isSetDrive = true;
            } else if (a6 == 5) {
                isSetReverse = true;
            }
            CanbusFactory.updateValues(18, isSetReverse ? 1 : 0);
            CanbusFactory.updateValues(19, isSetNeutral ? 1 : 0);
            CanbusFactory.updateValues(20, isSetDrive ? 1 : 0);

            int a7 = frame[offset + 4] & 255;
            CanbusFactory.updateValues(21, a7);
            // 0 and 255 are special markers, 1..30 is the valid range
            int rangeValue = a9 == 0 ? -2 : a9 == 255 ? -3 : (a9 < 1 || a9 > 30) ? -1 : a9 * 5 + 170;
            CanbusFactory.updateValues(27, rangeValue);
        } else if (b0 == 96) {
            // Bytes 2, 3 and 10 are single values, and the remaining pairs are big-endian, high
            // byte first. Bytes 8, 9, 11 and 12 are not read, so the frame needs at least 19
            // bytes.
            CanbusFactory.updateValues(114, frame[offset + 2] & 255);
            CanbusFactory.updateValues(115, frame[offset + 3] & 255);
            CanbusFactory.updateValues(116, (frame[offset + 4] << 8) & 0xFF00 | (frame[offset + 5] & 255));
            CanbusFactory.updateValues(117, (frame[offset + 6] << 8) & 0xFF00 | (frame[offset + 7] & 255));
            CanbusFactory.updateValues(119, frame[offset + 10] & 255);
            CanbusFactory.updateValues(120, (frame[offset + 13] << 8) & 0xFF00 | (frame[offset + 14] & 255));
            CanbusFactory.updateValues(121, (frame[offset + 15] << 8) & 0xFF00 | (frame[offset + 16] & 255));
            CanbusFactory.updateValues(122, new int[]{(frame[offset + 17] << 8) & 0xFF00 | (frame[offset + 18] & 255)});
        } else if (b0 == 82) {
            // Bytes 2 to 9 map one-to-one onto codes 98 to 105.
            CanbusFactory.updateValues(98, frame[offset + 2] & 255);
            CanbusFactory.updateValues(99, frame[offset + 3] & 255);
            CanbusFactory.updateValues(100, frame[offset + 4] & 255);
            CanbusFactory.updateValues(101, frame[offset + 5] & 255);
            CanbusFactory.updateValues(102, frame[offset + 6] & 255);
            CanbusFactory.updateValues(103, frame[offset + 7] & 255);
            CanbusFactory.updateValues(104, frame[offset + 8] & 255);
            CanbusFactory.updateValues(105, frame[offset + 9] & 255);
        } else if (b0 == 40) {
            // Bit 7 sets the direction and the low 7 bits give a count of 10-unit steps around
            // 1000. For example, 0x85 gives 1000 - 50 = 950, and 0x05 gives 1050.
            int value = frame[offset + 2] & 255;
            boolean isDown = (value & 128) != 0;
            int count = value & 127;
            HandlerMain.tempOut(isDown ? 1000 - (count * 10) : 1000 + (count * 10));
        } else if (b0 == 63) {
            // Byte 2 picks a setting item and byte 3 carries its value. The eight known items map
            // to codes 106 to 113, and any other item is dropped.
            int item = frame[offset + 2] & 255;
            switch (item) {
                case 16:
                    CanbusFactory.updateValues(106, frame[offset + 3] & 255);
                    return;
                case 17:
                    CanbusFactory.updateValues(107, frame[offset + 3] & 255);
                    return;
                case 32:
                    CanbusFactory.updateValues(108, frame[offset + 3] & 255);
                    return;
                case 33:
                    CanbusFactory.updateValues(109, frame[offset + 3] & 255);
                    return;
                case 34:
                    CanbusFactory.updateValues(110, frame[offset + 3] & 255);
                    return;
                case 48:
                    CanbusFactory.updateValues(111, frame[offset + 3] & 255);
                    return;
                case 49:
                    CanbusFactory.updateValues(112, frame[offset + 3] & 255);
                    return;
                case 50:
                    CanbusFactory.updateValues(113, frame[offset + 3] & 255);
                    return;
                default:
                    return;
            }
        }
    }


    @Override
    public ModuleObject get(int action, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // No values are served through get; every action returns null.
        return null;
    }

    @Override
    public void onRelease() {
        // Undoes onInit: removes the ACC listener, stops any running poll and unregisters the time
        // sync.
        EventMain.NE_ACC_ON.removeNotify(startPollTask);
        CanbusKeys.cancel(pollTask);
        CanbusFactory.unregisterTask(timeSyncTask);

    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // slotValues is indexed 0 to 122; other codes are ignored.
        if (updateCode < 0 || updateCode >= 123) return;
        int data = CanBusState.slotValues[updateCode];
        // Pushes the current cached value to the callback right away, so a new subscriber starts
        // with the present state.
        ModuleCallbackList.update(callback, updateCode, data);
    }

    /**
     * On ACC on, the poll task is scheduled and its counter is set to 5.
     */
    public Runnable startPollTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(pollTask);
            retryCount = 5;
        }
    };
    public int retryCount = 0;
    /**
     * The counter is decremented before it is checked. Starting from 5, runs that reach 4, 3, 2
     * and 1 each write the ACC state, and the run that reaches 0 cancels the task.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            retryCount = retryCount - 1;
            if (retryCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);

            } else {
                CanbusKeys.cancel(pollTask);
                retryCount = 6;
            }

        }
    };
}
