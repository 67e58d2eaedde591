/*
 * Decodes tire-pressure and related status frames from the vehicle bus. It republishes their
 * fields as numbered parameters through CanbusFactory, and forwards touch, key and camera commands
 * to the MCU through SerialDeviceSetup. parseFrame dispatches on the first byte of each frame, and
 * 0x23 frames fill a four-row tireTable that isTireStateChanged and hasWarning compare against to
 * decide whether to raise an alarm. Alarms run as runnables posted on the shared RemovableHandler:
 * alarmRunnable brings up the tire pressure screen and repeats every ten minutes while a tire
 * still warns, and playSoundTask requests and plays a spoken reminder. onInit creates the
 * SoundPool that playSoundTask plays from and registers statusTask, which onRelease unregisters.
 */
package app.canbus;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.os.RemoteException;
import android.util.Log;

import app.App;
import app.sound.EqState;
import app.sound.SoundController;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.core.SystemServices;
import app.util.AppLauncher;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.RemovableHandler;
import protocol.SerialDeviceSetup;

import com.valdetra.ms.R;

import java.util.List;

public class TpmsHandler extends BaseModule {
    public int tpmsTimeOffset;
    public long pressDownTime;
    public long pressUpTime;
    public int touchX;
    public int touchY;
    public int touchStatus;
    public byte lastTpmsFlag;
    public byte alarmByte2;
    public byte alarmByte3;
    public byte alarmByte4;
    public byte alarmByte5;
    public byte alarmTypeByte;
    public byte alarmByte6;
    public byte batteryByte8;
    public int tpmsMode2;
    public int tpmsMode0;
    public int tpmsMode1;
    /**
     * Set from the low nibble of a tire flag byte, both in parseFrame and again in updateTireData;
     * only values 0 to 3 address a tireTable row.
     */
    public int tireIndex;
    /**
     * These two fields hold bits 5 to 7 and bit 4 of the latest 0x23 flag byte, and updateTireData
     * gates on them, so they reflect the most recent frame rather than the row being published.
     */
    public int tireAlarmCount;
    public int tireAlarmFlag;
    public int leftHeight;
    public int powerLevel;
    public int rightHeight;
    public int lastTireFlag;
    public SoundPool voicePool;
    public int soundRepeat;
    public int uiLayoutId;
    /**
     * Set when a 0x23 frame brings a changed warning state; alarmRunnable consumes it once to open
     * the screen immediately.
     */
    public boolean inAlarm;
    public int lastWarnCount;
    public Runnable playSoundTask;
    public Runnable statusTask;
    public byte[][] tireTable;
    public byte[] lastTireState;
    public Runnable resendTask;
    public Runnable alarmRunnable;

