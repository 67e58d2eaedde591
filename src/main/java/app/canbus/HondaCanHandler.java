/*
 * Decodes one vehicle bus protocol into module parameters, key events, radar distances and text,
 * and keeps a steering-key level in preferences and the MCU. parseFrame reads the function code at
 * offset+1 and routes each frame type to CanbusFactory, CanbusKeys or HandlerMain. Key and knob
 * frames rely on state kept between frames (last matched table row, step counts, a repeat
 * counter), so frames must arrive in order. onInit registers the ACC-on and app-id listeners and
 * restores the level, and onRelease removes them again.
 */
package app.canbus;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import app.App;
import app.canbus2.CanbusKeys;
import module.canbus.analysis.TypeWC2_Data;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

public class HondaCanHandler extends BaseModule {

    /**
     * Static, so every instance shares one level; setLevel writes it and cmd 1005 and onInit feed
     * it.
     */
    public static int level = 0;

    // Frame 0x16 lookup table
    public final int[] valueTable = {
            600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000,
    };

    /**
     * Most recent frame code from a 0x11 frame, matched against the first column of keyTable.
     */
    public int lastKey = 0xFF;

    // Frame 0x11 key mapping table [frame code, key code]
    public int[][] keyTable = {
            {0x01, 0x07},
            {0x02, 0x08},
            {0x04, 0x0D},
            {0x05, 0x12},
            {0x06, 0x1A},
            {0x08, 0x03},
            {0x09, 0x04},
            {0x0A, 0x02},
            {0x10, 0x06},
    };

    /**
     * Most recent frame code from a 0x21 frame, matched against the first column of codeTable.
     */
    public int lastCode = 0xFF;

    // Frame 0x21 key mapping table [frame code, key code]
    public int[][] codeTable = {
            {0x01, 0x00},
            {0x02, 0x03},
            {0x03, 0x04},
            {0x06, 0x06},
            {0x08, 0x36},
            {0x0A, 0x28},
            {0x0B, 0x29},
            {0x0C, 0x2A},
            {0x0D, 0x2B},
            {0x0E, 0x2C},
            {0x0F, 0x2D},
            {0x10, 0x10},
            {0x16, 0x1D},
            {0x17, 0x1E},
            {0x18, 0x1F},
            {0x2C, 0x02},
            {0x2F, 0x09},
            {0x31, 0x0E},
            {0x37, 0x01},
            {0x3D, 0x36},
            {0x47, 0x4A},
            {0x48, 0x4B},
            {0x4B, 0x15},
            {0x4C, 0x12},
            {0x61, 0x3F},
    };

    /**
     * Last absolute step count seen for knob 1 (leftSteps) and knob 2 (rightSteps); 0x22 frames
     * send only the difference from these.
     */
    public int leftSteps = 0;
    public int rightSteps = 0;
    /**
     * Zeroes both step counts so the next knob frame is measured from 0.
     */
    public Runnable resetSteps = new Runnable() {

        @Override
        public void run() {
            leftSteps = 0;
            rightSteps = 0;
        }
    };

    /**
     * Last app id that modeRunnable acted on; 0xFF makes the first notification count as a change.
     */
    public int lastMode = 0xFF;
    /**
     * Row of keyTable whose key was sent with 0 and still awaits the matching 1; 0xFF means none.
     */
    public int eIndex = 0xFF;
    /**
     * Row of codeTable held between a 0x21 frame with state 1 and one with state 0; 0xFF means
     * none.
     */
    public int hIndex = 0xFF;
    public final int channel;

