/*
 * Decodes frames for one vehicle bus into key events, parameter updates, radar levels, an outside
 * reading and right-camera control, and sends a clock frame plus a short burst of MCU writes after
 * ACC-on. onInit restores the saved mode, queues timeSyncTask and hooks resetTask to ACC-on, and
 * onRelease undoes all three. parseFrame dispatches on the type byte at offset and reads payload
 * bytes from offset+2 on. The static mode field is changed only through setMode, which clamps it,
 * publishes it as parameter 98 and saves it. Status frames use mode to decide whether the right
 * camera follows the bus.
 */
package module.canbus;

import app.canbus.*;

import module.main.EventMain;
import util.ModuleCallbackList;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.res.Configuration;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import util.JumpPage;
import util.SharedPreferencesHelper;
import app.canbus2.BusSender;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.canbus.analysis.HandlerAnalysis;
import base.event.KeyEventManager;
import app.DataApp;

public class CAR_0151_DAOJUN_XP1_BYDS6 extends BaseModule {
    public static int mode;
    /**
     * Row in KeyCanKeyTable of the direction key that is held, or 255 when none is held, so a
     * release frame with no stored row sends nothing.
     */
    public int TemCanKey = 255;
    public int CanKey = 0;
    /**
     * Pairs of {bus code, key code} for type-6 frames: a lookup matches column 0 and sends the
     * value in column 1.
     */
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 33}, new int[]{4, 32}, new int[]{5, 0}, new int[]{6, 29}, new int[]{7, 12}, new int[]{8, 1}, new int[]{9, 21}};
    /**
     * Held-row marker like TemCanKey, but for KeyCanKeyTable2 and type-1 frames.
     */
    public int TemCanKey2 = 255;
    public int CanKey2 = 0;
    /**
     * Pairs of {bus code, key code} for type-1 steering-wheel frames. Codes 39, 40, 41, 48 and 49
     * are not listed here; the switch routes them to key events instead.
     */
    public int[][] KeyCanKeyTable2 = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 2}, new int[]{36, 18}, new int[]{37, 26}};
    /**
     * Last byte 5 seen in a type-4 frame, so the right camera reacts only when that byte changes.
     */
    public int lastValue = 0;
    public SharedPreferencesHelper prefs;
    public final int type = 1;
    /**
     * Runs left in the post-ACC burst. countdownTask sends while the decremented value is still
     * above zero, and both tasks put it back to 5 so the next ACC-on starts a full run.
     */
    public byte countdown = 5;

    public CAR_0151_DAOJUN_XP1_BYDS6() {
        // Preferences are stored under the class's simple name, and slot 1 holds the mode.
        this.prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    }

    @Override
    public void onInit() {
        this.prefs.addTick();
        // Restores the saved mode, 0 if none is stored, and setMode publishes it again as
        // parameter 98.
        setMode(this.prefs.get(1, 0));

        // timeSyncTask goes on queue J, and onRelease must remove it from the same queue.
        CanbusFactory.addToQueueJ(this.timeSyncTask);

        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.screenMode = 1;
        this.settings.flagOne = 1;
        this.settings.flagTwo = 1;
        this.settings.delay = 0;

        // This second group of assignments overwrites the first, so screenMode and flagTwo end at
        // 0 and flagOne at 1.
        this.settings.screenMode = 0;
        this.settings.flagOne = 1;
        this.settings.flagTwo = 0;
        this.settings.landscape = 1;
        // landscape stays 1 unless the app's current configuration reports portrait.
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.settings.landscape = 0;
        }

        // Every ACC-on runs resetTask, which starts a fresh countdownTask burst.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
    }

    @Override
    public void cmd(int which, int[] iArray, float[] fArray, String[] sArray) {
        // Alias 0 forwards two values to the MCU and alias 1 changes the mode. Other aliases are
        // ignored.
        switch (which) {
            case 0:
                // Reads two entries without checking, so alias 0 needs an array of at least two
                // values.
                ToolkitDev.writeMcu(227, -125, 2, iArray[0], iArray[1]);
                break;
            case 1:
                // A null or empty array for alias 1 leaves the mode unchanged.
                if (iArray != null && iArray.length > 0) {
                    setMode(iArray[0]);
                    break;
                }
        }
    }

    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // Posts countdownTask and then resets countdown to 5, so a burst that is still running
            // restarts its count.
            CanCommands.BusSender.post(CAR_0151_DAOJUN_XP1_BYDS6.this.countdownTask);
            countdown = 5;
        }
    };
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The pre-decrement means the runs see 4, 3, 2 and 1 and send four writes. The fifth
            // run reaches 0, removes the task from the one-second tick and resets the count for
            // the next ACC-on.
            if (--countdown > 0) {
                ToolkitDev.writeMcu(227, 133, 2, 1, 1);
            } else {
                HandlerAnalysis.remove1STick(countdownTask);
                countdown = 5;
            }
        }
    };

    @Override
    public void parseFrame(byte[] data, int offset, int dataLength) {
        int val;
        int num;

        // The type byte sits at offset. Byte offset+1 is not read here, and each case reads its
        // data from offset+2 on.
        switch (data[offset + 0]) {
            case 1: // key control
                // Type 1: byte 2 is the key code and byte 3 the key state, where 1 is press and 0
                // is release.
                CanKey2 = data[offset + 2] & 0xFF;

                // vk starts at the table length to mean "no match". A matched nonzero code is also
                // stored in TemCanKey2 so that the release frame can find it later.
                int vk = KeyCanKeyTable2.length;
                int keyState;
                for (int k = 0; k < KeyCanKeyTable2.length; k++) {
                    if (CanKey2 == KeyCanKeyTable2[k][0]) {
                        vk = k;
                        if (CanKey2 != 0) {
                            TemCanKey2 = k;
                        }
                        break;
                    }
                }

                // 部分按键分发给其他APP (dvr/360)
                switch (CanKey2) {
                    // Codes 39, 40, 41, 48 and 49 become key events only when the 360 camera is
                    // enabled, and only on press; releases are dropped. Code 39 picks event 614
                    // when the four-camera app is in front and 601 otherwise.
                    case 39:
                        if (CanbusFactory.isCamera360Enabled()) {
                            keyState = data[offset + 3] & 0xFF;
                            if (keyState == 1) {
                                if (JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                    KeyEventManager.getInstance().disphandleEvent(614);
                                } else {
                                    KeyEventManager.getInstance().disphandleEvent(601);
                                }
                            }
                        }
                        break;

                    case 40:
                        if (CanbusFactory.isCamera360Enabled()) {
                            keyState = data[offset + 3] & 0xFF;
                            if (keyState == 1) {
                                KeyEventManager.getInstance().disphandleEvent(595);
                            }
                        }
                        break;

                    case 41:
                        if (CanbusFactory.isCamera360Enabled()) {
                            keyState = data[offset + 3] & 0xFF;
                            if (keyState == 1) {
                                KeyEventManager.getInstance().disphandleEvent(596);
                            }
                        }
                        break;

                    case 48:
                        if (CanbusFactory.isCamera360Enabled()) {
                            keyState = data[offset + 3] & 0xFF;
                            if (keyState == 1) {
                                KeyEventManager.getInstance().disphandleEvent(591);
                            }
                        }
                        break;

                    case 49:
                        if (CanbusFactory.isCamera360Enabled()) {
                            keyState = data[offset + 3] & 0xFF;
                            if (keyState == 1) {
                                KeyEventManager.getInstance().disphandleEvent(592);
                            }
                        }
                        break;

                    // Other codes use the table. A press sends the mapped key with 0. A release
                    // sends 1 for the row stored at press time and then clears it. For example,
                    // code 3 pressed matches row 2 and sends key 3 with 0; the release then sends
                    // key 3 with 1, even if the release frame carries code 0.
                    default:
                        keyState = data[offset + 3] & 0xFF;
                        if (keyState == 1) {
                            if (vk < KeyCanKeyTable2.length) {
                                CanCommands.BusSender.sendKey(KeyCanKeyTable2[vk][1], 0);
                            }
                        } else if (keyState == 0) {
                            if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 255) {
                                CanCommands.BusSender.sendKey(KeyCanKeyTable2[TemCanKey2][1], 1);
                            }
                            TemCanKey2 = 255;
                        }
                }

                break;

            case 2: // air control
                // Type 2: byte 2 holds two nibbles, bytes 3 and 4 hold the left and right values,
                // byte 5 holds the bit flags decoded below, byte 6 two more flags and byte 7 the
                // value passed to tempOut.
                int leftSeatHeat = data[offset + 2];
                int rightSeatHeat = data[offset + 5];
                int extraFlags = data[offset + 6];

                CanbusFactory.sendParam(21, (leftSeatHeat >> 0) & 0x0F);
                // The high nibble of byte 2 picks a combination of parameters 18, 20 and 65. For
                // example, 2 sets 18 and 20 to 1 and 65 to 0, 6 sets 65 to 2, and any value
                // outside 1–6 clears all three.
                switch ((leftSeatHeat >> 4) & 0x0F) {
                    case 1:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(65, 0);
                        break;
                    case 2:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(65, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(65, 0);
                        break;
                    case 4:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(65, 1);
                        break;
                    case 5:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(65, 1);
                        break;
                    case 6:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(65, 2);
                        break;
                    default:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(65, 0);
                }

                int ldValue = data[offset + 3];
                int rdValue = data[offset + 4];
                // When this system property is true, bytes 3 and 4 swap sides before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    ldValue = data[offset + 4];
                    rdValue = data[offset + 3];
                }

                // Bits 1–6 are multiplied by 10, and bit 0 adds 5. For example, 0x2B gives 21,
                // then 210, then 215.
                val = ((ldValue >> 1) & 0x3F) * 10;
                if (((ldValue >> 0) & 0x01) == 1) {
                    val += 5;
                }
                CanbusFactory.sendParam(27, val);

                // When lastSource equals 458903, parameter 28 repeats the left value instead of
                // decoding the right byte.
                if (CanBusState.lastSource == 458903) {
                    CanbusFactory.sendParam(28, val);
                } else {
                    val = ((rdValue >> 1) & 0x3F) * 10;
                    if (((rdValue >> 0) & 0x01) == 1) {
                        val += 5;
                    }
                    CanbusFactory.sendParam(28, val);
                }

                // Bits 0–1 of byte 5 go to parameter 11: 2 sends 1, 3 sends 2, and 0 or 1 send 0.
                val = (rightSeatHeat >> 0) & 0x03;
                switch (val) {
                    case 0:
                        CanbusFactory.sendParam(11, 0);
                        break;
                    case 1:
                        CanbusFactory.sendParam(11, 0);
                        break;
                    case 2:
                        CanbusFactory.sendParam(11, 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(11, 2);
                        break;
                    default:
                        CanbusFactory.sendParam(11, 0);
                }
                // Bits 2–3 go to parameter 12: 1 sends 1, 0 or 2 send 0, and 3 leaves parameter 12
                // as it was.
                val = (rightSeatHeat >> 2) & 0x03;
                switch (val) {
                    case 0:
                        CanbusFactory.sendParam(12, 0);
                        break;
                    case 1:
                        CanbusFactory.sendParam(12, 1);
                        break;
                    case 2:
                        CanbusFactory.sendParam(12, 0);
                        break;
                    case 3:
                        break;
                }
                // A set bit 4 forces parameter 65 to 1 after the high-nibble switch, replacing
                // what that switch sent. A clear bit leaves it alone.
                val = (rightSeatHeat >> 4) & 0x01;
                if (val == 1) {
                    CanbusFactory.sendParam(65, 1);
                }

                CanbusFactory.sendParam(14, (rightSeatHeat >> 5) & 0x01);
                CanbusFactory.sendParam(13, (rightSeatHeat >> 6) & 0x01);
                CanbusFactory.sendParam(16, (rightSeatHeat >> 7) & 0x01);

                CanbusFactory.sendParam(53, (extraFlags >> 0) & 0x01);
                CanbusFactory.sendParam(99, (extraFlags >> 1) & 0x01);

                // Byte 7 is a signed count. A negative count gives 1000 minus ten times its size,
                // and a positive one gives 1000 plus ten times it. For example, 0xF6 has size 10
                // and gives 900, while 25 gives 1250.
                if (CanBusState.isEnabled()) {
                    int steer = data[offset + 7] & 0xFF;
                    if ((steer & 0x80) != 0) {
                        steer = (1000 - (10 * (((~steer) + 1) & 0x7F)));
                        HandlerMain.tempOut(steer);
                    } else {
                        steer = (steer * 10) + 1000;
                        HandlerMain.tempOut(steer);
                    }
                }

                break;

            case 3: // radar
                if (CanBusState.isEnabled()) {
                    // Bytes 2–5 are the rear sensors and bytes 6–9 the front sensors, each passed
                    // through toCanCode.
                    HandlerMain.radarRl(toCanCode(data[offset + 2]) & 0xFF);
                    HandlerMain.radarRml(toCanCode(data[offset + 3]) & 0xFF);
                    HandlerMain.radarRmr(toCanCode(data[offset + 4]) & 0xFF);
                    HandlerMain.radarRr(toCanCode(data[offset + 5]) & 0xFF);
                    HandlerMain.radarFl(toCanCode(data[offset + 6]) & 0xFF);
                    HandlerMain.radarFml(toCanCode(data[offset + 7]) & 0xFF);
                    HandlerMain.radarFmr(toCanCode(data[offset + 8]) & 0xFF);
                    HandlerMain.radarFr(toCanCode(data[offset + 9]) & 0xFF);
                }
                break;

            case 4: // status bits, right camera switch
                // Type 4: bits 0–5 of byte 3 go to parameters 1, 2, 3, 4, 5 and 0. Bits 0 and 1
                // swap targets when reverseFlag is nonzero.
                val = data[offset + 3];

                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (val >> 0) & 0x01);
                    CanbusFactory.sendParam(2, (val >> 1) & 0x01);
                } else {
                    CanbusFactory.sendParam(1, (val >> 1) & 0x01);
                    CanbusFactory.sendParam(2, (val >> 0) & 0x01);
                }
                CanbusFactory.sendParam(3, (val >> 2) & 0x01);
                CanbusFactory.sendParam(4, (val >> 3) & 0x01);
                CanbusFactory.sendParam(5, (val >> 4) & 0x01);
                CanbusFactory.sendParam(0, (val >> 5) & 0x01);

                // In mode 1, byte 5 drives the right camera, but only when it differs from
                // lastValue. A value of 16 opens the camera unless it is already in front; any
                // other value refreshes it if it is in front.
                if (mode == 1) {
                    val = data[offset + 5];
                    if (lastValue != val) {
                        lastValue = val;
                        if (lastValue == 16) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        } else {
                            if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.refreshRightCamera();
                            }
                        }
                    }
                }
                break;

            case 6: // key direction
                // Type 6: byte 2 is the direction code, and byte 3 is a repeat count for codes 1–4
                // or a press/release state for the others.
                keyState = data[offset + 2];
                ldValue = data[offset + 3];

                CanKey = keyState & 0xFF;

                vk = KeyCanKeyTable.length;
                for (int k = 0; k < KeyCanKeyTable.length; k++) {
                    if (CanKey == KeyCanKeyTable[k][0]) {
                        vk = k;
                        if (CanKey != 0) {
                            TemCanKey = k;
                        }
                        break;
                    }
                }
                // Codes 1–4 send byte 3's count of press events and then one release. For example,
                // code 1 with count 3 sends key 7 with 0 three times and then key 7 with 1; a
                // count of 0 sends only the release.
                switch (CanKey) {
                    case 1:
                        num = (ldValue & 0xFF);
                        for (int i = 0; i < num; i++) {
                            CanCommands.BusSender.sendKey(7, 0);
                        }
                        CanCommands.BusSender.sendKey(7, 1);
                        break;
                    case 2:
                        num = (ldValue & 0xFF);
                        for (int i = 0; i < num; i++) {
                            CanCommands.BusSender.sendKey(8, 0);
                        }
                        CanCommands.BusSender.sendKey(8, 1);
                        break;
                    case 3:
                        num = (ldValue & 0xFF);
                        for (int i = 0; i < num; i++) {
                            CanCommands.BusSender.sendKey(31, 0);
                        }
                        CanCommands.BusSender.sendKey(31, 1);
                        break;
                    case 4:
                        num = (ldValue & 0xFF);
                        for (int i = 0; i < num; i++) {
                            CanCommands.BusSender.sendKey(30, 0);
                        }
                        CanCommands.BusSender.sendKey(30, 1);
                        break;
                    // Other codes handle byte 3 as a press or release state, the same way type-1
                    // frames do, but with KeyCanKeyTable and TemCanKey.
                    default:
                        keyState = ldValue & 0xFF;
                        if (keyState == 1) {
                            if (vk < KeyCanKeyTable.length) {
                                CanCommands.BusSender.sendKey(KeyCanKeyTable[vk][1], 0);
                            }
                        } else if (keyState == 0) {
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                                CanCommands.BusSender.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 255;
                        }
                }
                break;

            case 38: // steer
                // Type 38: byte 2 is the low part and byte 3 the high part of the steering angle,
                // passed with fixed constants to the factory helper.
                byte angleLsb = data[offset + 2];
                byte angleMsb = data[offset + 3];
                CanbusFactory.sendSteerAngleDelta(angleLsb, angleMsb, 7575, false, 6440);
                break;

            case 59:
                // Type 59 acts only on subtype 6: byte 3 equal to 1 arms the back car, and any
                // other value disarms it.
                if (data[offset + 2] == 6) {
                    if (data[offset + 3] == 1) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        // Removes everything onInit set up, plus any running countdownTask burst, so nothing fires
        // after release.
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        HandlerAnalysis.remove1STick(this.countdownTask);
    }

    /**
     * Clamps to 0–1 (−3 becomes 0, 5 becomes 1) and then publishes parameter 98. The value is
     * saved only when it differs from slot 1, which avoids needless writes.
     */
    public final void setMode(int set) {
        if (set < 0) {
            set = 0;
        } else if (set > 1) {
            set = 1;
        }
        mode = set;

        CanbusFactory.sendParam(98, mode);

        if (this.prefs.get(1, 0) != mode) {
            this.prefs.putDelay(1, mode);
        }
    }

    @Override
    public void register(final IModuleCallback request, final int index, int mask) {
        // Indexes outside 0–99 are ignored, and valid ones are answered from
        // CanBusState.slotValues.
        if (index >= 0 && index < 100) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Maps a sensor code to a display level: 1 gives 0, 2 gives 5, 3 gives 9, and anything else, 0
     * included, gives 10.
     */
    public final int toCanCode(int canValue) {
        switch (canValue) {
            case 1:
                return 0;
            case 2:
                return 5;
            case 3:
                return 9;
        }

        return 10;
    }

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Time counts months from 0, so one is added, and the year is sent as an offset from
            // 2000. Every field is cast to a byte, and weekDay counts from Sunday as 0.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            ToolkitDev.writeMcu(227, -124, 7,
                    (byte) (now.year - 2000),
                    (byte) (now.month + 1),
                    (byte) now.monthDay,
                    (byte) now.hour,
                    (byte) now.minute,
                    (byte) now.second,
                    (byte) now.weekDay);
        }
    };

}
