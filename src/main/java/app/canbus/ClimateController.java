/*
 * Decodes CAN frames by the type byte at offset and turns them into numbered params, an outside
 * temperature, key presses, radar levels and a steering angle, and keeps the MCU supplied with the
 * local date and time. onInit adds timeSyncTask to queue J and hooks onStartTask to the ACC-on
 * event; onRelease removes both and cancels countdownTask. After ACC on, onStartTask schedules
 * countdownTask, which writes sAccOn to the MCU on four runs and then cancels itself. Type 4
 * frames store lastValue, which sets the scale used by later type 3 temperature frames.
 */
package app.canbus;

import module.main.DataMain;
import util.ModuleCallbackList;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.text.format.Time;

public class ClimateController extends BaseModule {
    public int lastCode = 0;
    /**
     * Pairs of {received code, key code}: lookups match column 0 and sendKey gets column 1.
     */
    public int[][] KeyCanKeyTable;
    /**
     * Row of the last matched nonzero code. It is set only on a match and never reset, so it
     * carries over across frames.
     */
    public int TemCanKey;
    /**
     * Byte offset+5 of the last type 4 frame. A value of 0 selects the ×5 temperature scale and
     * anything else the ×10 scale with bit 28 set; it stays 0 until a type 4 frame arrives.
     */
    public int lastValue = 0;
    public byte countdown = 5;
    public Runnable onStartTask = new Runnable() {
        @Override
        public void run() {
            CanCommands.BusSender.schedule(getCountdownTask(ClimateController.this));
            ClimateController.this.countdown = (byte)5;
        }
    };
    /**
     * Starting from 5, runs one to four see 4, 3, 2 and 1 and each write sAccOn. Run five sees 0,
     * cancels the task and restores 5 for the next ACC on.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            ClimateController climateController = ClimateController.this;
            int n = --climateController.countdown;
            if (n > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            } else {
                CanCommands.BusSender.cancel(getCountdownTask(ClimateController.this));
                ClimateController.this.countdown = (byte)5;
            }
        }
    };
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // The time is reduced to a whole-minute count, so runs within the same minute send
            // nothing.
            Time calendar = new Time(Time.getCurrentTimezone());
            calendar.setToNow();
            long l = calendar.toMillis(false);
            long l2 = 60000L;
            // Date and time are sent at most once per minute
            if (getLastSyncMinute(ClimateController.this) != l / l2) {
                ClimateController.setLastSyncMinute(ClimateController.this, l / l2);
                byte by = (byte)calendar.hour;
                byte by2 = (byte)calendar.minute;
                // Time months are 0-based, so one is added; the year is sent as year minus 2000,
                // and each field is cast to a byte.
                byte by3 = (byte)(calendar.month + 1);
                byte by4 = (byte)calendar.monthDay;
                byte by5 = (byte)(calendar.year - 2000);
                ToolkitDev.writeMcu(227, -125, 5, by, by2, by3, by4, by5);
            }
        }
    };
    /**
     * Starts at -1, so the first timeSyncTask run always sends.
     */
    public long lastSyncMinute = -1;