    public TpmsHandler() {
        this.settings.showOnStart = 0;
        this.settings.priority = 0;
        this.settings.allowBackground = 1;
        this.settings.keepAlive = 1;
        this.settings.enabled = 1;

        // Generates simulated 0x23 frames and feeds them back into parseFrame
        this.resendTask = new Runnable() {
            public byte[] testPkt;
            public int phase;
            public byte phaseByte = 0;

            @Override
            public void run() {
                // Runs a 100-step cycle: steps 1 to 19 do nothing, 20 to 40 feed frames with state
                // byte 1 (leak level 1, so a warning), 41 to 59 feed state 0 (no warning), and 60
                // to 100 do nothing before the counter restarts. The slot is the step mod 4, e.g.
                // step 21 targets tire slot 1.
                int i = this.phase + 1;
                this.phase = i;
                if (i >= 20) {
                    if (i <= 40) {
                        this.testPkt = new byte[]{(byte) 35, (byte) 8, (byte) (i % 4), 1, 0, 0, 0, 0, 0, 0};
                    } else if (i >= 60) {
                        if (i >= 100) {
                            this.phase = 0;
                        }
                        return;
                    } else {
                        this.testPkt = new byte[]{(byte) 35, (byte) 8, (byte) (i % 4), 0, 0, 0, 0, 0, 0, 0};
                    }
                    TpmsHandler.this.parseFrame(this.testPkt, 0, this.testPkt.length);
                }
            }
        };
        // One row per tire slot, each holding payload bytes 2 to 8 of the last 0x23 frame for that
        // slot; -1 in byte 0 marks a row never filled. A real flag byte of -1 (0xFF) has low
        // nibble 15, which parseFrame refuses to store, so the marker cannot clash with data.
        this.tireTable = new byte[][]{new byte[]{-1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}, new byte[]{-1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}, new byte[]{-1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}, new byte[]{-1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}};
        // isTireStateChanged later points this at a tireTable row, so it then aliases that row
        // rather than holding a copy.
        this.lastTireState = new byte[]{(byte) 0, (byte) 0};

        // -1 lies outside the 0 to 15 range of a nibble, so the first 0x22 frame always logs its
        // warning count.
        this.lastWarnCount = -1;

        this.alarmRunnable = new Runnable() {
            @Override
            public void run() {
                // A fresh alarm opens the screen at once and arms one ten-minute repeat; removing
                // first means this branch leaves exactly one pending copy of the runnable.
                if (TpmsHandler.this.inAlarm) {
                    TpmsHandler.this.inAlarm = false;
                    TpmsHandler.openTpmsPage(TpmsHandler.this);
                    HexFormatter.log("十分钟计时---");
                    RemovableHandler.getInstance().removeCallbacks(this);
                    RemovableHandler.getInstance().postDelayed(this, 600000);
                    return;
                }
                // On a timed repeat the screen is reopened and the timer re-armed for each row
                // still in warning. A row never filled (flag -1, state 0) gives system level 7 and
                // all state levels 0, so it never counts.
                RemovableHandler.getInstance().removeCallbacks(this);

                for (int index = 0; index < TpmsHandler.this.tireTable.length; ++index) {
                    if (TpmsHandler.checkTireState(TpmsHandler.this, TpmsHandler.this.tireTable[index][0], TpmsHandler.this.tireTable[index][1])) {
                        TpmsHandler.openTpmsPage(TpmsHandler.this);
                        HexFormatter.log("十分钟计时---");
                        RemovableHandler.getInstance().postDelayed(this, 600000);
                    }
                }

            }
        };

        this.playSoundTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each run first asks the sound controller (command 22, value 1); only the run
                    // where soundRepeat is 1 plays. Starting from 0 as set by parseFrame, runs
                    // starting at 0, 1 and 2 repost after one second and the run starting at 3
                    // stops, so there are four requests and one play, on the second run.
                    SoundController.getInstance().sendValues(22, new int[]{1}, (float[]) null, (String[]) null);
                    Log.d("tag", "-------申请播放提示音---");
                    if (TpmsHandler.this.soundRepeat == 1) {
                        // A loop value of 1 makes SoundPool repeat the clip once after the first
                        // play.
                        TpmsHandler.this.voicePool.play(DataState.soundId, 1.0F, 1.0F, 0, 1, 1.0F);
                        Log.d("sound", "播放提示音---");
                    }

                    ++TpmsHandler.this.soundRepeat;
                    if (TpmsHandler.this.soundRepeat > 3) {
                        return;
                    }

                    RemovableHandler.getInstance().postDelayed(this, 1000L);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        this.statusTask = new Runnable() {
            @Override
            public void run() {
                // Republishes DataState.soundId as parameter 65 each time stateBus runs this task.
                CanbusFactory.sendParam(65, DataState.soundId);
            }
        };
    }

    public static void openTpmsPage(TpmsHandler h) {
        h.launchTpmsActivity();
    }

    public static boolean checkTireState(TpmsHandler h, byte flags, byte state) {
        return h.hasWarning(flags, state);
    }

    @Override
    public void onInit() {
        this.clearTpmsDisplay();
        // Parameters 68 and 69 start at 0 and are raised to 1 by the first 0x25 and 0x22 frames;
        // 70 is set to 1 here and again on each 0x23 frame.
        CanbusFactory.sendParam(68, 0);
        CanbusFactory.sendParam(69, 0);
        CanbusFactory.sendParam(70, 1);
        this.uiLayoutId = EqState.lastTarget;

        // Up to five simultaneous streams on stream type 3, the music stream in Android's
        // AudioManager.
        this.voicePool = new SoundPool(5, 3, 5);
        this.voicePool.load(App.getInstance(), R.raw.please_mind_your_keys_cn, 1);
        this.voicePool.load(App.getInstance(), R.raw.please_mind_your_keys_en, 1);
        ChannelTable.stateBus.register(this.statusTask, 1);
    }

