/*
 * Decodes frames from the vehicle bus into numbered params, turns steering key codes into
 * CanbusKeys presses, and opens or closes a charge screen and a warning screen as status bytes
 * change. onInit registers an ACC-on notification, a clock task and the preference cache, and
 * onRelease removes each of them. Each ACC-on runs initTask, which starts the repeating tickTask.
 * tickTask counts step down, reports the ACC state and the cached value, and finally sets step to
 * 6, the only state in which parseFrame acts on the charge bit. The static sharedValue links cache
 * slot 1, tickTask, syncValueWithBus and param 126.
 */
package module.canbus;

import app.canbus.*;

import android.content.Intent;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import app.canbus2.CanbusKeys;
import module.main.HandlerMain;
import module.main.DataMain;
import module.main.EventMain;
import dev.ToolkitDev;

/**
 * Handles frames 32, 41, 48 and 65 and passes the decoded fields on through CanbusUtil.sendParam.
 * The step counter keeps the charge screen logic off until the startup ticks have finished.
 */
public class CAR_0454_ZH2_XP_Pilotcar extends BaseModule {
    public final int moduleType = 1;
    /**
     * Holds the key code from the latest frame 32, masked to 0..255. Every such frame overwrites
     * it, whether or not the code matches a table row.
     */
    public int signal = 0;
    /**
     * Static, so every instance of this class shares one value. tickTask and syncValueWithBus
     * write it, and both read it back through getSharedValue before sending param 126.
     */
    public static int sharedValue;

    public static int getSharedValue() {
        return CAR_0454_ZH2_XP_Pilotcar.sharedValue;
    }

    /**
     * Returns the value it stored, so a caller can set and use it in one expression.
     */
    public static int setSharedValue(int value) {
        CAR_0454_ZH2_XP_Pilotcar.sharedValue = value;
        return value;
    }