    public ClimateController() {
        KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 2}, {4, 6}, {5, 4}, {6, 3}, {7, 13}, {8, 18}};
        TemCanKey = 0;
    }

    public static Runnable getCountdownTask(ClimateController climateController) {
        return climateController.countdownTask;
    }

    public static long getLastSyncMinute(ClimateController climateController) {
        return climateController.lastSyncMinute;
    }

    public static long setLastSyncMinute(ClimateController climateController, long l) {
        climateController.lastSyncMinute = l;
        return climateController.lastSyncMinute;
    }

    @Override
    public com.valdetra.ipc.ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override
    public void onInit() {
        CanbusFactory.addToQueueJ(timeSyncTask);
        EventMain.NE_ACC_ON.addNotify(onStartTask, 1);
        settings.packages = new String[]{"com.valdetra.canbus"};
        // lockState 0 turns on autoLaunch and package binding, and 1 turns both off. Any other
        // value leaves enabled, autoLaunch, showInfo and bindPackages as they were. The queue and
        // ACC-on registrations above happen for every lockState.
        int lockState = CanBusState.lockState;
        if (lockState == 0) {
            settings.enabled = 1;
            settings.autoLaunch = 1;
            settings.showInfo = 1;
            settings.bindPackages = 1;
        } else if (lockState == 1) {
            settings.enabled = 1;
            settings.autoLaunch = 0;
            settings.showInfo = 1;
            settings.bindPackages = 0;
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(onStartTask);
        CanCommands.BusSender.cancel(countdownTask);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int n2) {
        block22 : {
            // The type is the first byte, data[offset], not offset+1. Types 3, 4, 6, 7, 8, 28 and
            // 36 are handled, and all others fall through to the end of block22.
            byte by = data[offset];
            if (by != 3) {
                int n3;
                if (by != 4) {
                    if (by != 6) {
                        if (by != 7) {
                            if (by != 8) {
                                if (by != 28) {
                                    if (by != 36) break block22;
                                    // Type 36 passes byte offset+2 as a signed byte.
                                    CanbusFactory.sendSteerAngleDelta(data[offset + 2], 0, 128, true, 127);
                                    break block22;
                                }
                                if (!CanBusState.isEnabled()) break block22;
                                // The four bytes offset+2 to offset+5 pass unsigned through
                                // encodeFanMode; nothing is sent while CanBusState is disabled.
                                HandlerMain.radarRl(CanCommands.CanbusState.encodeFanMode(data[offset + 2] & 255));
                                HandlerMain.radarRml(CanCommands.CanbusState.encodeFanMode(data[offset + 3] & 255));
                                HandlerMain.radarRmr(CanCommands.CanbusState.encodeFanMode(data[offset + 4] & 255));
                                HandlerMain.radarRr(CanCommands.CanbusState.encodeFanMode(data[offset + 5] & 255));
                                break block22;
                            }
                            by = data[offset + 2];
                            // Same bit layout as the 0x12 frame in CanbusStateController, but read
                            // from offset+2 and without bit 2 and param 0.
                            if (CanBusState.reverseFlag == 0) {
                                n3 = by >> 7 & 1;
                                CanbusFactory.sendParam(1, n3);
                                n3 = by >> 6 & 1;
                                CanbusFactory.sendParam(2, n3);
                            } else {
                                n3 = by >> 6 & 1;
                                CanbusFactory.sendParam(1, n3);
                                n3 = by >> 7 & 1;
                                CanbusFactory.sendParam(2, n3);
                            }
                            n3 = by >> 5 & 1;
                            CanbusFactory.sendParam(3, n3);
                            n3 = by >> 4 & 1;
                            CanbusFactory.sendParam(4, n3);
                            n3 = by >> 3 & 1;
                            CanbusFactory.sendParam(5, n3);
                            break block22;
                        }
                        // Param 18 takes the high nibble of offset+2 as a one-element array, param
                        // 19 its low nibble, and param 20 bit 0 of offset+3.
                        int[] arrn = new int[]{data[offset + 2] >> 4 & 15};
                        CanbusFactory.sendParam(18, arrn);
                        by = data[offset + 2];
                        CanbusFactory.sendParam(19, by >> 0 & 15);
                        by = data[offset + 3];
                        CanbusFactory.sendParam(20, by >> 0 & 1);
                        break block22;
                    }
                    if (!CanBusState.isEnabled()) break block22;
                    by = data[offset + 2];
                    byte by2 = data[offset + 3];
                    // Example: code 3 with offset+3 nonzero matches row 2, sets TemCanKey to 2 and
                    // sends key 2 with 0; a following frame with a zero second byte sends key 2
                    // with 1.
                    this.lastCode = by & 255;
                    n2 = 0;
                    // Look up the key code for the received code
                    do {
                        n3 = this.lastCode;
                        int[][] arrn = this.KeyCanKeyTable;
                        if (n2 >= arrn.length) break;
                        if (n3 != arrn[n2][0]) {
                            ++n2;
                            continue;
                        }
                        if (n3 != 0) {
                            this.TemCanKey = n2;
                            break;
                        }
                        break;
                    } while (true);
                    if ((by2 & 255) != 0) {
                        if (n2 >= this.KeyCanKeyTable.length) break block22;
                        CanCommands.BusSender.sendKey(this.KeyCanKeyTable[n2][1], 0);
                        break block22;
                    }
                    // A zero second byte sends the key of the last matched entry, TemCanKey, with
                    // argument 1, even when the current code is unknown.
                    if (n2 > this.KeyCanKeyTable.length) break block22;
                    CanCommands.BusSender.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                    break block22;
                }
                n3 = data[offset + 2] & 255;
                int n4 = data[offset + 3] & 255;
                int n5 = data[offset + 4] & 255;
                int n6 = data[offset + 5] & 255;
                int n7 = data[offset + 6] & 255;
                // Stored here and read by the next type 3 frame to choose its scale.
                this.lastValue = n6;
                CanbusFactory.sendParam(11, n3);
                CanbusFactory.sendParam(12, n4);
                CanbusFactory.sendParam(13, n5);
                CanbusFactory.sendParam(14, n6);
                CanbusFactory.sendParam(15, n7);
                break block22;
            }
            // Bytes offset+2 and offset+3 form a big-endian 16-bit value. With lastValue 0, 0x0003 gives
            // 1015 and 0xFFFE gives 1000 - 2*5 = 990.
            int raw = (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
            // Signed 16-bit value, scaled by 5 or by 10 (flagged with bit 28) depending on lastValue
            int outTemp = this.lastValue == 0 ? ((raw & '\u8000') != 0 ? 1000 - (65536 - raw) * 5 : raw * 5 + 1000) : (((raw & '\u8000') != 0 ? 1000 - (65536 - raw) * 10 : raw * 10 + 1000) | 268435456) & -1;
            HandlerMain.tempOut(outTemp);
            // Params 8, 9 and 10 are big-endian 16-bit values, 0 to 65535, from the byte pairs at
            // offset+4/5, offset+6/7 and offset+8/9.
            CanbusFactory.sendParam(8, data[offset + 4] << 8 & 65280 | data[offset + 5] & 255);
            CanbusFactory.sendParam(9, data[offset + 6] << 8 & 65280 | data[offset + 7] & 255);
            CanbusFactory.sendParam(10, data[offset + 8] << 8 & 65280 | data[offset + 9] & 255);
        }
    }

    @Override
    public void register(com.valdetra.ipc.IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 20 are answered; other codes are ignored.
        if (updateCode >= 0 && updateCode < 21) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        // cmd 1 needs at least five ints and cmd 0 at least two; other codes or shorter arrays
        // send nothing. The values go to writeMcu without byte casts.
        if (cmdCode != 0) {
            if (cmdCode == 1 && ints != null && ints.length > 4) {
                ToolkitDev.writeMcu(227, -126, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
            }
        } else if (ints != null && ints.length > 1) {
            ToolkitDev.writeMcu(227, -123, 2, ints[0], ints[1]);
        }
    }
}
