/*
 * Decodes car-bus frames for the head unit and sends settings and the clock to the MCU. parseFrame
 * switches on a frame's first byte to publish door bits, steering angle, radar zones and two
 * numeric blocks through CanbusFactory.sendParam or HandlerMain, and it can switch apps or send
 * key states from source frames. onInit sends fixed MCU commands, restores the saved level through
 * applyLevel and queues clockTask. clockTask sends the local time only when the minute or the
 * 12/24-hour setting changes. onRelease undoes the mSph tick, the queued clock task and the
 * NE_BACKCAR registration.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CarSettingsPanel2 extends BaseModule {
    /**
     * Last level given to applyLevel; static, so every instance of the panel shares it.
     */
    public static int level;
    /**
     * Lookup for the 0x33 frames: the delay byte is clamped to 0..11 and its entry is sent as
     * param 109, so index 0 gives 600 and index 3 gives 200.
     */
    public final int[] delayTable = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    /**
     * Preference store keyed by the class's simple name; slot 1 holds the persisted level.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int version = 1;
    /**
     * Minute count since the epoch last sent by clockTask; -1 can never equal a real count, so the
     * first run always sends.
     */
    public long lastMinute = -1;
    /**
     * 12-hour flag last sent by clockTask; -1 forces a send on the first run.
     */
    public int last24h = -1;
    /**
     * Source code taken from byte start+2 of the latest 0x20 frame.
     */
    public int sourceId = 0;
    /**
     * Row of sourceMap remembered from a scan-1 frame; 0xFF means no row is remembered, and a
     * scan-0 frame resets it to 0xFF.
     */
    public int lastIndex = 0xFF;

    /**
     * Pairs of {source code in 0x20 frames, key code passed to BusSender.setKeyState}; for
     * example, source 9 maps to key 18.
     */
    public int[][] sourceMap = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {23, 5}
    };

    /**
     * Registered on NE_BACKCAR in onInit; it writes two MCU commands only when
     * DataMain.sHostBackcar is 1 and does nothing otherwise.
     */
    public Runnable sendOnTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(227, 144, 2, 34, 0);
                ToolkitDev.writeMcu(227, 144, 2, 41, 0);
            }
        }
    };

    /**
     * Queued with CanbusFactory in onInit; it compares the current minute and format with the last
     * values sent and writes to the MCU only on a change.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long ms = time.toMillis(false);
            long minute = ms / 60000;

            // h24 is 1 when the device uses 12-hour format and 0 when it uses 24-hour format.
            int h24 = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (getLastMinute(CarSettingsPanel2.this) != minute || getLast24h(CarSettingsPanel2.this) != h24) {
                setLastMinute(CarSettingsPanel2.this, minute);
                setLast24h(CarSettingsPanel2.this, h24);
                int hour = time.hour;
                // In 12-hour mode, hours after noon are folded, so 15 becomes 3, while 0 and 12
                // pass through unchanged.
                if (h24 != 0 && hour > 12) {
                    hour = time.hour - 12;
                }
                // Bit 7 carries the 12-hour flag and the low bits the hour; 3 PM in 12-hour mode
                // packs to 128 | 3 = 131.
                int packed = (h24 << 7) | hour;
                ToolkitDev.writeMcu(227, 198, 4, 80, packed, time.minute, time.second);
            }
        }
    };

    /**
     * Static accessors that clockTask uses to reach the panel's fields; each setter returns the
     * value it stored.
     */
    public static long getLastMinute(CarSettingsPanel2 panel) {
        return panel.lastMinute;
    }

    public static long setLastMinute(CarSettingsPanel2 panel, long minute) {
        panel.lastMinute = minute;
        return minute;
    }

    public static int getLast24h(CarSettingsPanel2 panel) {
        return panel.last24h;
    }

    public static int setLast24h(CarSettingsPanel2 panel, int value) {
        panel.last24h = value;
        return value;
    }

    @Override
    public void onInit() {
        // Paired with removeTick in onRelease.
        mSph.addTick();
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabledMode = 1;
        // cmd action 100 later sends this same command with a caller's value, and action 101 sends
        // it with 3.
        ToolkitDev.writeMcu(227, 144, 2, 51, 1);
        ToolkitDev.writeMcu(227, 144, 2, 51, 2);
        // Restores the level stored in mSph slot 1, or 0 when none is stored.
        applyLevel(mSph.get(1, 0));
        // Removed from the queue again in onRelease.
        CanbusFactory.addToQueue(clockTask);
        // sendOnTask is registered only when the bus state is enabled; onRelease removes it under
        // the same check.
        if (CanBusState.isEnabled()) {
            EventMain.NE_BACKCAR.addNotify(sendOnTask, 1);
        }
    }

    @Override
    public void register(IModuleCallback busBuffer, int index, int flags) {
        int currentIndex = index;
        // Only indexes 0..116 (below 0x75) are pushed to the callback with their current slot
        // value; any other index is ignored.
        if (currentIndex >= 0 && currentIndex < 0x75) {
            ModuleCallbackList.update(busBuffer, currentIndex, CanBusState.slotValues[currentIndex]);
        }
    }

    @Override
    public ModuleObject get(int action, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int action, int[] args, float[] floats, String[] strings) {
        // Action 100 forwards args[0], action 101 sends the fixed value 3, and action 1005 applies
        // args[0] as the level; short args and other actions do nothing.
        switch (action) {
            case 100:
                if (hasLength(args, 1)) {
                    ToolkitDev.writeMcu(227, 144, 2, 51, args[0]);
                    break;
                }
                break;
            case 101:
                ToolkitDev.writeMcu(227, 144, 2, 51, 3);
                break;
            case 1005:
                if (hasLength(args, 1)) {
                    applyLevel(args[0]);
                    break;
                }
                break;
        }
    }

    /**
     * Levels 0, 1 and 2 are written to the MCU as 1, 0 and 2, and any other level skips that
     * write. Every level is published as param 1013, and it is stored in mSph slot 1 only when it
     * differs from the stored value.
     */
    public final void applyLevel(int value) {
        level = value;
        if (level == 0) {
            ToolkitDev.writeMcu(227, 198, 2, 64, 1);
        } else if (level == 1) {
            ToolkitDev.writeMcu(227, 198, 2, 64, 0);
        } else if (level == 2) {
            ToolkitDev.writeMcu(227, 198, 2, 64, 2);
        }
        CanbusFactory.sendParam(1013, level);
        int cached = mSph.get(1, 0);
        int current = level;
        if (cached != current) {
            mSph.putDelay(1, current);
        }
    }

    /**
     * Maps radar mode 1, 2 and 3 to 0, 4 and 8; mode 0 and any unknown mode give 15.
     */
    public final int toModeBits(int mode) {
        if (mode == 0) {
            return 15;
        }
        if (mode == 1) {
            return 0;
        }
        if (mode == 2) {
            return 4;
        }
        return mode == 3 ? 8 : 15;
    }

    @Override
    public void parseFrame(byte[] values, int start, int extra) {
        // The payload starts at start+2 and the byte at start+1 is not read here; tags not handled
        // below are ignored.
        byte tag = values[start];
        switch (tag) {
            case 0x24:
                // reverseFlag swaps which of bits 6 and 7 of the payload byte is the front-left
                // door and which is the rear-left door.
                if (CanBusState.reverseFlag == 0) {
                    int frontLeftDoor = (values[start + 2] >> 6) & 1;
                    int rearLeftDoor = (values[start + 2] >> 7) & 1;
                    CanbusFactory.sendParam(1, frontLeftDoor);
                    CanbusFactory.sendParam(2, rearLeftDoor);
                } else {
                    int frontLeftDoor = (values[start + 2] >> 7) & 1;
                    int rearLeftDoor = (values[start + 2] >> 6) & 1;
                    CanbusFactory.sendParam(1, frontLeftDoor);
                    CanbusFactory.sendParam(2, rearLeftDoor);
                }
                // The other door bits are bit 4 trunk, bit 5 front right, bit 3 rear right and bit
                // 2 hood, which goes out as param 0.
                int trunkDoor = (values[start + 2] >> 4) & 1;
                int frontRightDoor = (values[start + 2] >> 5) & 1;
                int rearRightDoor = (values[start + 2] >> 3) & 1;
                int hoodDoor = (values[start + 2] >> 2) & 1;
                CanbusFactory.sendParam(3, trunkDoor);
                CanbusFactory.sendParam(4, frontRightDoor);
                CanbusFactory.sendParam(5, rearRightDoor);
                CanbusFactory.sendParam(0, hoodDoor);
                break;
            case 0x29: {
                // Bytes 2 and 3 are masked to unsigned values before they are combined into a
                // signed 16-bit angle.
                CanbusFactory.sendSteerAngleSigned16(values[start + 2] & 255, values[start + 3] & 255, true, 4608);
                break;
            }
            case 0x20:
                byte code = values[start + 2];
                byte scan = values[start + 3];
                // Code 0x18 with scan 1 returns to the previous app when com.valdetra.canbus is in
                // front, and otherwise calls launchDApp.
                if (code == 0x18 && scan == 1) {
                    if (JumpPage.topApp().equals("com.valdetra.canbus")) {
                        JumpPage.bringFrontToBack();
                    } else {
                        JumpPage.canbus();
                    }
                }
                // Whatever the app switch above did, the same two bytes are then read again as a
                // source code and a scan value.
                if (CanBusState.isEnabled()) {
                    sourceId = values[start + 2] & 255;
                    // Look up the source in the map; remember its row when the source is set
                    int i = 0;
                    // Stops at the first matching row; when no row matches, i ends equal to
                    // sourceMap.length and the scan-1 branch below sends nothing.
                    while (i < sourceMap.length) {
                        if (sourceId != sourceMap[i][0]) {
                            i++;
                            continue;
                        }
                        if (sourceId != 0) {
                            lastIndex = i;
                        }
                        break;
                    }
                    int actionCode = values[start + 3] & 255;
                    // Scan 1 sends state 0 for the matched key, and scan 0 sends state 1 for the
                    // remembered key; frames with source 9 and scan 1, then scan 0, send key 18
                    // with state 0 and then state 1.
                    if (actionCode == 1) {
                        if (i < sourceMap.length) {
                            BusSender.setKeyState(sourceMap[i][1], 0);
                        }
                    } else if (actionCode == 0) {
                        // Uses the remembered row rather than the current frame's source, so the
                        // second frame's source byte need not match.
                        if (lastIndex < sourceMap.length && lastIndex != 0xFF) {
                            BusSender.setKeyState(sourceMap[lastIndex][1], 1);
                        }
                        lastIndex = 0xFF;
                    }
                }
                break;
            case 0x22:
                if (CanBusState.isEnabled()) {
                    // Four payload bytes, one per rear radar zone from left to right, each
                    // converted through toModeBits.
                    HandlerMain.radarRl(toModeBits(values[start + 2] & 255));
                    HandlerMain.radarRml(toModeBits(values[start + 3] & 255));
                    HandlerMain.radarRmr(toModeBits(values[start + 4] & 255));
                    HandlerMain.radarRr(toModeBits(values[start + 5] & 255));
                }
                break;
            case 0x33:
                // Byte 2 selects one of two layouts; each decodes big-endian 16- and 24-bit
                // values, a packed flag byte into params 104..108 and a delay slot into param 109.
                switch (values[start + 2]) {
                    case 0x01:
                        CanbusFactory.sendParam(98, values[start + 3] & 255);
                        // The mask 65280 drops the sign extension of the high byte; bytes 0x01 and
                        // 0x2C give (0x01 << 8) | 0x2C = 300.
                        CanbusFactory.sendParam(99, ((values[start + 4] << 8) & 65280) | (values[start + 5] & 255));
                        CanbusFactory.sendParam(100, ((values[start + 6] << 8) & 65280) | (values[start + 7] & 255));
                        CanbusFactory.sendParam(101, ((values[start + 8] << 8) & 65280) | (values[start + 9] & 255));
                        // A 24-bit value built from three bytes, high byte first.
                        CanbusFactory.sendParam(102, ((values[start + 10] << 16) & 0xff0000) | ((values[start + 11] << 8) & 65280) | (values[start + 12] & 255));
                        CanbusFactory.sendParam(103, ((values[start + 13] << 8) & 65280) | (values[start + 14] & 255));
                        // Byte 15 packs 2-bit fields at bits 0-1, 2-3 and 4-5 and 1-bit flags at
                        // bits 6 and 7.
                        CanbusFactory.sendParam(104, values[start + 15] & 3);
                        CanbusFactory.sendParam(105, (values[start + 15] >> 2) & 3);
                        CanbusFactory.sendParam(106, (values[start + 15] >> 4) & 3);
                        CanbusFactory.sendParam(107, (values[start + 15] >> 6) & 1);
                        CanbusFactory.sendParam(108, (values[start + 15] >> 7) & 1);
                        int rawSlot = values[start + 16] & 255;
                        // Clamped to 0..11 before indexing delayTable, so a byte of 200 yields
                        // delayTable[11] = 1000.
                        if (rawSlot < 0) {
                            rawSlot = 0;
                        } else if (rawSlot > delayTable.length - 1) {
                            rawSlot = delayTable.length - 1;
                        }
                        CanbusFactory.sendParam(109, delayTable[rawSlot]);
                        break;
                    case 0x02:
                        CanbusFactory.sendParam(110, ((values[start + 3] << 16) & 0xff0000) | ((values[start + 4] << 8) & 65280) | (values[start + 5] & 255));
                        CanbusFactory.sendParam(111, ((values[start + 6] << 8) & 65280) | (values[start + 7] & 255));
                        CanbusFactory.sendParam(112, ((values[start + 8] << 16) & 0xff0000) | ((values[start + 9] << 8) & 65280) | (values[start + 10] & 255));
                        CanbusFactory.sendParam(113, ((values[start + 11] << 8) & 65280) | (values[start + 12] & 255));
                        CanbusFactory.sendParam(114, ((values[start + 13] << 16) & 0xff0000) | ((values[start + 14] << 8) & 65280) | (values[start + 15] & 255));
                        CanbusFactory.sendParam(115, ((values[start + 16] << 8) & 65280) | (values[start + 17] & 255));
                        // The same packed flag layout as sub-type 1, moved to byte 18, with the
                        // delay slot at byte 19.
                        CanbusFactory.sendParam(104, values[start + 18] & 3);
                        CanbusFactory.sendParam(105, (values[start + 18] >> 2) & 3);
                        CanbusFactory.sendParam(106, (values[start + 18] >> 4) & 3);
                        CanbusFactory.sendParam(107, (values[start + 18] >> 6) & 1);
                        CanbusFactory.sendParam(108, (values[start + 18] >> 7) & 1);
                        int slot = values[start + 19] & 255;
                        if (slot < 0) {
                            slot = 0;
                        } else if (slot > delayTable.length - 1) {
                            slot = delayTable.length - 1;
                        }
                        CanbusFactory.sendParam(109, delayTable[slot]);
                        break;
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        // Undoes the tick and the queue entry made in onInit.
        mSph.removeTick();
        CanbusFactory.removeFromQueue(clockTask);
        if (CanBusState.isEnabled()) {
            EventMain.NE_BACKCAR.removeNotify(sendOnTask);
        }
    }

}
