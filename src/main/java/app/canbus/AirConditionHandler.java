/*
 * Decodes incoming frames by their first byte. Key frames become key events sent through
 * ControlHub, status frames are unpacked bit by bit into numbered slots through CanbusHelper and
 * into an outside temperature through HandlerMain, and a text frame sets the display name. Six
 * integer parameters arrive through cmd or a timed replay, and storeParams publishes them to slots
 * 98 to 103, writes them to the MCU and persists the changed ones in mSph. On the ACC-on event,
 * cancelTask arms countdownTask, which counts down from 5 and may replay the stored parameters.
 * onRelease undoes every registration made in onInit.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;

import dev.ToolkitDev;
import android.os.SystemProperties;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.EventMain;
import app.canbus2.ControlHub;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.bluetooth.BtState;

public class AirConditionHandler extends BaseModule {
    /**
     * Last parameters passed to storeParams. Because they are static, all instances share them;
     * value1 is published to slot 98 and value6 to slot 103.
     */
    public static int value1;
    public static int value2;
    public static int value3;
    public static int value4;
    public static int value5;
    public static int value6;

    public int unusedFlagB = 0;

    /**
     * Unsigned key code taken from byte 2 of the most recent type 4 frame.
     */
    public int rawCode = 0;
    /**
     * Rows of {incoming key code, code passed to ControlHub.sendKeyEvent}, searched linearly on
     * the first column; codes 1 and 10 produce the same output code.
     */
    public int[][] keyTable = { { 1, 0x19 }, { 2, 0x03 }, { 3, 0x04 }, { 4, 0x02 }, { 5, 0x07 }, { 6, 0x08 },
            { 7, 0x05 }, { 8, 0x01 }, { 9, 0x12 }, { 10, 0x19 }, { 11, 0x06 }, { 12, 0x0d } };

    /**
     * Keeps the six parameters under the integer keys slot1 to slot6, so they survive between runs
     * and can be replayed by countdownTask.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Table row of the key currently held, with 255 meaning none. A release frame carrying code 0
     * matches no row, so the release event uses this row, which was recorded at press time.
     */
    public int lastIndex = 255;
    /**
     * These serve as keys into mSph; adding 97 gives the display slots 98 to 103 used in
     * storeParams.
     */
    public final int slot1 = 1;
    public final int slot2 = 2;
    public final int slot3 = 3;
    public final int slot4 = 4;
    public final int slot5 = 5;
    public final int slot6 = 6;
    /**
     * Shared by cancelTask, which sets it to 5, and countdownTask, which decrements it.
     */
    public int countdown = 0;

    /**
     * Runs on ACC on. It resets the count before posting, so each ignition starts a full sequence:
     * on repeated runs the task acts at 4, 3, 2 and 1 and stops at 0.
     */
    public Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            countdown = 5;
            ControlHub.postRunnable(countdownTask);
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown = countdown - 1;
            if (countdown > 0) {
                // The current DataMain.sAccOn value is passed as the last argument of this MCU
                // write.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // Stored parameters are replayed only when lockState is 0xec and ACC is on; keys
                // missing from mSph replay as 0, and the seventh argument is always 0 here.
                if (CanBusState.lockState == 236 && DataMain.sAccOn == 1) {
                    storeParams(mSph.get(slot1, 0),
                                mSph.get(slot2, 0),
                                mSph.get(slot3, 0),
                                mSph.get(slot4, 0),
                                mSph.get(slot5, 0),
                                mSph.get(slot6, 0),
                                0);
                }
            } else {
                // At zero the task removes itself and restores the count, so the next ACC-on
                // sequence starts from 5 again.
                HandlerAnalysis.remove1STick(this);
                countdown = 5;
            }
        }
    };

    @Override
    public void onInit() {
        // lockState 0xeb clears packageNames and 0xec sets a single package; any other value
        // leaves packageNames unchanged.
        switch (CanBusState.lockState) {
        case 0xeb:
            this.settings.packageNames = null;
            break;
        case 0xec:
            this.settings.packageNames = new String[] { "com.valdetra.canbus" };
            break;
        }
        // Paired with removeTick in onRelease.
        mSph.addTick();
        this.settings.optionE = 0;
        this.settings.optionF = 1;
        this.settings.optionG = 1;
        this.settings.optionI = 0;
        this.settings.optionP = 0;
        this.settings.optionJ = 0;
        this.settings.optionO = 0;
        // Paired with removeNotify in onRelease; without it cancelTask would keep firing after
        // release.
        EventMain.NE_ACC_ON.addNotify(this.cancelTask, 1);
    }

    /**
     * Only what == 0 is handled, and ints must hold at least seven values or the array access
     * throws.
     */
    @Override
    public void cmd(int what, int[] ints, float[] flo, String[] strs) {
        switch (what) {
        case 0:
            this.storeParams(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6]);
            break;
        }
    }

    /**
     * data[offset] selects the frame type; payload fields are read from offset + 2 onward.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        byte b0 = data[offset];
        switch (b0) {
        case 4:
            byte byte2 = data[offset + 2];
            byte keyState = data[offset + 3];
            rawCode = byte2 & 255;
            int keyIndex = 0;
            // Linear search: keyIndex stops at the matching row, or at keyTable.length when the
            // code has no row. The search also updates lastIndex for codes 5, 6 and 9.
            while (true) {
                if (keyIndex >= keyTable.length) {
                    break;
                } else if (rawCode != keyTable[keyIndex][0]) {
                    keyIndex += 1;
                } else {
                    if (rawCode != 0) {
                        lastIndex = keyIndex;
                    }
                    break;
                }
            }
            switch (rawCode) {
            // The state byte works as a repeat count. State 3 sends (8, 0) three times and then
            // (8, 1) once; state 0 sends only (8, 1).
            case 5:
                for (int i = 0; i < (keyState & 255); i++) {
                    ControlHub.sendKeyEvent(8, 0);
                }
                ControlHub.sendKeyEvent(8, 1);
                break;
            case 6:
                for (int i = 0; i < (keyState & 255); i++) {
                    ControlHub.sendKeyEvent(7, 0);
                }
                ControlHub.sendKeyEvent(7, 1);
                break;
            // Acts only when the state is 1. It sends key 26 when BtState.phoneState is 3 or 5 and
            // key 18 otherwise, each with 0 and then 1.
            case 9:
                if ((keyState & 255) == 1) {
                    if (BtState.phoneState != 3
                            && BtState.phoneState != 5) {
                        ControlHub.sendKeyEvent(18, 0);
                        ControlHub.sendKeyEvent(18, 1);
                    } else {
                        ControlHub.sendKeyEvent(26, 0);
                        ControlHub.sendKeyEvent(26, 1);
                    }
                }
                break;
            // Example: code 1 with state 1 sends (0x19, 0) and records row 0. A later code 0 with
            // state 0 matches no row, sends (0x19, 1) from the recorded row, and clears lastIndex
            // to 255.
            default:
                if ((keyState & 255) != 0) {
                    if (keyIndex < keyTable.length) {
                        ControlHub.sendKeyEvent(keyTable[keyIndex][1], 0);
                    }
                } else {
                    if (lastIndex < keyTable.length && lastIndex != 255) {
                        ControlHub.sendKeyEvent(keyTable[lastIndex][1], 1);
                    }
                    lastIndex = 255;
                }
                break;
            }
            break;
        // Byte 2 bits: bit 7 goes to slot 10, bit 6 to 11, bit 4 to 13, bits 3 to 2 to slot 12 (0
        // to 3), and bit 0 to 65. The masks keep results in range even though a signed byte shifts
        // arithmetically.
        case 5:
            int[] valueFor10 = new int[1];
            int byte2Index = offset + 2;
            valueFor10[0] = data[byte2Index] >> 7 & 1;
            CanbusHelper.updateValues(10, valueFor10);
            CanbusHelper.updateValue(11, data[byte2Index] >> 6 & 1);
            CanbusHelper.updateValue(13, data[byte2Index] >> 4 & 1);
            CanbusHelper.updateValue(12, data[byte2Index] >> 2 & 3);
            CanbusHelper.updateValue(65, data[byte2Index] >> 0 & 1);
            int[] valueFor14 = new int[1];
            // Byte 3 bits 7 to 6 go to slot 14 and its low nibble to slot 21.
            int byte3Index = offset + 3;
            valueFor14[0] = data[byte3Index] >> 6 & 3;
            CanbusHelper.updateValues(14, valueFor14);
            CanbusHelper.updateValue(21, data[byte3Index] >> 0 & 15);
            int[] valueFor18 = new int[1];
            // Byte 4: bit 6 goes to slot 18, bit 4 to 19 and bit 5 to 20.
            int byte4Index = offset + 4;
            valueFor18[0] = data[byte4Index] >> 6 & 1;
            CanbusHelper.updateValues(18, valueFor18);
            CanbusHelper.updateValue(19, data[byte4Index] >> 4 & 1);
            CanbusHelper.updateValue(20, data[byte4Index] >> 5 & 1);
            int tempIndex = offset + 5;
            // Byte 5 feeds slot 27 and byte 6 feeds slot 28, swapped when persist.fyt.reversetemp
            // is true. Raw 0 becomes -2, 127 becomes -3, 255 becomes -1, and any other value
            // passes unchanged.
            int temperature = data[tempIndex] & 255;
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                temperature = data[offset + 6] & 255;
            }
            if (temperature == 0) {
                CanbusHelper.updateValue(27, -2);
            } else if (temperature == 127) {
                CanbusHelper.updateValue(27, -3);
            } else if (temperature == 255) {
                CanbusHelper.updateValue(27, -1);
            } else {
                CanbusHelper.updateValue(27, temperature);
            }
            // The same mapping as above, for the other side.
            temperature = data[offset + 6] & 255;
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                temperature = data[tempIndex] & 255;
            }
            if (temperature == 0) {
                CanbusHelper.updateValue(28, -2);
            } else if (temperature == 127) {
                CanbusHelper.updateValue(28, -3);
            } else if (temperature == 255) {
                CanbusHelper.updateValue(28, -1);
            } else {
                CanbusHelper.updateValue(28, temperature);
            }

            // A raw value above 125 calls tempOut2(0). Otherwise, when persist.fyt.temperature is
            // 0, raw 40 gives 40*10+600 = 1000; in the other setting it gives 40*18+600 = 1320
            // with bit 28 (268435456) set.
            int outsideRaw = data[offset + 9] & 255;
            if (outsideRaw > 125) {
                HandlerMain.tempOut2(0);
            } else {
                HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 0 ? outsideRaw * 10 + 600
                        : (outsideRaw * 18 + 600 | 268435456) & ~0);
            }
            break;
        case 113:
            // The text uses the platform default charset and requires length to be at least 2.
            String text = new String(data, offset + 2, length - 2);
            CanbusHelper.setDisplayName(text);
            break;
        }
    }

    @Override
    public void onRelease() {
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.cancelTask);
        // Stops a countdown that may still be pending.
        HandlerAnalysis.remove1STick(this.countdownTask);
    }

    /**
     * Publishes the six values to slots, writes all seven values to the MCU, and then persists the
     * first six. var7 reaches only the MCU and is not stored.
     */
    public final void storeParams(int param98, int param99, int param100, int param101, int param102, int param103, int var7) {
        value1 = param98;
        value2 = param99;
        value3 = param100;
        value4 = param101;
        value5 = param102;
        value6 = param103;
        CanbusHelper.updateValue(slot1 + 97, value1);
        CanbusHelper.updateValue(slot2 + 97, value2);
        CanbusHelper.updateValue(slot3 + 97, value3);
        CanbusHelper.updateValue(slot4 + 97, value4);
        CanbusHelper.updateValue(slot5 + 97, value5);
        CanbusHelper.updateValue(slot6 + 97, value6);
        ToolkitDev.writeMcu(227, 147, 7, value1, value2, value3, value4, value5, value6, var7);

        // mSph.get returns 0 for a missing key, so a value of 0 is never written for a key that is
        // absent.
        int current1 = mSph.get(slot1, 0);    // lê o valor atual
        if (current1 != value1) {                 // só salva se mudou
            mSph.put(slot1, value1);
        }

        int current2 = mSph.get(slot2, 0);    // lê o valor atual
        if (current2 != value2) {                 // só salva se mudou
            mSph.put(slot2, value2);
        }

        int current3 = mSph.get(slot3, 0);    // lê o valor atual
        if (current3 != value3) {                 // só salva se mudou
            mSph.put(slot3, value3);
        }

        int current4 = mSph.get(slot4, 0);    // lê o valor atual
        if (current4 != value4) {                 // só salva se mudou
            mSph.put(slot4, value4);
        }

        int current5 = mSph.get(slot5, 0);    // lê o valor atual
        if (current5 != value5) {                 // só salva se mudou
            mSph.put(slot5, value5);
        }

        int current6 = mSph.get(slot6, 0);    // lê o valor atual
        if (current6 != value6) {                 // só salva se mudou
            mSph.put(slot6, value6);
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 103 receive the current slot value; any other code gets no reply.
        if (updateCode >= 0 && updateCode < 104) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }

    }

    /**
     * Returns null for every request.
     */
    @Override
    public ModuleObject get(int event, int[] ints, float[] flo, String[] strs) {
        return null;
    }
}