    @Override
    public void sendValues(int cmd, int[] iValues, float[] fValues, String[] sValues) {
        HexFormatter.log("cmdcode:" + cmd);
        int i;
        int y;
        switch (cmd) {
            case 0:
                // Without at least two values the command is dropped silently; press and release
                // times are only logged to show the hold interval.
                if (hasArrayLength(iValues, 2)) {
                    if (iValues[1] == 1) {
                        this.pressDownTime = System.currentTimeMillis();
                        HexFormatter.log("按下时间：" + this.pressDownTime);
                    } else if (iValues[1] == 0) {
                        this.pressUpTime = System.currentTimeMillis();
                        HexFormatter.log("-------抬起时间：" + this.pressUpTime + " 间隔时间：" + (this.pressUpTime - this.pressDownTime));
                    }

                    HexFormatter.log("发送空调命令：" + iValues[0] + ", 触摸状态：" + iValues[1]);
                    SerialDeviceSetup.sendMcuData(227, 129, 2, iValues[0], iValues[1]);
                    return;
                }

                return;
            case 1:
                if (hasArrayLength(iValues, 1)) {
                    SerialDeviceSetup.sendMcuData(227, 145, 1, iValues[0]);
                    return;
                }

                return;
            case 2:
                if (hasArrayLength(iValues, 3)) {
                    this.touchStatus = iValues[0];
                    i = iValues[1];
                    // Scale 1024x600 touch coordinates to 800x480
                    this.touchX = i * 800 / 1024;
                    this.touchY = ((iValues[2] * 480) / 600);
                    HexFormatter.log("发送坐标 x：" + iValues[1] + " y:" + iValues[2] + " 触摸状态：" + iValues[0]);
                    this.sendTouchPosition(iValues[0], this.touchX, this.touchY);
                    i = iValues[1];
                    // The hot zone is tested on the raw 1024x600 coordinates, e.g. a touch at
                    // (540, 560) forwards the scaled point (421, 448) and also sends camera view
                    // 0.
                    if (i >= 510 && i <= 580) {
                        y = iValues[2];
                        if (y >= 530 && y <= 580) {
                            this.sendCameraView(0);
                        }
                    }
                    return;
                }
                return;
            case 3:
                HexFormatter.log("打开360全景");
                this.sendCameraView(1);
                return;
            case 4:
                // Replays stored rows in slot order, stopping and resetting the display at the
                // first row never filled, so rows after an empty slot are not sent even if filled.
                // The 500 ms sleep after each row blocks the calling thread, up to two seconds for
                // four rows.
                for (i = 0; i < this.tireTable.length; i++) {
                    if (tireTable[i][0] == -1) {
                        this.clearTpmsDisplay();
                        return;
                    }

                    Log.d("ui", "C_CMD_UPDATE_TPMS " + i);
                    this.updateTireData(tireTable[i], true);

                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int offset2 = offset;
        // The first byte selects the frame type; payload fields are read from offset+2 onward, and
        // length is used only for the 0x23 dump.
        switch (data[offset]) {
            case 33:
                this.lastTpmsFlag = data[offset2 + 2];
                this.alarmByte2 = data[offset2 + 3];
                this.alarmByte3 = data[offset2 + 4];
                this.alarmByte4 = data[offset2 + 5];
                this.alarmByte5 = data[offset2 + 6];
                this.alarmTypeByte = data[offset2 + 7];
                this.alarmByte6 = data[offset2 + 8];
                this.batteryByte8 = data[offset2 + 9];
                CanbusFactory.sendParam(12, (this.lastTpmsFlag >> 6) & 1);
                this.tpmsMode2 = 0;
                this.tpmsMode0 = 0;
                this.tpmsMode1 = 0;
                int reverseFlag = this.lastTpmsFlag;
                // Bits 3 to 5 choose the mode flags: 0 gives mode0, 1 gives mode0 and mode1, 2
                // gives mode1, 3 gives mode1 and mode2, and 4 to 7 leave all clear. E.g. flag 0x18
                // yields 3.
                int modeFlag = (reverseFlag >> 3) & 7;
                if (modeFlag != 0) {
                    if (modeFlag != 1) {
                        if (modeFlag != 2) {
                            if (modeFlag == 3) {
                                this.tpmsMode1 = 1;
                                this.tpmsMode2 = 1;
                            }
                        } else {
                            this.tpmsMode1 = 1;
                        }
                    } else {
                        this.tpmsMode0 = 1;
                        this.tpmsMode1 = 1;
                    }
                } else {
                    this.tpmsMode0 = 1;
                }

                CanbusFactory.sendParam(13, (reverseFlag >> 5) & 1);
                // Parameter 19 takes only bits 3 and 4, while the mode flags above used bits 3 to
                // 5.
                CanbusFactory.sendParam(19, (this.lastTpmsFlag >> 3) & 3);
                CanbusFactory.sendParam(18, this.tpmsMode2);
                CanbusFactory.sendParam(16, this.tpmsMode0);
                CanbusFactory.sendParam(17, this.tpmsMode1);
                CanbusFactory.sendParam(24, (this.lastTpmsFlag >> 2) & 1);
                CanbusFactory.sendParam(14, (this.lastTpmsFlag >> 1) & 1);
                CanbusFactory.sendParam(15, this.alarmByte4 >> 5 & 1);
                CanbusFactory.sendParam(22, this.alarmByte4 & 15);
                CanbusFactory.sendParam(21, this.alarmByte5 & 15);
                CanbusFactory.sendParam(11, this.alarmTypeByte >> 3 & 1);
                return;
            case 34:
                CanbusFactory.sendParam(69, 1);
                this.lastTpmsFlag = data[offset2 + 2];
                this.alarmByte2 = data[offset2 + 3];
                int tempFlag = this.lastTpmsFlag;
                // The voice reminder starts only when the high nibble changes into 3 or 4, so
                // repeated frames with the same value do not restart it; lastTireFlag is updated
                // only after this check.
                if (lastTireFlag != ((tempFlag >> 4) & 15) && (((tempFlag >> 4) & 15) == 3 || ((tempFlag >> 4) & 15) == 4)) {
                    this.soundRepeat = 0;
                    RemovableHandler.getInstance().post(this.playSoundTask);
                }

                int tempFlag2 = this.lastTpmsFlag;
                lastTireFlag = (tempFlag2 >> 4) & 15;
                if (this.lastWarnCount != (this.alarmByte2 & 15)) {
                    HexFormatter.log(", 标志警告：" + (this.alarmByte2 & 15));
                    this.lastWarnCount = this.alarmByte2 & 15;
                }

                CanbusFactory.sendParam(63, (tempFlag2 >> 4) & 15);
                CanbusFactory.sendParam(64, this.alarmByte2 & 15);
                return;
            case 35:
                HexFormatter.dump(data, offset, length);
                CanbusFactory.sendParam(70, 1);
                this.lastTpmsFlag = data[offset2 + 2];
                this.alarmByte2 = data[offset2 + 3];
                this.alarmByte3 = data[offset2 + 4];
                this.alarmByte4 = data[offset2 + 5];
                this.alarmByte5 = data[offset2 + 6];
                this.alarmTypeByte = data[offset2 + 7];
                this.alarmByte6 = data[offset2 + 8];
                this.batteryByte8 = data[offset2 + 9];
                // This check must run before the row is overwritten below, since it compares the
                // new bytes with the stored row.
                if (this.isTireStateChanged(this.lastTpmsFlag, this.alarmByte2)) {
                    this.inAlarm = true;
                    HexFormatter.log("新的警报信息，需要提醒");
                    RemovableHandler.getInstance().post(this.alarmRunnable);
                }

                byte tireFlag = this.lastTpmsFlag;
                // E.g. flag 0x32 gives slot 2, alarm count 1 and alarm flag 1; a low nibble above
                // 3 leaves the table untouched.
                this.tireIndex = tireFlag & 15;
                this.tireAlarmCount = (tireFlag >> 5) & 7;
                this.tireAlarmFlag = (tireFlag >> 4) & 1;
                if (this.tireIndex <= 3) {
                    // Payload bytes 2 to 8 fill the row; byte 9 is kept only in batteryByte8.
                    this.tireTable[this.tireIndex][0] = tireFlag;
                    this.tireTable[this.tireIndex][1] = this.alarmByte2;
                    this.tireTable[this.tireIndex][2] = this.alarmByte3;
                    this.tireTable[this.tireIndex][3] = this.alarmByte4;
                    this.tireTable[this.tireIndex][4] = this.alarmByte5;
                    this.tireTable[this.tireIndex][5] = this.alarmTypeByte;
                    this.tireTable[this.tireIndex][6] = this.alarmByte6;
                    this.updateTireData(this.tireTable[this.tireIndex], false);
                    return;
                }

                return;
            case 36:
                int[] iArr = new int[1];
                // Big-endian 16-bit value from payload bytes 2 and 3; masking stops sign
                // extension, e.g. 0x01, 0xF4 gives 500.
                iArr[0] = (data[offset2 + 2] << 8) & 0xff00 | data[offset2 + 3] & 0xff;
                CanbusFactory.sendParam(7, iArr);
                return;
            case 37:
                this.lastTpmsFlag = data[offset2 + 2];
                CanbusFactory.sendParam(68, 1);
                // High nibble goes to parameter 66, low nibble to 67.
                CanbusFactory.sendParam(66, (this.lastTpmsFlag >> 4) & 15);
                CanbusFactory.sendParam(67, this.lastTpmsFlag & 15);
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit's registration and cancels any pending alarm repeat.
        ChannelTable.stateBus.unregister(this.statusTask);
        RemovableHandler.getInstance().removeCallbacks(this.alarmRunnable);
    }

    public final void sendTouchPosition(int touchStatus, int x, int y) {
        // Packs the touch state into the high nibble of one byte and x, y as big-endian 16-bit
        // pairs, e.g. x 421 becomes 0x01, 0xA5.
        SerialDeviceSetup.sendMcuData(227, 130, 6, 0, touchStatus << 4, (byte) ((x >> 8) & 255), (byte) (x & 255), (byte) ((y >> 8) & 255), (byte) (y & 255));
    }

    public String getTopActivityClass() {
        // Only the first task's top activity is used; any exception, such as a task without a top
        // activity, is printed and yields null.
        List<ActivityManager.RunningTaskInfo> tasks = SystemServices.getActivityManager().getRunningTasks(2);
        if (tasks != null && tasks.size() > 0) {
            try {
                return (tasks.get(0)).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public final boolean hasArrayLength(int[] iValues, int length) {
        if (iValues == null || iValues.length < length) {
            return false;
        }

        return true;
    }

    public final boolean isTireStateChanged(byte flags, byte state) {
        // Slots above 3 are never stored, so they never count as changed.
        if ((flags & 15) > 3) {
            return false;
        }

        int slot = flags & 3;
        // This aliases the row, so after parseFrame overwrites it lastTireState shows the new
        // bytes.
        this.lastTireState = this.tireTable[slot];
        // A first fill or a change in flag or state byte raises an alarm only if the new values
        // themselves warn; a change from warning to normal returns false.
        if (this.tireTable[slot][0] == -1 || flags != lastTireState[0] || state != lastTireState[1]) {
            if (this.tireTable[slot][0] == -1) {
                HexFormatter.log("-----------第一次赋值");
            } else {
                HexFormatter.log("------------状态发生改变");
            }

            return hasWarning(flags, state);
        }

        return false;
    }

    public final boolean hasWarning(byte flags, byte state) {
        boolean systemWarning;
        // Each field is masked after shifting, so sign extension of the byte does not leak in;
        // e.g. state 0x44 gives battery level 1 and pressure level 1, both warnings.
        systemWarning = isSystemWarning((flags >> 5) & 7);
        boolean batteryWarning;
        batteryWarning = isBatteryWarning((state >> 6) & 3);
        boolean temperatureWarning;
        temperatureWarning = isTemperatureWarning((state >> 4) & 3);
        boolean pressureWarning;
        pressureWarning = isPressureWarning((state >> 2) & 3);
        boolean leakWarning;
        leakWarning = isLeakWarning(state & 3);
        HexFormatter.log("系统状态：" + systemWarning + " 电池电量：" + batteryWarning + " 温度：" + temperatureWarning + " 胎压：" + pressureWarning + " 是否漏气：" + leakWarning);
        return systemWarning || batteryWarning || temperatureWarning || pressureWarning || leakWarning;
    }

    public final boolean isPressureWarning(int level) {
        return level == 1 || level == 2;
    }

    public final boolean isTemperatureWarning(int level) {
        return level == 1 || level == 2;
    }

    public final boolean isBatteryWarning(int level) {
        return level == 1;
    }

    public final boolean isLeakWarning(int level) {
        return level == 1 || level == 2;
    }

    public final boolean isSystemWarning(int level) {
        return level == 2;
    }

    public final void clearTpmsDisplay() {
        // Resets to -1 the four parameters that updateTireData publishes.
        CanbusFactory.sendParam(52, -1);
        CanbusFactory.sendParam(53, -1);
        CanbusFactory.sendParam(62, -1);
        CanbusFactory.sendParam(71, -1);
    }

    public void sendCameraView(int open) {
        if (open != 0) {
            // Any nonzero argument sends opcode 121, zero sends 120.
            SerialDeviceSetup.sendMcuData(1, 0, 121);
        } else {
            SerialDeviceSetup.sendMcuData(1, 0, 120);
        }
    }

    public final boolean updateTireData(byte[] tire, boolean fromRequest) {
        // A null row or one shorter than seven bytes publishes nothing.
        if (tire != null && tire.length >= 7) {
            this.tireIndex = tire[0] & 15;
            // Bits 4-5, 2-3 and 6-7 of the state byte become powerLevel, rightHeight and
            // leftHeight.
            this.powerLevel = tire[1] >> 4 & 3;
            this.rightHeight = tire[1] >> 2 & 3;
            this.leftHeight = tire[1] >> 6 & 3;
            // Parameter 71 always gets flag and state bytes as one 16-bit value, even when the
            // gate below skips the rest.
            CanbusFactory.sendParam(71, (tire[0] << 8 & 0xff00) | tire[1] & 255);
            // Alarm count 1 or 2, or alarm flag 1, from the latest 0x23 frame suppresses
            // publishing and returns false.
            if (this.tireAlarmCount != 1 && this.tireAlarmCount != 2 && this.tireAlarmFlag != 1) {
                // Each packed value puts the slot at bit 24 and a 2-bit level at bit 16, then a
                // 12-bit reading from a full byte plus the next byte's high nibble; e.g. tire[4]
                // 0x12 and tire[5] 0x30 give 0x123.
                CanbusFactory.sendParam(52, this.tireIndex << 24 | this.powerLevel << 16 | ((tire[4] & 255) << 4 | (tire[5] & 240) >> 4));
                CanbusFactory.sendParam(53, this.tireIndex << 24 | this.rightHeight << 16 | (tire[2] & 255) << 4 | (tire[3] & 240) >> 4);
                CanbusFactory.sendParam(62, this.tireIndex << 24 | this.leftHeight << 16 | tire[6] & 255);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask, int param) {
        // Masks 0 to 72 are answered from CanBusState.slotValues; others get no reply.
        if (mask >= 0 && mask < 73) {
            ModuleCallbackList.sendInts(request, mask, CanBusState.slotValues[mask]);
        }

    }

    @Override
    public ModuleData queryState(int cmd, int[] iValues, float[] fValues, String[] sValues) {
        // Returns null for every query.
        return null;
    }

    public final void launchTpmsActivity() {
        // Launches only if the tire pressure activity is not already on top; a null top class
        // compares unequal, so it launches.
        if (!"com.valdetra.canbus.lianyun.ActivityTpms".equals(this.getTopActivityClass())) {
            HexFormatter.log("=====================跳转胎压界面");
            Intent tpmsIntent = new Intent();
            tpmsIntent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.canbus.lianyun.ActivityTpms"));
            AppLauncher.startActivityFlagged(tpmsIntent);
            // tpmsTimeOffset flips between 0 and 1 on each launch and is published as parameter
            // 72, so every launch changes that value.
            if (this.tpmsTimeOffset == 0) {
                this.tpmsTimeOffset = 1;
            } else {
                this.tpmsTimeOffset = 0;
            }

            CanbusFactory.sendParam(72, this.tpmsTimeOffset);
        } else {
            HexFormatter.log("已经在胎压界面");
        }
    }

}
