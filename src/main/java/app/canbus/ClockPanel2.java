/*
 * Drives a panel module. onInit picks one of two key tables from a byte of DataCanbus.sCanbusId,
 * restores the saved level through setLevel, queues timeSyncTask and sets host flags, and
 * onRelease takes the task off the queue again. parseFrame switches on the first byte of each
 * frame: key-matrix frames become press and release events, bit fields become sendParam calls,
 * single bytes go to the radar handlers, and steering bytes are forwarded. selectedIndex carries
 * the pressed key from one frame to the next, so a release frame can report the key that went
 * down. setLevel is reached from onInit and from cmd id 0, and it keeps stateStore slot 1 in step
 * with the last level.
 */
package app.canbus;

import dev.ToolkitDev;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.canbus.DataCanbus;

/**
 * Module for the clock panel.  Handles key, climate and door frames and
 * pushes the host time to the MCU.
 */
public class ClockPanel2 extends BaseModule
{
    /** Last level passed to {@link #setLevel}. */
    public static int currentLevel = 0;
    public final int sourceId = 1;
    /** Most recent raw value from the button matrix. */
    public int receivedValue = 0;
    /** Index (within the table) of the currently pressed key. */
    public int selectedIndex = 255;
    /** Display type (see {@link CarConfig#currentSource}). */
    public int displayMode;
    /** Cached state store. */
    public SharedPreferencesHelper stateStore;

    /**
     * Key mapping for the default matrix.  Each row contains a raw
     * hardware index and the logical key code expected by the host API.
     */
    public int[][] keyTableNormal = {
            {0, -1}, {1, 7}, {2, 8}, {3, 7}, {4, 8}, {6, 26}, {7, 2},
            {8, 6}, {9, 38}, {10, 33}, {11, 32}, {14, 34}, {15, 35},
            {16, 18}, {18, 29}, {96, 12}
    };
    /** Alternate mapping, used when the display type is 1. */
    public int[][] keyTableAlt = {
            {0, -1}, {1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 26}, {7, 2},
            {8, 6}, {9, 38}, {10, 33}, {11, 32}, {14, 34}, {15, 35},
            {16, 18}, {18, 29}, {96, 13}
    };

    /** Task that pushes the system time to the MCU. */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run()
        {
            // Take a snapshot of the system time and mirror it to the clock controller
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // tf is 1 when the system uses 12-hour format and 0 for 24-hour, and it ends up in the
            // top bit of the hour byte.
            int tf = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // The year is reduced by 2000 so it fits one byte, and the month is shifted from
            // Time's zero-based month to 1-12. The hour stays 0-23, so hour 14 with tf 1 becomes
            // 0x80 | 14 = 0x8E.
            ToolkitDev.writeMcu(227, -90, 5,
                    (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay,
                    (byte) (tf << 7 & 0x80 | (byte) t.hour), (byte) t.minute);
            ToolkitDev.writeMcu(227, -18, 2, 81, 0);
        }
    };

    public ClockPanel2()
    {
        // The store is keyed by the runtime class's simple name, so a subclass gets a store of its
        // own.
        stateStore = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    }

    @Override
    public void cmd(int id, int[] intValues, float[] floatValues, String[] strs)
    {
        // Only id 0 is handled, and it reads intValues[0], so that array must hold at least one
        // element.
        if (id == 0) {
            setLevel(intValues[0]);
        }
    }

    @Override
    public ModuleObject get(int id, int[] intValues, float[] floatValues, String[] strs)
    {
        // No queries are answered, and every id yields null.
        return null;
    }