    /**
     * Each row is {bus key code, key passed to CanbusKeys.sendKey}. parseFrame matches incoming
     * codes against the first column.
     */
    public int[][] table = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 18}, new int[]{9, 26}};
    public boolean flag = false;
    /**
     * This starts at 255, so a mode 0 frame that arrives before any match sends nothing. The
     * value 255 means no key is pending.
     */
    public int lastIndex = 255;
    /**
     * The last charge bit acted on, 0 or 1. It starts at 0, so the first frame with the bit clear
     * changes nothing, and the first with it set opens the charge screen once step is 6.
     */
    public int chargeState = 0;
    /**
     * The last warning code seen in subframe 3. It starts at 0, so an initial code of 0 triggers
     * neither closing nor opening.
     */
    public int warnCode = 0;
    public int pending = 0;
    /**
     * The step is 0 before start and 5 while tickTask repeats. It becomes 6 once tickTask has
     * stopped, and parseFrame reacts to the charge bit only at 6.
     */
    public int step = 0;

    // 初始化逻辑Runnable
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // Starts the countdown. Step is set to 5 right after this, which gives four sending
            // ticks.
            CanbusKeys.startRepeating(tickTask);
            // Setting step back to 5 on every ACC-on restarts the countdown. After each ACC-on the
            // charge bit is therefore ignored again until the countdown has ended.
            CAR_0454_ZH2_XP_Pilotcar.this.step = 5;
        }
    };

    // 定时发送/业务逻辑Runnable
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The decrement comes first. Starting from 5, the ticks at 4, 3, 2 and 1 send, and the
            // tick at 0 stops the repeat and sets step to 6.
            CAR_0454_ZH2_XP_Pilotcar.this.step--;
            if (CAR_0454_ZH2_XP_Pilotcar.this.step <= 0) {
                CanbusKeys.stopRepeating(tickTask);
                CAR_0454_ZH2_XP_Pilotcar.this.step = 6;
            } else {
                // Reports the current DataMain.sAccOn to the MCU on each of the four sending
                // ticks, whether it is 1 or not.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // Slot 1 of the cache is reloaded on every tick, so param 126 follows the
                    // stored value while assistState is 1.
                    setSharedValue(getTimer(CAR_0454_ZH2_XP_Pilotcar.this).get(1, 0));
                    CanbusUtil.sendParam(126, getSharedValue());
                }
            }
        }
    };

    // 时钟推送Runnable
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Local wall-clock time is read on every run, so hour and minute follow any timezone
            // change.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Time.hour runs 0..23 and Time.minute runs 0..59, so params 127 and 128 stay within
            // those ranges.
            CanbusUtil.sendParam(127, time.hour);
            CanbusUtil.sendParam(128, time.minute);
        }
    };

    /**
     * Returns the given module's preference cache. tickTask uses it to reach mSph from inside the
     * anonymous Runnable.
     */
    public static SharedPreferencesHelper getTimer(CAR_0454_ZH2_XP_Pilotcar module) {
        return module.mSph;
    }

    /**
     * Preference cache keyed by the class's simple name. Slot 1 holds the value sent as param 126.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    @Override
    public void onInit() {
        // Registered before the tasks are scheduled, because tickTask reads from it.
        this.mSph.addTick();
        // The countdown starts only from this notification. Until ACC turns on, step stays 0 and
        // frame 65 never opens the charge screen.
        EventMain.NE_ACC_ON.addNotify(this.initTask, 1);
        CanbusUtil.addToQueueJ(this.clockTask);

        settings.packageNames = new String[]{"com.valdetra.canbus"};
        // All feature flags are cleared, and no code in this class sets them again.
        settings.radarFlag = 0;
        settings.doorFlag = 0;
        settings.airFlag = 0;
        settings.reverseFlag = 0;
        settings.volumeFlag = 0;
        settings.infoFlag = 0;
    }

    @Override
    public void onRelease() {
        // Undoes every registration made in onInit. A task added there and not removed here would
        // keep running after release.
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.initTask);
        // Stops the countdown if release happens partway through. Step is not reset, so it keeps
        // whatever value it had reached.
        CanbusKeys.stopRepeating(this.tickTask);
        CanbusUtil.removeFromQueueJ(this.clockTask);
    }

    @Override
    public void cmd(int type, int[] intVals, float[] floatVals, String[] stringVals) {
        // Types other than 0, 1 and 2 fall through the switch with no effect.
        switch (type) {
            case 0:
                // Key 5 is sent with 0 and then 1, the same pair pattern used for key 6.
                CanbusKeys.sendKey(5, 0);
                CanbusKeys.sendKey(5, 1);
                break;
            case 1:
                // Pushes bus slot 111 out as param 126 and into cache slot 1 (see
                // syncValueWithBus).
                syncValueWithBus();
                break;
            case 2:
                // Requires intVals to have at least two elements; otherwise this throws
                // ArrayIndexOutOfBoundsException.
                ToolkitDev.writeMcu(227, 198, 2, intVals[0], intVals[1]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        int temp;
        // data[start] is the frame type, and the payload begins at start + 2.
        switch (data[start]) {
            case 32: {
                // Byte start+3 carries the mode and byte start+2 carries the key code. Both are
                // masked to 0..255.
                int mode = data[start + 2 + 1] & 255;
                this.signal = data[start + 2] & 255;
                // When no row matches, i ends at table.length, and the mode 1 branch relies on
                // that to skip sending.
                int i = 0;
                // 查找按键映射，找到且非0时记录位置
                for (; i < this.table.length; i++) {
                    // Linear search in which the first match wins. The table has no row for code
                    // 0, so a zero code never matches.
                    if (this.signal == this.table[i][0]) {
                        if (this.signal != 0) {
                            // Example: code 6 matches row 4, so lastIndex becomes 4, and a later
                            // mode 0 frame sends key 12 with value 1.
                            this.lastIndex = i;
                        }
                        break;
                    }
                }
                // Modes other than 0 and 1 send nothing, but the loop above has still recorded
                // lastIndex when the code matched.
                switch (mode & 255) {
                    // Mode 0 sends the key remembered from the last match with value 1, then
                    // resets it to 255. A second mode 0 frame therefore sends nothing.
                    case 0:
                        if (this.lastIndex < this.table.length && this.lastIndex != 255) {
                            CanbusKeys.sendKey(this.table[this.lastIndex][1], 1);
                        }
                        this.lastIndex = 255;
                        break;
                    // Mode 1 sends the key matched by this frame with value 0. It leaves lastIndex
                    // alone when the code was not found.
                    case 1:
                        // Example: code 9 with mode 1 finds row 7 and sends key 26 with value 0.
                        // The loop also set lastIndex to 7, so a following mode 0 frame sends key
                        // 26 with value 1.
                        if (i < this.table.length) {
                            CanbusKeys.sendKey(this.table[i][1], 0);
                        }
                        break;
                }
                return;
            }

            case 41:
                // Param 11 goes through the int[] form of sendParam and the other params through
                // the int form.
                int[] iArr = new int[1];
                // Bits 6 down to 0 of byte start+2 go to seven params, and bit 7 is not sent.
                // Example: 0x41 gives 1 for params 11 and 12 and 0 for the other five.
                iArr[0] = data[start + 2] >> 6 & 1;
                CanbusUtil.sendParam(11, iArr);
                CanbusUtil.sendParam(13, data[start + 2] >> 5 & 1);
                CanbusUtil.sendParam(16, data[start + 2] >> 4 & 1);
                CanbusUtil.sendParam(65, data[start + 2] >> 3 & 1);
                CanbusUtil.sendParam(20, data[start + 2] >> 2 & 1);
                CanbusUtil.sendParam(19, data[start + 2] >> 1 & 1);
                CanbusUtil.sendParam(12, data[start + 2] >> 0 & 1);
                CanbusUtil.sendParam(27, data[start + 3] & 255);
                // The mask keeps the low two bits, so param 21 is 0..3.
                CanbusUtil.sendParam(21, data[start + 4] & 3);
                CanbusUtil.sendParam(80, data[start + 5] & 255);
                // The byte is not masked, so it is signed: 5 gives 1050, and 0xFF (-1) gives 990.
                HandlerMain.tempOut((data[start + 7] * 10) + 1000);
                return;

            case 48:
                // Decodes the len - 2 bytes after the header using the platform default charset.
                CanbusUtil.setDisplayName(new String(data, start + 2, len - 2));
                return;

            case 65: {
                // While lastSource equals this value, all subframes are ignored.
                if (CanBusState.lastSource == 2884039) {
                    return;
                }
                // Byte start+2 selects the subframe and is also copied to index 1 of each listener
                // array, so listeners see the subframe number there.
                switch (data[start + 2] & 255) {
                    case 1:
                        // Listeners receive 23 followed by the raw signed bytes, so values above
                        // 127 arrive as negative numbers.
                        int[] intArr1 = new int[5];
                        intArr1[0] = 23;
                        intArr1[1] = data[start + 2];
                        intArr1[2] = data[start + 3];
                        intArr1[3] = data[start + 4];
                        intArr1[4] = data[start + 5];
                        // Every subframe sends code 1049 to the DataCanbus.MCLS listeners before
                        // any param is sent. The array length differs per subframe: 5, 10, 9 and
                        // 10.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, intArr1, null, null);
                        CanbusUtil.sendParam(98, data[start + 3] >> 7 & 1);
                        CanbusUtil.sendParam(120, data[start + 3] >> 6 & 1);
                        // The mask keeps the low four bits, so param 99 is 0..15.
                        CanbusUtil.sendParam(99, data[start + 3] >> 0 & 15);
                        CanbusUtil.sendParam(100, data[start + 4] >> 7 & 1);
                        CanbusUtil.sendParam(101, data[start + 4] >> 6 & 1);
                        CanbusUtil.sendParam(102, data[start + 4] >> 5 & 1);
                        CanbusUtil.sendParam(103, data[start + 4] >> 4 & 1);
                        CanbusUtil.sendParam(104, data[start + 5] >> 7 & 1);
                        CanbusUtil.sendParam(106, data[start + 5] >> 5 & 1);
                        CanbusUtil.sendParam(107, data[start + 5] >> 4 & 1);
                        // Params 104 to 110 take bits 7 down to 1 of byte start+5, with 105 sent
                        // out of order, and bit 0 is not sent.
                        CanbusUtil.sendParam(105, data[start + 5] >> 6 & 1);
                        CanbusUtil.sendParam(108, data[start + 5] >> 3 & 1);
                        CanbusUtil.sendParam(109, data[start + 5] >> 2 & 1);
                        CanbusUtil.sendParam(110, data[start + 5] >> 1 & 1);
                        // Bit 5 of byte start+3 is the charge flag. It only opens or closes the
                        // charge screen once step is 6.
                        temp = data[start + 2 + 1] >> 5 & 1;
                        // While step is not 6, chargeState is not updated, so a bit that is still
                        // set is handled on the first frame after the countdown. Example: the bit
                        // goes 0 to 1 and the screen opens. It stays 1 and nothing happens. It
                        // goes back to 0 and the screen is closed only if it is on top.
                        if (this.step == 6 && this.chargeState != temp) {
                            this.chargeState = temp;
                            if (temp == 1) {
                                startChargeActivity();
                                break;
                            } else if (CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.zhtd.bmw.ZH2PilotcarChargeCarinfoAct")) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                                break;
                            }
                        }
                        break;
                    case 2:
                        int[] intArr2 = new int[10];
                        intArr2[0] = 23;
                        intArr2[1] = data[start + 2];
                        intArr2[2] = data[start + 3];
                        intArr2[3] = data[start + 4];
                        intArr2[4] = data[start + 5];
                        intArr2[5] = data[start + 6];
                        intArr2[6] = data[start + 7];
                        intArr2[7] = data[start + 8];
                        intArr2[8] = data[start + 9];
                        intArr2[9] = data[start + 10];
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, intArr2, null, null);
                        // Three bytes are combined big-endian, with masks that cancel sign
                        // extension: 01 02 03 gives 0x010203 = 66051.
                        CanbusUtil.sendParam(111, (data[start + 3] << 16) & 16711680 | (data[start + 4] << 8) & 65280 | (data[start + 5] & 255));
                        // Two bytes are combined big-endian: 0x12 0x34 gives 0x1234 = 4660.
                        CanbusUtil.sendParam(112, (data[start + 6] << 8) & 65280 | (data[start + 7] & 255));
                        CanbusUtil.sendParam(113, (data[start + 8] << 8) & 65280 | (data[start + 9] & 255));
                        // A single masked byte, so 0..255.
                        CanbusUtil.sendParam(114, data[start + 10] & 255);
                        break;
                    case 3:
                        int[] intArr3 = new int[9];
                        intArr3[0] = 23;
                        intArr3[1] = data[start + 2];
                        intArr3[2] = data[start + 3];
                        intArr3[3] = data[start + 4];
                        intArr3[4] = data[start + 5];
                        intArr3[5] = data[start + 6];
                        intArr3[6] = data[start + 7];
                        intArr3[7] = data[start + 8];
                        intArr3[8] = data[start + 9];
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, intArr3, null, null);
                        // Acts only when the code changes, so a repeated code does not reopen the
                        // screen.
                        if (this.warnCode != (data[start + 3] & 255)) {
                            int temp3 = data[start + 3] & 255;
                            this.warnCode = temp3;
                            // Codes 0, 23 and 24 close the warning screen if it is on top. Any
                            // other code opens it.
                            if (temp3 == 0 || temp3 == 23 || temp3 == 24) {
                                if (CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.zhtd.bmw.ZH2PilotcarWARNCodeinfoAct")) {
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                }
                            } else {
                                startWarnActivity();
                            }
                        }
                        // Params 115 to 119 are sent on every subframe 3, including repeats that
                        // skipped the screen logic above.
                        CanbusUtil.sendParam(115, data[start + 3] & 255);
                        CanbusUtil.sendParam(116, data[start + 4] & 255);
                        CanbusUtil.sendParam(117, (data[start + 5] << 8) & 65280 | (data[start + 6] & 255));
                        CanbusUtil.sendParam(118, data[start + 7] & 255);
                        int[] iArr16 = new int[1];
                        iArr16[0] = (data[start + 8] << 8) & 65280 | (data[start + 9] & 255);
                        // Param 119 goes through the int[] form of sendParam, like param 11.
                        CanbusUtil.sendParam(119, iArr16);
                        break;
                    case 4:
                        int[] intArr4 = new int[10];
                        intArr4[0] = 23;
                        intArr4[1] = data[start + 2];
                        intArr4[2] = data[start + 3];
                        intArr4[3] = data[start + 4];
                        intArr4[4] = data[start + 5];
                        intArr4[5] = data[start + 6];
                        intArr4[6] = data[start + 7];
                        intArr4[7] = data[start + 8];
                        intArr4[8] = data[start + 9];
                        intArr4[9] = data[start + 10];
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, intArr4, null, null);
                        // The masks keep the result unsigned: 0xFF 0xFF gives 65535, not -1.
                        CanbusUtil.sendParam(121, (data[start + 3] << 8) & 65280 | (data[start + 4] & 255));
                        CanbusUtil.sendParam(122, (data[start + 5] << 8) & 65280 | (data[start + 6] & 255));
                        CanbusUtil.sendParam(123, (data[start + 7] << 8) & 65280 | (data[start + 8] & 255));
                        CanbusUtil.sendParam(124, data[start + 9] & 255);
                        CanbusUtil.sendParam(125, data[start + 10] & 255);
                        break;
                    // Unknown subframes return before any listener update or param is sent.
                    default:
                        return;
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback buffer, int minCode, int maxCode) {
        // Only minCode is used, and it must lie in 0..128 to index slotValues. maxCode is ignored.
        if (minCode < 0 || minCode >= 129) {
            return;
        }
        // Delivers the stored slotValues entry for minCode to the given callback straight away.
        ModuleCallbackList.update(buffer, minCode, CanBusState.slotValues[minCode]);
    }

    @Override
    public ModuleObject get(int param, int[] intVals, float[] floatVals, String[] stringVals) {
        // Returns null for every request, so callers get no object from this module.
        return null;
    }

    // 启动充电信息界面
    public final void startChargeActivity() {
        try {
            // Does nothing if the screen is already on top. Flag 268435456 is
            // FLAG_ACTIVITY_NEW_TASK, which is needed when starting from the application context.
            // Any exception is printed and swallowed.
            if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.zhtd.bmw.ZH2PilotcarChargeCarinfoAct")) {
                Intent intent = new Intent();
                // The package here matches settings.packageNames set in onInit.
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.zhtd.bmw.ZH2PilotcarChargeCarinfoAct");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 启动故障码信息界面
    public final void startWarnActivity() {
        try {
            // Same guard, flag and exception handling as startChargeActivity.
            if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.zhtd.bmw.ZH2PilotcarWARNCodeinfoAct")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.zhtd.bmw.ZH2PilotcarWARNCodeinfoAct");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 同步共享值并写入缓存
    public final void syncValueWithBus() {
        // Sends slot 111 as param 126. It is written to cache slot 1 only when it differs from
        // what is stored.
        sharedValue = CanBusState.slotValues[111];
        CanbusUtil.sendParam(126, getSharedValue());
        if (mSph.get(1, 0) != getSharedValue()) {
            // Comparing first skips the write when the stored value is already the same.
            mSph.putDelay(1, getSharedValue());
        }
    }
}