    /**
     * Runs on app-id notifications, and only does anything when the id differs from lastMode.
     */
    public Runnable modeRunnable = new Runnable() {

        @Override
        public void run() {
            // Entering id 13 writes 0x07; leaving 13 for another id writes 0x05; switches between
            // two other ids write nothing.
            if (lastMode != DataMain.sAppId) {
                if (DataMain.sAppId != 13) {
                    if (lastMode == 13) {
                        ToolkitDev.writeMcu(227, 2, 243, 1, 0x05);
                    }
                } else {
                    ToolkitDev.writeMcu(227, 2, 243, 1, 0x07);
                }

                lastMode = DataMain.sAppId;
            }
        }
    };
    /**
     * Ticks left before countdownTask removes itself.
     */
    public int holdCounter = 0;
    /**
     * Registered for ACC-on: starts a 5-tick countdown and clears both knob step counts, so the
     * first knob frame after ACC-on is compared with 0.
     */
    public Runnable startTask = new Runnable() {

        @Override
        public void run() {
            CanbusKeys.addTimer(countdownTask);
            holdCounter = 5;
            leftSteps = 0;
            rightSteps = 0;
        }
    };
    /**
     * Timer callback: after 5 runs it unregisters itself and resets holdCounter to 5 for the next
     * ACC-on.
     */
    public Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            if (-- holdCounter <= 0) {
                CanbusKeys.removeTimer(countdownTask);
                holdCounter = 5;
            }
        }
    };
    /**
     * Non-zero while a 0x11 key is in its repeat window; 0x11 press frames send a key only while
     * it is 0.
     */
    public byte delayCounter = 0;
    /**
     * Counts its own runs and, once the count passes 5, removes itself and reopens the window for
     * the next key.
     */
    public Runnable delayedTask = new Runnable() {

        @Override
        public void run() {
            if(++delayCounter > 5){
                CanbusKeys.removeTask(delayedTask);
                delayCounter = 0;
            }
        }
    };
    /**
     * Preferences keyed by this class's simple name; key 1 holds the persisted level.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 0x20);

    public HondaCanHandler() {
        channel = 1;
    }

    /**
     * Sets the bus settings, subscribes to ACC-on, restores the persisted level (0 when none is
     * stored) and, only when lockState is 108, subscribes modeRunnable.
     */
    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.port = 1;
        settings.body = 0;
        settings.air = 0;
        settings.mcu = 0;
        settings.init = 0;

        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        // addTick here is paired with removeTick in onRelease.
        mSph.addTick();

        setLevel(mSph.get(1, 0));

        if (CanBusState.lockState == 108) {
            EventMain.NE_APP_ID.addNotify(modeRunnable, 1);
        }
    }

    /**
     * Undoes every registration onInit may have made and stops a countdown still running.
     */
    @Override
    public void onRelease() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanbusKeys.removeTimer(countdownTask);
        EventMain.NE_APP_ID.removeNotify(modeRunnable);
    }

    /**
     * Sends a subscriber the current value of slot module; module numbers outside 0 to 134 are
     * ignored.
     */
    @Override
    public void register(IModuleCallback callback, int module, int mask) {
        if (module >= 0 && module < 135) {
            ModuleCallbackList.update(callback, module, CanBusState.slotValues[module]);
        }
    }

    /**
     * No queries are answered; every call returns null.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Only command 1005 is handled; any other command is ignored.
     */
    @Override
    public void cmd(int cmd, int[] iParam, float[] fParam, String[] sParam) {
        switch (cmd) {
            case 1005: {
                if (iParam != null && iParam.length > 0) {
                    // Shifts the incoming value up by one and clamps it to 1..3: 0 becomes 1, 2
                    // becomes 3, 7 stays 7 and is clamped to 3, -5 becomes -4 and is clamped to 1.
                    if (iParam[0] <= 2) {
                        iParam[0] ++;
                    }

                    if (iParam[0] < 1) {
                        iParam[0] = 1;
                    } else if (iParam[0] > 3) {
                        iParam[0] = 3;
                    }

                    setLevel(iParam[0]);
                }
                break;
            }
        }
    }

    /**
     * Frames shorter than the highest offset a case reads cause an out-of-bounds exception,
     * because no case checks dataSize.
     */
    @Override
    public void parseFrame(final byte[] data, int offset, int dataSize) {
        byte function = data[offset + 1];
        switch (function) {
            case 0x21: {
                // Byte 2 is the button code and byte 3 its state (1 or 0).
                int a = data[offset + 2] & 0xFF;
                int b = data[offset + 3] & 0xFF;
                lastCode = a & 0xFF;
                int index;
                // When nothing matches, index ends at codeTable.length, which the send below
                // treats as no key.
                for (index = 0; index < codeTable.length; index++) {
                    if (lastCode != codeTable[index][0]) {
                        continue;
                    }

                    // hIndex is kept from an earlier frame when this frame matches nothing, so a
                    // later state 0 frame still ends the earlier key.
                    if (lastCode != 0) {
                        hIndex = index;
                    }
                    break;
                }

                switch (lastCode) {
                    case 0x61: {
                        // Code 0x61 opens the car CD screen instead of sending a key
                        if ((b & 0xFF) == 1) {
                            launchSettingsActivity();
                        }
                        break;
                    }
                    default: {
                        b &= 0xFF;
                        if (b == 1) {
                            // State 1 sends the matched key with 0; unknown codes send nothing.
                            if (index < codeTable.length) {
                                CanbusKeys.sendKey(codeTable[index][1], 0);
                            }
                        } else if (b == 0) {
                            // State 0 sends the held key with 1 even when this frame carries
                            // another code, then clears hIndex so a second state 0 frame sends
                            // nothing.
                            if (hIndex < codeTable.length && hIndex != 0xFF) {
                                CanbusKeys.sendKey(codeTable[hIndex][1], 1);
                            }
                            hIndex = 0xFF;
                        }
                    }
                }
                break;
            }
            case 0x12: {
                // Byte 4 bits 7 to 2 become params 1, 2, 3, 4, 5 and 0; e.g. 0x84 sets params 1
                // and 0 when reverseFlag is 0.
                int doors = data[offset + 4];

                // A non-zero reverseFlag swaps which of bits 7 and 6 goes to params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, doors >> 7 & 1);
                    CanbusFactory.sendParam(2, doors >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, doors >> 6 & 1);
                    CanbusFactory.sendParam(2, doors >> 7 & 1);
                }

                CanbusFactory.sendParam(3, doors >> 5 & 1);
                CanbusFactory.sendParam(4, doors >> 4 & 1);
                CanbusFactory.sendParam(5, doors >> 3 & 1);
                CanbusFactory.sendParam(0, doors >> 2 & 1);
                break;
            }
            case 0x11: {
                // Byte 4 is the key code and byte 5 non-zero marks it as held.
                int keyCode = data[offset + 4] & 0xFF;
                lastKey = keyCode;
                int index = 0;

                for (index = 0; index < keyTable.length; index++) {
                    if (lastKey != keyTable[index][0]) {
                        continue;
                    }

                    if (lastKey != 0) {
                        eIndex = index;
                    }
                    break;
                }

                // A held known key is sent with 0 once, then delayedTask blocks further sends
                // until it has run 6 times or the key is let go.
                if (lastKey != 0 && (data[offset + 5] & 0xFF) != 0) {
                    if (index < keyTable.length && delayCounter == 0) {
                        delayCounter++;
                        CanbusKeys.sendKey(keyTable[index][1], 0);
                        CanbusKeys.addTask(delayedTask);
                    }
                } else {
                    // Letting go sends the stored key with 1, cancels the repeat window and clears
                    // eIndex; with no stored key only eIndex is cleared.
                    if (eIndex != 0xFF) {
                        CanbusKeys.sendKey(keyTable[eIndex][1], 1);
                        CanbusKeys.removeTask(delayedTask);
                        delayCounter = 0;
                    }

                    eIndex = 0xFF;
                }
                break;
            }
            case 0x17: {
                // Six big-endian values, alternately 3 and 2 bytes wide; e.g. bytes 01 02 03 at
                // offset+2..4 give 0x010203 = 66051 for param 0x6E.
                CanbusFactory.sendParam(0x6E, (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 8 | (data[offset + 4] & 0xFF));
                CanbusFactory.sendParam(0x6F, (data[offset + 5] & 0xFF) << 8 | (data[offset + 6] & 0xFF));
                CanbusFactory.sendParam(0x70, (data[offset + 7] & 0xFF) << 16 | (data[offset + 8] & 0xFF) << 8 | (data[offset + 9] & 0xFF));
                CanbusFactory.sendParam(0x71, (data[offset + 10] & 0xFF) << 8 | (data[offset + 11] & 0xFF));
                CanbusFactory.sendParam(0x72, (data[offset + 12] & 0xFF) << 16 | (data[offset + 13] & 0xFF) << 8 | (data[offset + 14] & 0xFF));
                CanbusFactory.sendParam(0x73, (data[offset + 15] & 0xFF) << 8 | (data[offset + 16] & 0xFF));
                break;
            }
            case 0x16: {
                // Bytes 2 to 13 give one 1-byte, three 2-byte, one 3-byte and one 2-byte
                // big-endian value for params 0x62 to 0x67.
                CanbusFactory.sendParam(0x62, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(0x63, (data[offset + 3] & 0xFF) << 8 | data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(0x64, (data[offset + 5] & 0xFF) << 8 | data[offset + 6] & 0xFF);
                CanbusFactory.sendParam(0x65, (data[offset + 7] & 0xFF) << 8 | data[offset + 8] & 0xFF);
                CanbusFactory.sendParam(0x66, (data[offset + 9] & 0xFF) << 16
                        | (data[offset + 10] & 0xFF) << 8 | data[offset + 11] & 0xFF);
                CanbusFactory.sendParam(0x67, (data[offset + 12] & 0xFF) << 8 | (data[offset + 13] & 0xFF));
                // Byte 14 splits into three 2-bit fields (bits 0-1, 2-3, 4-5) and two single bits
                // (6 and 7).
                int flags = data[offset + 14] & 0xFF;
                CanbusFactory.sendParam(0x68, flags & 3);
                CanbusFactory.sendParam(0x69, flags >> 2 & 3);
                CanbusFactory.sendParam(0x6A, flags >> 4 & 3);
                CanbusFactory.sendParam(0x6B, flags >> 6 & 1);
                CanbusFactory.sendParam(0x6C, flags >> 7 & 1);
                // Byte 15 is capped at 10 before indexing valueTable; e.g. 3 gives 200 and 200
                // gives valueTable[10] = 900.
                int baseValue = data[offset + 15] & 0xFF;
                if (baseValue < 0) {
                    baseValue = 0;
                } else if (baseValue > 10) {
                    baseValue = 10;
                }
                CanbusFactory.sendParam(0x6D, valueTable[baseValue]);
                break;
            }
            case 0x22: {
                // Knob 1 turns via keys 0x07/0x08, knob 2 via keys 0x1F/0x1E
                byte knob = data[offset + 2];
                // steps is the knob's absolute position as a signed byte, so only the change from
                // the stored count is turned into keys.
                byte steps = data[offset + 3];
                if (knob == 1) {
                    // E.g. leftSteps 2 and steps 5: key 0x07 is sent three times with 0 and once
                    // with 1; steps 0 instead sends 0x08 twice with 0 and once with 1.
                    if (steps != leftSteps) {
                        if (steps > leftSteps) {
                            for (int n = 0; n < steps - leftSteps; n++) {
                                CanbusKeys.sendKey(0x07, 0);
                            }
                            CanbusKeys.sendKey(0x07, 1);
                        } else if (steps < leftSteps) {
                            for (int n = 0; n < leftSteps - steps; n++) {
                                CanbusKeys.sendKey(0x08, 0);
                            }
                            CanbusKeys.sendKey(0x08, 1);
                        }
                        // Stored only after the keys are sent; frames with any knob number other
                        // than 1 or 2 are ignored.
                        leftSteps = steps;
                    }
                } else if (knob == 2) {
                    if (steps != rightSteps) {
                        if (steps > rightSteps) {
                            for (int n = 0; n < steps - rightSteps; n++) {
                                CanbusKeys.sendKey(0x1F, 0);
                            }
                            CanbusKeys.sendKey(0x1F, 1);
                        } else if (steps < rightSteps) {
                            for (int n = 0; n < rightSteps - steps; n++) {
                                CanbusKeys.sendKey(0x1E, 0);
                            }
                            CanbusKeys.sendKey(0x1E, 1);
                        }
                        rightSteps = steps;
                    }
                }
                break;
            }
            case (byte) 0xE8: {
                // Byte 3 minus one, so 0 is sent as -1.
                CanbusFactory.sendParam(1013, (data[offset + 3] & 0xFF) - 1);
                break;
            }
            case 0x41: {
                // Bytes 2 to 5 are the four rear sensors from left to right, each converted to a
                // distance before it reaches HandlerMain.
                HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
                HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(data[offset + 5] & 0xFF));
                break;
            }
            case (byte) 0xA6: {
                CanbusFactory.sendParam(134, data[offset + 2] & 0xFF);
                break;
            }
            case (byte) 0xD0: {
                // status holds the index of the status byte, not its value.
                int status = offset + 3;
                // High nibble goes to slot 118 and also picks the text slot below; bits 3-1 give
                // the encoding (slot 119); bit 0 goes to slot 120.
                CanbusFactory.sendParamArray(118, new int[]{data[status] >> 4 & 0xF});
                CanbusFactory.sendParam(119, data[status] >> 1 & 7);
                CanbusFactory.sendParam(120, data[status] & 1);
                String text;
                // Encoding 1 carries UTF-16LE text, any other ASCII
                if ((data[status] >> 1 & 7) == 1) {
                    try {
                        // 16 bytes from offset+4 decode to 8 UTF-16LE characters; if the charset
                        // is missing the text is empty.
                        text = new String(data, offset + 4, 16, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        text = "";
                    }
                } else {
                    text = new String(data, offset + 4, 16, Charset.forName("ascii"));
                }
                // Nibble 1 to 4 sends the text to slots 121 to 124; any other value drops the text
                // but still sends the flags below.
                switch (data[status] >> 4 & 0xF) {
                    case 1: {
                        CanbusFactory.sendText(121, text);
                        break;
                    }
                    case 2: {
                        CanbusFactory.sendText(122, text);
                        break;
                    }
                    case 3: {
                        CanbusFactory.sendText(123, text);
                        break;
                    }
                    case 4: {
                        CanbusFactory.sendText(124, text);
                        break;
                    }
                }
                // Bytes 20 to 23 hold flags and small fields read regardless of the text nibble;
                // e.g. byte 23 = 0x9B gives 1, 3 and 3 for slots 131, 132, 133.
                CanbusFactory.sendParamArray(125, new int[]{data[offset + 20] >> 7 & 1});
                CanbusFactory.sendParam(126, data[offset + 20] >> 6 & 1);
                CanbusFactory.sendParam(127, data[offset + 20] >> 5 & 1);
                CanbusFactory.sendParam(128, data[offset + 21] & 0xF);
                CanbusFactory.sendParamArray(129, new int[]{data[offset + 22] >> 7 & 1});
                CanbusFactory.sendParam(130, data[offset + 22] & 0xF);
                CanbusFactory.sendParamArray(131, new int[]{data[offset + 23] >> 7 & 1});
                CanbusFactory.sendParam(132, data[offset + 23] >> 3 & 7);
                CanbusFactory.sendParam(133, data[offset + 23] & 7);
                break;
            }
            case (byte) 0xF0: {
                // Everything after the function code, decoded with the platform default charset,
                // becomes the display name; dataSize below 2 throws.
                String str = new String(data, offset + 2, dataSize -2);
                CanbusFactory.setDisplayName(str);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Returns the class of the activity at the top of the first running task, or null when no task
     * is listed or reading it throws.
     */
    public String getTopActivityClass() {
        ActivityManager.RunningTaskInfo info;
        ActivityManager manager = ObjApp.getActivityManager();
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(2);
        if (list == null || list.size() <= 0) {
            return null;
        }
        try {
            info = list.get(0);
            ComponentName cn = info.topActivity;
            String str = cn.getClassName();
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the car CD activity unless it is already on top, so repeated 0x61 presses do not stack
     * copies of it.
     */
    public final void launchSettingsActivity() {
        String topPackage = getTopActivityClass();

        if (!"com.valdetra.carinfo.honda.Act_WC_CarCD_AoDeSai".equals(topPackage)) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.honda.Act_WC_CarCD_AoDeSai");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets the activity start from the application object rather than from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Stores the value, writes it to the MCU, and persists it only when it differs from the stored
     * value.
     */
    public final void setLevel(int value) {
        level = value;
        ToolkitDev.writeMcu(227, 2, -14, (byte) value, -1);
        // This local level is the stored preference; the comparison uses the static field set
        // above.
        int level = mSph.get(1, 0);
        if (level != HondaCanHandler.level) {
            mSph.putDelay(1, HondaCanHandler.level);
        }
    }
}