    @Override
    public void onInit()
    {
        // Determine which mapping to use based on the configured display type
        displayMode = (DataCanbus.sCanbusId >> 16) & 0xFF;
        // Prepare the state cache
        stateStore.addTick();
        // Restores the stored level, defaulting to 0. Because the value just read matches the
        // cache, setLevel does not write it back.
        setLevel(stateStore.get(1, 0));

        // Start the time sync task
        CanbusUtil.addToQueueJ(timeSyncTask);
        // Configure host settings specific to the clock panel
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.doorFlag = 1;
        settings.outTempFlag = 1;
        settings.airFlag = 1;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len)
    {
        // The frame type sits at data[offset], and the payload bytes read below start at offset + 2.
        switch (data[offset]) {
            // Key frames are parsed only when DataCanbus.isAnalysisByServer() is true. Byte offset
            // + 2 holds the raw key index and byte offset + 3 chooses between sending the found
            // key and releasing the remembered one.
            case 0x20:
                if (DataCanbus.isAnalysisByServer()) {
                    int alarm = data[offset + 2];
                    int st = data[offset + 3];
                    receivedValue = alarm & 0xFF;
                    if (displayMode == 1) {
                        int i2;
                        // The empty loop leaves i2 at the first row whose raw index matches, or at
                        // keyTableAlt.length when none does, so raw 96 stops at row 15.
                        for (i2 = 0; i2 < keyTableAlt.length && receivedValue != keyTableAlt[i2][0]; i2++) {
                        }
                        // A raw value of 0 is never remembered, even though row 0 matches it.
                        if (i2 < keyTableAlt.length && receivedValue != 0) {
                            selectedIndex = i2;
                        }
                        // While st is nonzero the matched code is sent with 0 on every frame, and
                        // raw values that are not in the table send nothing.
                        if ((st & 0xFF) != 0) {
                            if (i2 < keyTableAlt.length) {
                                CanbusKeys.sendKey(keyTableAlt[i2][1], 0);
                            }
                        } else {
                            // When st is zero, the code remembered from the last matching frame is
                            // sent with 1 and selectedIndex goes back to 255, so a second zero
                            // frame sends nothing.
                            if (selectedIndex < keyTableAlt.length && selectedIndex != 255) {
                                CanbusKeys.sendKey(keyTableAlt[selectedIndex][1], 1);
                            }
                            selectedIndex = 255;
                        }
                    } else {
                        // Same handling with keyTableNormal. The tables differ only in rows 3, 4
                        // and 15, so raw 96 gives 12 here and 13 in the alternate table.
                        int i2;
                        for (i2 = 0; i2 < keyTableNormal.length && receivedValue != keyTableNormal[i2][0]; i2++) {
                        }
                        if (i2 < keyTableNormal.length && receivedValue != 0) {
                            selectedIndex = i2;
                        }
                        if ((st & 0xFF) != 0) {
                            if (i2 < keyTableNormal.length) {
                                CanbusKeys.sendKey(keyTableNormal[i2][1], 0);
                            }
                        } else {
                            if (selectedIndex < keyTableNormal.length && selectedIndex != 255) {
                                CanbusKeys.sendKey(keyTableNormal[selectedIndex][1], 1);
                            }
                            selectedIndex = 255;
                        }
                    }
                }
                break;
            case 0x21:
                // Bytes offset + 2, + 3, + 4 and + 6 are read unsigned, and byte offset + 5 is not
                // read.
                int p1 = data[offset + 2] & 0xFF;
                int p2 = data[offset + 3] & 0xFF;
                int p3 = data[offset + 4] & 0xFF;
                int p4 = data[offset + 6] & 0xFF;

                // Bit 4 of p1 is skipped. Params 65 and 16 are sent again from p4 later in this
                // frame, so those later values are sent last.
                CanbusUtil.sendParam(10, (p1 >> 7) & 1);
                CanbusUtil.sendParam(11, (p1 >> 6) & 1);
                CanbusUtil.sendParam(12, (p1 >> 5) & 1);
                CanbusUtil.sendParam(13, (p1 >> 3) & 1);
                CanbusUtil.sendParam(14, (p1 >> 2) & 1);
                CanbusUtil.sendParam(65, (p1 >> 1) & 1);
                CanbusUtil.sendParam(16, (p1 >> 0) & 1);

                int l8 = 0, l9 = 0, l10 = 0;
                // The high nibble of p2 selects values for params 18, 19 and 20: 1 gives 1,0,1; 2
                // gives 0,0,1; 4 gives 0,1,0; 8 gives 0,1,1; any other value gives all zero.
                switch ((p2 >> 4) & 0xF) {
                    case 1:
                        l10 = 1; l8 = 0; l9 = 1; break;
                    case 2:
                        l10 = 0; l8 = 0; l9 = 1; break;
                    case 4:
                        l10 = 0; l8 = 1; l9 = 0; break;
                    default:
                        l10 = 0; l8 = 0; l9 = 0; break;
                    case 8:
                        l10 = 0; l8 = 1; l9 = 1; break;
                }
                CanbusUtil.sendParam(49, 0);
                CanbusUtil.sendParam(18, l10);
                CanbusUtil.sendParam(19, l8);
                CanbusUtil.sendParam(20, l9);
                CanbusUtil.sendParam(21, p2 & 0xF);

                // A p3 of 0 sends -2, 0x1F sends -3, and any other value sends its low seven bits,
                // so 0x9A sends 0x1A (26).
                if (p3 == 0 || p3 == 0x1F) {
                    if (p3 == 0) {
                        CanbusUtil.sendParam(27, -2);
                    } else if (p3 == 0x1F) {
                        CanbusUtil.sendParam(27, -3);
                    } else {
                        CanbusUtil.sendParam(27, p3 & 0x7F);
                    }
                } else {
                    CanbusUtil.sendParam(27, p3 & 0x7F);
                }

                CanbusUtil.sendParam(65, (p4 >> 7) & 1);
                CanbusUtil.sendParam(16, (p4 >> 6) & 1);

                if (DataCanbus.isAnalysisByServer()) {
                    int t2 = data[offset + 7];
                    int tempValue;
                    // The byte is sign-magnitude around 1000 in steps of 10: 0x85 gives 1000 - 50
                    // = 950 and 0x05 gives 1050.
                    if ((t2 & 0x80) != 0) {
                        tempValue = 1000 - ((t2 & 0x7F) * 10);
                    } else {
                        tempValue = 1000 + ((t2 & 0x7F) * 10);
                    }
                    HandlerMain.tempOut(tempValue);
                }
                break;
            case 0x22:
            case 0x25:
                if (DataCanbus.isAnalysisByServer()) {
                    int idx = offset + 2;
                    // Both 0x22 and 0x25 send the same byte offset + 2 to all four rear zones
                    // after normalizeCode.
                    HandlerMain.radarRl(normalizeCode(data[idx] & 0xFF));
                    HandlerMain.radarRml(normalizeCode(data[idx] & 0xFF));
                    HandlerMain.radarRmr(normalizeCode(data[idx] & 0xFF));
                    HandlerMain.radarRr(normalizeCode(data[idx] & 0xFF));
                }
                break;
            case 0x23:
                if (DataCanbus.isAnalysisByServer()) {
                    int idx = offset + 2;
                    // The front zones all get byte offset + 2 in the same way as the rear zones.
                    HandlerMain.radarFl(normalizeCode(data[idx] & 0xFF));
                    HandlerMain.radarFml(normalizeCode(data[idx] & 0xFF));
                    HandlerMain.radarFmr(normalizeCode(data[idx] & 0xFF));
                    HandlerMain.radarFr(normalizeCode(data[idx] & 0xFF));
                }
                break;
            case 0x24:
                int status = data[offset + 2] & 0xFF;
                // Bits 7 and 6 go to params 2 and 1, and they are swapped when
                // DataCanbus.sDriverOnRight is nonzero. So 0x80 with sDriverOnRight 0 sends 1 to
                // param 2 and 0 to param 1.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(2, (status >> 7) & 1);
                    CanbusUtil.sendParam(1, (status >> 6) & 1);
                } else {
                    CanbusUtil.sendParam(1, (status >> 7) & 1);
                    CanbusUtil.sendParam(2, (status >> 6) & 1);
                }
                CanbusUtil.sendParam(4, (status >> 5) & 1);
                CanbusUtil.sendParam(3, (status >> 4) & 1);
                CanbusUtil.sendParam(5, (status >> 3) & 1);
                // fallthrough intentionally
            case 0x29:
                // Reached for 0x29 and also by falling through from 0x24. Bytes offset + 3 and offset + 2
                // are passed in that order.
                CanbusUtil.sendSteerAngleDelta(data[offset + 3], data[offset + 2], 0x0000_8000, true, 0x1E53);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease()
    {
        // Removes the same Runnable instance that onInit queued, which stops the time push.
        CanbusUtil.removeFromQueueJ(timeSyncTask);
    }

    /** Sends the level and stores it when it changed. */
    public final void setLevel(int v)
    {
        CanbusUtil.sendParam(98, v);
        // currentLevel is static, so the last level is shared by every instance of this class.
        currentLevel = v;
        ToolkitDev.writeMcu(227, 0x99, 4, 1, currentLevel, 0, 0);
        // Store the level only when it differs from the cached one.
        if (stateStore.get(1, 0) != currentLevel) {
            stateStore.putDelay(1, currentLevel);
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int mask)
    {
        // Only indices 0-98 are answered, so DataCanbus.DATA must hold at least 99 entries.
        if (updateCode >= 0 && updateCode < 99) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    public final int normalizeCode(int code)
    {
        // Maps 0 to 15 and passes every other code unchanged, so raw 0 and raw 15 reach the radar
        // handlers as the same value.
        if (code == 0) {
            return 15;
        }
        return code;
    }
}
